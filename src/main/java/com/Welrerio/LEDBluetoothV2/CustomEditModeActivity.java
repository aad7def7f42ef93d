/*
 * Loads the mode named by the "modeUniID" extra, or builds a default one when there is none, and
 * shows its name, speed, run type and 16 colour slots. Colour edits change mode's item list at
 * once. Name, speed and run type stay in the widgets until save copies them into mode. Every slot,
 * speed or run-type change calls preview, which rebuilds the full 16-colour command from mode and
 * the current widgets and sends it to deviceIds. Save writes the mode row, then replaces all of
 * its colour rows.
 */
package com.Welrerio.LEDBluetoothV2;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.COMM.ProtocolCodec;
import com.Welrerio.LEDBluetoothV2.Data.ColorItem;
import com.Welrerio.LEDBluetoothV2.Data.ColorListStore;
import com.Welrerio.LEDBluetoothV2.Data.CustomMode;
import com.Welrerio.LEDBluetoothV2.Data.CustomModeTable;
import com.Welrerio.LEDBluetoothV2.Data.LightDataUtils;
import com.Welrerio.LEDBluetoothV2.UserControl.ColorPicker;
import com.easyinno.meshblelight.R;

import java.util.ArrayList;

import smb.android.controls.SMBActivityBase;

/**
 * Edits one custom mode: its name, up to 16 colours (tap a slot to pick, long-press to clear), speed and run type.
 * Every change is previewed on the lights; Save stores the mode and its colours.
 */
