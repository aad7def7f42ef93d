/*
 * Lets the user pick a built-in lighting effect from a wheel and a speed from a seek bar, and
 * sends a mode command to the devices named in the arguments whenever either settles. Device type
 * 35 gets the basic mode list; all other types get the full light-mode list. Wheel scroll end, the
 * previous and next buttons, and releasing the speed bar all go through sendModelWithSpeed with
 * the chosen index and the bar progress as a fraction. onCreateView binds views before loading
 * models, since loading fills the wheel.
 */
package com.Welrerio.LEDBluetoothV2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.COMM.ProtocolCodec;
import com.Welrerio.LEDBluetoothV2.Data.LightDataUtils;
import com.Welrerio.LEDBluetoothV2.Model.NamedValue;
import com.Welrerio.LEDBluetoothV2.View.Wheel.WheelChangedListener;
import com.Welrerio.LEDBluetoothV2.View.Wheel.WheelView;
import com.Welrerio.LEDBluetoothV2.adapter.EffectWheelAdapter;
import com.easyinno.meshblelight.R;

import java.util.ArrayList;

public class FunctionsFragment extends Fragment {
    /**
     * Indexes match wheel positions; each entry's value is encoded and its label is shown.
     */
    ArrayList<NamedValue> models;
    WheelView modelWheel;
    ImageButton prevButton;
    ImageButton nextButton;
    TextView modelName;
    TextView speedValue;
    SeekBar speedBar;
    String[] deviceIds;
    int deviceType;

    private void loadModels() {
        if (deviceType == 35) {
            models = LightDataUtils.getBasicModes(getActivity());
        } else {
            models = LightDataUtils.getLightModes(getActivity());
        }

        // Seven rows visible; the adapter text size is set before it is attached.
        modelWheel.setVisibleItems(7);
        EffectWheelAdapter adapter = new EffectWheelAdapter(getActivity(), models);
        adapter.setTextSize(16);
        modelWheel.setViewAdapter(adapter);
    }


    private void sendModelWithSpeed(int pos, float speedPercent) {
        // The fraction is scaled to 30 steps and rounded, e.g. progress 40 gives 0.4 and 12.
        byte[] command = ProtocolCodec.buildModeCommand(models.get(pos).value, Math.round(speedPercent * 30));
        BleManager.getInstance().sendCommand(deviceIds, command);
    }

    private int getSpeedProgress() {
        return speedBar.getProgress();
    }

    /**
     * The label follows every progress change, but a command is sent only when the touch ends, so
     * dragging does not flood the devices.
     */
    SeekBar.OnSeekBarChangeListener speedChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            float speedPercent = getSpeedProgress() / 100.0f;
            speedValue.setText(String.valueOf(getSpeedProgress()));
            sendModelWithSpeed(modelWheel.getCurrentItem(), speedPercent);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            speedValue.setText(String.valueOf(getSpeedProgress()));
        }
    };

    private void bindViews(View v) {
        modelWheel = (WheelView) v.findViewById(R.id.fragment_functions_pickWheelView1);
        prevButton = (ImageButton) v.findViewById(R.id.fragment_functions_btnPrev);
        nextButton = (ImageButton) v.findViewById(R.id.fragment_functions_btnNext);
        modelName = (TextView) v.findViewById(R.id.fragment_functions_tvModelName);
        speedValue = (TextView) v.findViewById(R.id.fragment_functions_tvSpeedValue);
        speedBar = (SeekBar) v.findViewById(R.id.fragment_functions_seekBarSpeed);
        speedBar.setOnSeekBarChangeListener(speedChangeListener);

        modelWheel.addScrollingListener(new WheelChangedListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                // Scroll end shows and sends the mode at the wheel's current position.
                int index = modelWheel.getCurrentItem();

                showModel(index);

                float speedPercent = getSpeedProgress() / 100.0f;
                sendModelWithSpeed(index, speedPercent);
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int index = modelWheel.getCurrentItem();
                // Wraps from the first mode to the last, e.g. with 10 modes index 0 becomes 9.
                if (index > 0) {
                    index--;
                } else {
                    index = models.size() - 1;
                }

                showModel(index);

                float speedPercent = getSpeedProgress() / 100.0f;
                sendModelWithSpeed(index, speedPercent);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int index = modelWheel.getCurrentItem();
                // Wraps from the last mode back to 0.
                if (index < models.size() - 1) {
                    index++;
                } else {
                    index = 0;
                }

                showModel(index);

                float speedPercent = getSpeedProgress() / 100.0f;
                sendModelWithSpeed(index, speedPercent);
            }
        });
    }

    private void showModel(int pos) {
        String name = models.get(pos).label;
        modelName.setText(name);
        // Moves the wheel with animation so it matches the label set above.
        modelWheel.setCurrentItem(pos, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflate, ViewGroup container, Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_functions, null);
        if (this.getArguments() != null) {
            ArrayList<String> temp = this.getArguments().getStringArrayList("DeviceUniIDs");
            deviceIds = new String[temp.size()];
            deviceIds = temp.toArray(deviceIds);
            deviceType = this.getArguments().getInt("DeviceType");
        }

        bindViews(v);
        // Runs after bindViews because it needs modelWheel to be bound.
        loadModels();
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
