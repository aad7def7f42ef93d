/*
 * Picks a lighting effect from a wheel of modes and a speed from a slider, then exposes both as
 * byte codes. The mode list comes from LightDataUtils.getLightModes and feeds the wheel's adapter.
 * The wheel, the Prev and Next buttons and showModel keep the wheel position and the name label in
 * step. Wheel scrolls, button presses and speed releases each call onSpeedSelected with the
 * current index and a 0–1 speed fraction. getModeCode and getSpeedCode read the wheel and the
 * slider at the moment they are called.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Data.LightDataUtils;
import com.Welrerio.LEDBluetoothV2.Model.NamedValue;
import com.Welrerio.LEDBluetoothV2.View.Wheel.WheelChangedListener;
import com.Welrerio.LEDBluetoothV2.View.Wheel.WheelView;
import com.Welrerio.LEDBluetoothV2.adapter.EffectWheelAdapter;
import com.easyinno.meshblelight.R;
import smb.android.controls.BaseInflatedView;

import java.util.ArrayList;

public class FunctionModeSelector extends BaseInflatedView {
    WheelView wheelView;
    ImageButton prevButton;
    ImageButton nextButton;
    TextView modelNameText;
    TextView speedValueText;
    SeekBar speedSeekBar;
    ArrayList<NamedValue> models;

    /**
     * initViews must run before setupWheel, because setupWheel uses wheelView.
     */
    public FunctionModeSelector(Context context,int modeIndex) {
        super(context);
        inflateLayout(R.layout.uc_mode_seletor_functions);
        initViews();
        setupWheel(modeIndex);

    }

    /**
     * models is loaded here and shared by the wheel adapter, the buttons and getModeCode, so a
     * wheel index points straight into it.
     */
    private void setupWheel(int modeIndex){
        models =  LightDataUtils.getLightModes( getContext());

        wheelView.setVisibleItems(7);
        EffectWheelAdapter wheelAdapter = new EffectWheelAdapter(getContext(), models);
        wheelAdapter.setTextSize(16);
        wheelView.setViewAdapter(wheelAdapter);
    }

    private void onSpeedSelected(int index, float speedPercent){

    }

    /**
     * Sets the name label and moves the wheel to index; index must lie within models.
     */
    private void showModel(int index) {
        String modeName = models.get(index).label;
        modelNameText.setText(modeName);
        wheelView.setCurrentItem(index, true);
    }

    private void initViews() {
        wheelView = (WheelView) getView().findViewById(R.id.fragment_functions_pickWheelView1);
        prevButton = (ImageButton) getView().findViewById(R.id.fragment_functions_btnPrev);
        nextButton = (ImageButton) getView().findViewById(R.id.fragment_functions_btnNext);
        modelNameText = (TextView) getView().findViewById(R.id.fragment_functions_tvModelName);
        speedValueText = (TextView) getView().findViewById(R.id.fragment_functions_tvSpeedValue);
        speedSeekBar = (SeekBar) getView().findViewById(R.id.fragment_functions_seekBarSpeed);
        speedSeekBar.setOnSeekBarChangeListener(speedChangeListener);

        wheelView.addScrollingListener(new WheelChangedListener() {
            @Override
            public void onScrollingStarted(WheelView view) {

            }

            @Override
            public void onScrollingFinished(WheelView view) {
                // Once scrolling settles, the label is synced to whichever item the wheel stopped
                // on.
                int index = wheelView.getCurrentItem();
                showModel(index);
                float speedPercent = getSpeedProgress()/100f;
                onSpeedSelected(index, speedPercent);
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = wheelView.getCurrentItem();
                // Wraps around: Prev from the first model jumps to the last, so with 12 models
                // index 0 goes to 11.
                if (index > 0) {
                    index--;
                }
                else
                    index = models.size()-1;
                showModel(index);
                float speedPercent = getSpeedProgress()/100f;
                onSpeedSelected(index, speedPercent);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = wheelView.getCurrentItem();
                // Wraps the other way: Next past the last model returns to 0.
                if (index < models.size()-1) {
                    index++;
                }
                else
                    index = 0;
                showModel(index);
                float speedPercent = getSpeedProgress()/100f;
                onSpeedSelected(index, speedPercent);
            }
        });
    }
    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * initViews attaches it. The label follows every change, but the selection is reported only
     * when the finger lifts.
     */
    SeekBar.OnSeekBarChangeListener speedChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            float speedPercent = getSpeedProgress()/100f;
            speedValueText.setText(String.valueOf(getSpeedProgress()));
            onSpeedSelected(wheelView.getCurrentItem(), speedPercent);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Runs for every progress change, including ones set from code, and shows the raw
            // progress number with no percent sign.
            speedValueText.setText(String.valueOf(getSpeedProgress()));
        }
    };

    private int getSpeedProgress() {
        return speedSeekBar.getProgress();
    }

    /**
     * Reads the model at the wheel's current item and narrows its value with a byte cast.
     */
    public byte getModeCode(){
        return (byte) models.get(wheelView.getCurrentItem()).value;
    }

    // 0% maps to 31, 100% to 1
    public byte getSpeedCode(){
        // Example: progress 50 gives 0.5 * 30 = 15, so the code is 31 - 15 = 16.
        return (byte)(31-Math.round(getSpeedProgress()/100f * 30f));
    }
}