public class CustomEditModeActivity extends SMBActivityBase {
    /**
     * Converted from the ArrayList extra to an array because sendCommand is called with a String
     * array.
     */
    String[] deviceIds;
    /**
     * The mode being edited; setSlotColor changes its item list in place, so colour edits exist
     * only here until save runs.
     */
    CustomMode mode;
    EditText nameText;
    SeekBar speedBar;
    RadioGroup runTypeGroup;
    /**
     * One view per colour index; the view for 1-based index n is at slots[n - 1].
     */
    TextView[] slots = new TextView[16];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_edit_mode);
        ArrayList<String> ids = getIntent().getStringArrayListExtra("DeviceUniIDs");
        // Needs the "DeviceUniIDs" extra as a string ArrayList; the id array is built from it once
        // here.
        deviceIds = ids.toArray(new String[ids.size()]);
        String modeUniID = getIntent().getStringExtra("modeUniID");
        // A null id means a new mode, named from the custom_mode_new_name string.
        if (modeUniID != null) {
            mode = LightDataUtils.loadGroup(this, modeUniID);
        } else {
            mode = LightDataUtils.createDefaultGroup(getString(R.string.custom_mode_new_name));
        }

        nameText = (EditText) findViewById(R.id.activity_custom_edit_mode_etName);
        speedBar = (SeekBar) findViewById(R.id.activity_custom_edit_mode_seekBarSpeed);
        runTypeGroup = (RadioGroup) findViewById(R.id.activity_custom_edit_mode_rgRunType);
        nameText.setText(mode.getItemName());
        // The stored speed is the raw seek-bar progress; only preview rescales it.
        speedBar.setProgress(mode.getSpeed());
        // TYPE_MUSIC maps to rbJump, TYPE_ZONE to rbStrobe and any other value to rbGradual.
        // getRunType reverses this, so any stored type other than those two becomes TYPE_UNSET
        // after a save.
        if (mode.getRunModeType() == LightDataUtils.TYPE_MUSIC) {
            runTypeGroup.check(R.id.activity_custom_edit_mode_rbJump);
        } else if (mode.getRunModeType() == LightDataUtils.TYPE_ZONE) {
            runTypeGroup.check(R.id.activity_custom_edit_mode_rbStrobe);
        } else {
            runTypeGroup.check(R.id.activity_custom_edit_mode_rbGradual);
        }
        // Must run after mode is set, because each slot reads its starting colour from mode.
        bindSlots();

        // Sends one preview when the drag ends, not one on every progress step.
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                preview();
            }
        });
        // The radio buttons were checked above, before this listener was attached, so the starting
        // selection sends no preview.
        runTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                preview();
            }
        });
        findViewById(R.id.activity_custom_edit_mode_btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * Builds the 16 slot views and places them in two rows. A tap opens the colour picker for that
     * slot, and a long press clears it.
     */
    private void bindSlots() {
        LinearLayout[] rows = {(LinearLayout) findViewById(R.id.activity_custom_edit_mode_layoutRow1),
                (LinearLayout) findViewById(R.id.activity_custom_edit_mode_layoutRow2)};
        for (int i = 0; i < slots.length; i++) {
            // Slots are numbered from 1; the final copy lets each listener keep its own index.
            final int index = i + 1;
            TextView slot = new TextView(this);
            slot.setGravity(Gravity.CENTER);
            slot.setText(String.valueOf(index));
            slot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickColor(index);
                }
            });
            slot.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    setSlotColor(index, Color.TRANSPARENT);
                    return true;
                }
            });
            // i / 8 puts slots 1 to 8 in the first row and 9 to 16 in the second; width 0 with
            // weight 1 splits each row evenly.
            rows[i / 8].addView(slot, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            slots[i] = slot;
            ColorItem item = mode.getItemById(index);
            // A slot with no stored item shows as transparent.
            slot.setBackgroundColor(item != null ? item.getColor() : Color.TRANSPARENT);
        }
    }

    /**
     * Opens the picker on the slot's current colour, or on white when the slot is empty. Only the
     * OK colour is applied; colour changes during a drag are ignored, so dragging sends nothing to
     * the lights.
     */
    private void pickColor(final int index) {
        ColorItem item = mode.getItemById(index);
        new ColorPicker(this, item != null ? item.getColor() : Color.WHITE) {
            @Override
            public void onColorSelected(int red, int green, int blue) {
                setSlotColor(index, Color.rgb(red, green, blue));
            }

            @Override
            public void onColorChanged(int red, int green, int blue) {
            }
        }.showAtLocation(runTypeGroup, Gravity.CENTER, 0, 0);
    }

    /**
     * Removes any item for this index, then adds a new one unless the colour is transparent.
     * Transparent means "clear". A picked colour never equals it, because Color.rgb always gives
     * full alpha.
     */
    private void setSlotColor(int index, int color) {
        ColorItem item = mode.getItemById(index);
        if (item != null) {
            mode.getItems().remove(item);
        }
        if (color != Color.TRANSPARENT) {
            mode.getItems().add(LightDataUtils.createColorItem(color, index, mode.getUniID()));
        }
        // Updates the view to match, then previews the whole mode.
        slots[index - 1].setBackgroundColor(color);
        preview();
    }

    /**
     * Inverse of the mapping in onCreate; the gradual button and no selection both give
     * TYPE_UNSET.
     */
    private int getRunType() {
        int checked = runTypeGroup.getCheckedRadioButtonId();
        if (checked == R.id.activity_custom_edit_mode_rbJump) {
            return LightDataUtils.TYPE_MUSIC;
        } else if (checked == R.id.activity_custom_edit_mode_rbStrobe) {
            return LightDataUtils.TYPE_ZONE;
        }
        return LightDataUtils.TYPE_UNSET;
    }

    private void preview() {
        // Empty slots stay 0 in this array, and item index n fills position n - 1.
        int[] colors = new int[16];
        for (ColorItem item : mode.getItems()) {
            colors[item.getIndex() - 1] = item.getColor();
        }
        // Speed is scaled from progress to 0–30 and rounded: progress 50 gives 15, 100 gives 30
        // and 1 gives round(0.3) = 0.
        byte[] command = ProtocolCodec.buildPixelCommand(colors,
                Math.round(speedBar.getProgress() * 1.0f / 100.0f * 30), getRunType());
        BleManager.getInstance().sendCommand(deviceIds, command);
    }

    /**
     * Copies the widget values into mode, saves the mode row, then rewrites its colours and closes
     * the screen.
     */
    private void save() {
        mode.setItemName(nameText.getText().toString());
        mode.setSpeed(speedBar.getProgress());
        mode.setRunModeType(getRunType());
        new CustomModeTable(this).save(mode);
        ColorListStore colorListStore = new ColorListStore(this);
        // All old colour rows for the mode are deleted before the current items are written, so
        // slots cleared by long press do not come back.
        colorListStore.deleteItems(mode.getUniID());
        colorListStore.saveAll(mode.getItems());
        finish();
    }
}
