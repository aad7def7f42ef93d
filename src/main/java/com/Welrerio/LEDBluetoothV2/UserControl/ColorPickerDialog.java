/*
 * Builds a popup over the sound-setting layout that keeps a 16-byte configuration buffer.
 * loadConfig fills the buffer from the first light in the background, and the colour swatches
 * write into it. Confirm sends the buffer, together with the switch and volume, to every light.
 * Subclasses supply onLoaded and onSoundSwitch, which are called after the load finishes.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Switch;

import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.COMM.OperationResult;
import com.Welrerio.LEDBluetoothV2.COMM.SpeakerProtocol;
import com.easyinno.meshblelight.R;

// the speaker bulbs' sound settings: read from the first bulb, the sound switch at once, the rest written on confirm
public abstract class ColorPickerDialog extends PopupWindow {
    /**
     * Each colour becomes one swatch, and picking it copies its red, green and blue into bytes 8
     * to 10.
     */
    static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};

    String[] deviceUniIds;
    /**
     * The buffer holds sixteen zero bytes until a read succeeds, and then it is replaced by the
     * light's reply.
     */
    byte[] config = new byte[16];
    Switch soundSwitch;
    SeekBar volumeSeekBar;

    public ColorPickerDialog(Context context, String[] deviceUniIds) {
        super(LayoutInflater.from(context).inflate(R.layout.uc_pop_sound_setting, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.deviceUniIds = deviceUniIds;
        soundSwitch = (Switch) getContentView().findViewById(R.id.uc_pop_sound_setting_swSound);
        volumeSeekBar = (SeekBar) getContentView().findViewById(R.id.uc_pop_sound_setting_seekVolume);
        LinearLayout colorLayout = (LinearLayout) getContentView().findViewById(R.id.uc_pop_sound_setting_layoutColors);
        for (final int color : COLORS) {
            View swatch = new View(context);
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Color.red returns 0-255, and the cast keeps the low 8 bits, so 255 is stored
                    // as byte -1 and sent unchanged.
                    config[8] = (byte) Color.red(color);
                    config[9] = (byte) Color.green(color);
                    config[10] = (byte) Color.blue(color);
                }
            });
            // The swatches share the row width equally (weight 1) and are 80 px high.
            colorLayout.addView(swatch, new LinearLayout.LayoutParams(0, 80, 1));
        }
        getContentView().findViewById(R.id.uc_pop_sound_setting_btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        getContentView().findViewById(R.id.uc_pop_sound_setting_btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch and the seek bar supply the sound flag and the volume. Bytes 2-4 and
                // 6-14 are sent back as read, except 8-10 when a swatch was picked, and bytes 0,
                // 1, 5 and 15 of the buffer are not passed.
                BleManager.getInstance().sendCommand(ColorPickerDialog.this.deviceUniIds, SpeakerProtocol.buildConfigCommand(soundSwitch.isChecked(),
                        config[2], config[3], config[4], (byte) volumeSeekBar.getProgress(), config[6], config[7],
                        config[8], config[9], config[10], config[11], config[12], config[13], config[14]));
                dismiss();
            }
        });
        // Confirm stays disabled until a read succeeds, so a failed read never sends the all-zero
        // buffer.
        getContentView().findViewById(R.id.uc_pop_sound_setting_btnConfirm).setEnabled(false);
        loadConfig();
    }

    private void loadConfig() {
        new AsyncTask<String, Void, OperationResult<byte[]>>() {
            @Override
            protected OperationResult<byte[]> doInBackground(String... params) {
                // The read goes to the first id only, with a 5000 ms timeout.
                return SpeakerProtocol.readConfig(BleManager.getInstance().getClient(params[0]), 5000);
            }

            @Override
            protected void onPostExecute(OperationResult<byte[]> res) {
                if (res.getData() != null) {
                    config = res.getData();
                    soundSwitch.setChecked(config[1] == 1);
                    // The & 0xFF turns the signed byte back into 0-255 for the seek bar.
                    volumeSeekBar.setProgress(config[5] & 0xFF);
                    getContentView().findViewById(R.id.uc_pop_sound_setting_btnConfirm).setEnabled(true);
                }
                // The listener is attached after setChecked, so loading does not trigger
                // onSoundSwitch. It is attached even when the read failed.
                soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        onSoundSwitch(isChecked);
                    }
                });
                onLoaded();
            }
        }.execute(deviceUniIds[0]);
    }

    public abstract void onLoaded();

    public abstract void onSoundSwitch(boolean soundPlay);
}
