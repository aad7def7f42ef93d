/*
 * Shows a wheel of Christmas light effects with a speed bar, and sends the chosen effect and speed
 * to a group of devices over BLE. Once the view is created, it reads the device IDs from the
 * fragment arguments, binds the views and loads the effect list into the wheel. After that,
 * scrolling the wheel, tapping previous or next, or releasing the speed bar each build a mode
 * command from the current effect's value and the bar's progress. applyState works the other way,
 * moving the wheel and bar to a state reported by a device. The effects list is shared by every
 * handler, and its indexes line up with the wheel's items.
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
import com.Welrerio.LEDBluetoothV2.Model.GVXmasDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.Model.NamedValue;
import com.Welrerio.LEDBluetoothV2.View.Wheel.WheelChangedListener;
import com.Welrerio.LEDBluetoothV2.View.Wheel.WheelView;
import com.Welrerio.LEDBluetoothV2.adapter.EffectWheelAdapter;
import com.easyinno.meshblelight.R;

import java.util.ArrayList;

public class XmasFunctionsFragment extends Fragment {
    WheelView wheelView;
    ImageButton prevButton,nextButton;
    String[] deviceIds;
    int deviceType;
    TextView modelNameView, speedValueView;
    ArrayList<NamedValue> effects;
    SeekBar speedSeekBar;
    private View speedLayout;

    /**
     * The label shows the progress as a share of 255 in percent, so progress 128 gives 128*100/255
     * = 50.2, rounded to 50.
     */
    SeekBar.OnSeekBarChangeListener speedChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            speedValueView.setText(String.valueOf(Math.round(getSpeed() * 100f / 255)));
            // Only user drags send commands, so setProgress from applyState updates the label
            // without sending the state back to the devices. While dragging, only the effect with
            // value 38 is sent on every change.
            if (fromUser) {
                NamedValue effect = effects.get(wheelView.getCurrentItem());
                if (effect.value == 38) {
                    sendCommand(wheelView.getCurrentItem(), getSpeed());
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            speedValueView.setText(String.valueOf(Math.round(getSpeed() * 100f / 255)));
            // Releasing the bar sends whatever effect is selected, so effects without live updates
            // still get the final speed.
            sendCommand(wheelView.getCurrentItem(), getSpeed());
        }
    };

    /**
     * Needs wheelView, so it must run after bindViews. The handlers read effects only when they
     * fire, so the list must be loaded before the user can scroll or tap.
     */
    private void initWheel() {
        effects = LightDataUtils.getXmasModes(getActivity());
        wheelView.setVisibleItems(7);
        EffectWheelAdapter adapter = new EffectWheelAdapter(getActivity(), effects);
        adapter.setTextSize(16);
        wheelView.setViewAdapter(adapter);
    }

    private int getSpeed() {
        return speedSeekBar.getProgress();
    }

    /**
     * Sends the effect's protocol value, not the wheel index, in one command addressed to every ID
     * in deviceIds.
     */
    private void sendCommand(int index, int speed) {
        byte[] command = ProtocolCodec.buildXmasModeCommand(effects.get(index).value, speed);
        BleManager.getInstance().sendCommand(deviceIds, command);
    }

    private void bindViews(View view) {
        speedLayout = view.findViewById(R.id.fragment_functions_layout_seekBar);
        wheelView = (WheelView) view.findViewById(R.id.fragment_functions_pickWheelView1);
        prevButton = (ImageButton) view.findViewById(R.id.fragment_functions_btnPrev);
        nextButton = (ImageButton) view.findViewById(R.id.fragment_functions_btnNext);
        modelNameView = (TextView) view.findViewById(R.id.fragment_functions_tvModelName);
        speedValueView = (TextView) view.findViewById(R.id.fragment_functions_tvSpeedValue);
        speedSeekBar = (SeekBar) view.findViewById(R.id.fragment_functions_seekBarSpeed);

        speedSeekBar.setOnSeekBarChangeListener(speedChangeListener);

        wheelView.addScrollingListener(new WheelChangedListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                int index = wheelView.getCurrentItem();
                NamedValue effect = effects.get(wheelView.getCurrentItem());
                // These effect values hide the speed bar with INVISIBLE rather than GONE, so the
                // layout keeps its space. Every other effect shows the bar.
                if (effect.value == 37 || effect.value == 39 || effect.value == 42 || effect.value == 43
                        || effect.value == 44 || effect.value == 46 || effect.value == 47 || effect.value == 52) {
                    speedLayout.setVisibility(View.INVISIBLE);
                } else {
                    speedLayout.setVisibility(View.VISIBLE);
                }
                showEffect(index);
                sendCommand(index, getSpeed());
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back one effect and wraps from the first to the last, so with 10 effects,
                // index 0 becomes 9.
                int index = wheelView.getCurrentItem();
                if (index > 0) {
                    index = index - 1;
                } else {
                    index = effects.size() - 1;
                }
                showEffect(index);
                sendCommand(index, getSpeed());
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps forward one effect and wraps from the last back to index 0.
                int index = wheelView.getCurrentItem();
                if (index < effects.size() - 1) {
                    index = index + 1;
                } else {
                    index = 0;
                }
                showEffect(index);
                sendCommand(index, getSpeed());
            }
        });
    }

    /**
     * Updates the name label and animates the wheel to the index. Sending is left to callers, so
     * applyState can use this without sending anything.
     */
    private void showEffect(int index) {
        String name = effects.get(index).label;
        modelNameView.setText(name);
        wheelView.setCurrentItem(index, true);
    }

    /**
     * Returns the list position of the first effect whose value equals mode, or 0 when none
     * matches, so an unknown mode shows the first effect.
     */
    private int findEffectIndex(int mode) {
        for (NamedValue effect : effects) {
            if (effect.value == mode) {
                return effects.indexOf(effect);
            }
        }

        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with no parent, so the container's layout parameters are not applied to the
        // root view.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_functions_xmas, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The arguments must carry a DeviceUniIDs list. Without arguments, deviceIds stays null.
        if (getArguments() != null) {
            ArrayList<String> uniIds = getArguments().getStringArrayList("DeviceUniIDs");
            deviceIds = new String[uniIds.size()];
            deviceIds = uniIds.toArray(deviceIds);
            deviceType = getArguments().getInt("DeviceType");
        }

        bindViews(view);
        initWheel();
        // The hosting activity must be a LEDControlTabFragmentActivityBase, or this cast throws.
        LEDControlTabFragmentActivityBase activity = ((LEDControlTabFragmentActivityBase) getActivity());
        activity.getTopBar().setPowerLayoutVisibility(true);
    }

    /**
     * Copies a reported device state onto the controls. The null checks make it a no-op before the
     * views are bound. Modes 65 and 98 both select wheel index 1 instead of a lookup.
     */
    public void applyState(GVXmasDeviceStateInfo info) {
        if (wheelView != null) {
            if (info.getMode() == 65 || info.getMode() == 98) {
                showEffect(1);
            } else {
                showEffect(findEffectIndex(info.getMode()));
            }
        }
        if (speedSeekBar != null) {
            speedSeekBar.setProgress(info.getSpeedLevel());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
