/*
 * Combines an HSV color wheel, a brightness slider and a warm-white slider into one color picker.
 * The color field keeps the wheel's raw pick. Wheel changes and slider moves combine that pick
 * with the brightness fraction through ColorUtils.withBrightness and refresh the RGB readout and
 * preview. Unless modeIndex is 0x44, color and warm exclude each other: a new color or a
 * brightness change zeroes the warm slider, and a warm change zeroes the brightness slider.
 * getOutputColor and getWarmValue read the current pick and sliders for the caller.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Common.LogUtil;
import com.Welrerio.LEDBluetoothV2.View.BorderTextView;
import com.Welrerio.LEDBluetoothV2.View.HSVColorWheel;
import com.Welrerio.LEDBluetoothV2.View.RGBView;
import com.easyinno.meshblelight.R;
import smb.android.controls.BaseInflatedView;
import smb.android.graphics.ColorUtils;

public class RgbwModeSelector extends BaseInflatedView {
    int modeIndex;
    /**
     * Raw wheel pick before brightness; it stays 0 until the wheel reports one.
     */
    int color = 0;


    HSVColorWheel colorWheel;
    RGBView rgbView;
    BorderTextView colorPreview;

    SeekBar lightSeekBar;
    TextView lightValueText;

    SeekBar warmSeekBar;
    TextView warmValueText;
    TextView warmLabelText;

    /**
     * initViews runs first, so the warm controls exist before the check below can hide them.
     */
    public RgbwModeSelector(Context context,int modeIndex) {
        super(context);
        inflateLayout(R.layout.uc_mode_seletor_rgbw);
        this.modeIndex = modeIndex;
        initViews();

        if(this.modeIndex==19) {
            warmSeekBar.setVisibility(View.GONE);
            warmLabelText.setVisibility(View.GONE);
            warmValueText.setVisibility(View.GONE);
        }
    }

    /**
     * The 0–255 channels go to the readout, and the swatch shows the full color.
     */
    private void applyColor(Integer c) {
        int r = Color.red(c);
        int g = Color.green(c);
        int b = Color.blue(c);
        rgbView.setRGB(r, g, b);
        colorPreview.setBackgroundColor(c);
    }

    private void applyWarmLevel(int color,float percent) {

    }

    private void initViews() {
        // The layout's warm section is made visible here; the constructor may hide parts of it
        // again for mode 19.
        getView().findViewById(R.id.hideWarmLayout).setVisibility(View.VISIBLE);
        colorWheel = (HSVColorWheel) getView().findViewById(R.id.fragment_rgb_both_wheel_hSVColorWheel1);
        rgbView = (RGBView) getView().findViewById(R.id.fragment_rgb_both_wheel_rGBView1);
        colorPreview = (BorderTextView) getView().findViewById(R.id.fragment_rgb_both_wheel_tvColorPrivew);

        lightSeekBar = (SeekBar) getView().findViewById(R.id.fragment_rgb_both_wheel_seekBarLight);
        lightValueText = (TextView) getView().findViewById(R.id.fragment_rgb_both_wheel_tvLightValue);

        warmSeekBar = (SeekBar) getView().findViewById(R.id.fragment_rgb_both_wheel_seekBarWarm);
        warmValueText = (TextView) getView().findViewById(R.id.fragment_rgb_both_wheel_tvWarmValue);

        warmLabelText=(TextView) getView().findViewById(R.id.fragment_rgb_both_wheel_tvWarmLable);

        lightSeekBar.setOnSeekBarChangeListener(lightChangeListener);
        warmSeekBar.setOnSeekBarChangeListener(warmChangeListener);

        colorWheel.setListener(new HSVColorWheel.ColorListener() {
            @Override
            public void onColorChanged(Integer color) {
                // Both sliders are read at the moment of the pick, so brightness 80 gives 0.8.
                float warmLevel = warmSeekBar.getProgress() / 100f;
                float lightPercent = lightSeekBar.getProgress() / 100f;

                RgbwModeSelector.this.color = color;
                LogUtil.logDebug("----colorSelected color :"+color);
                int c1 = ColorUtils.withBrightness(color, lightPercent);
                LogUtil.logDebug("----colorSelected c :"+color);
                applyColor(c1);
                applyWarmLevel(c1,warmLevel);

                // Picking a color cancels warm white unless modeIndex is 0x44, where both may stay
                // set.
                if(modeIndex!=0x44) {
                    // A setProgress call from code reaches the warm listener with fromUser false,
                    // so that listener does nothing and the label has to be reset by hand.
                    warmSeekBar.setProgress(0);
                    warmValueText.setText("0");
                }
            }
        });
    }

    /**
     * Gives brightness only; the warm share is read separately through getWarmValue.
     */
    public int getOutputColor(){
        float lightPercent = lightSeekBar.getProgress()/100f;
        return  ColorUtils.withBrightness(color, lightPercent);
    }

    /**
     * Warm progress 25 returns 0.25; after any reset by the other controls it returns 0.
     */
    public float getWarmValue(){
        float warmPercent=(float)warmSeekBar.getProgress()/100;
        return warmPercent;
    }

    /**
     * Updates live during user drags and once more on release with the final progress.
     */
    SeekBar.OnSeekBarChangeListener lightChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            float warmPercent = warmSeekBar.getProgress()/100f;
            float lightPercent = seekBar.getProgress()/100f;
            int c1 = ColorUtils.withBrightness(color, lightPercent);
            lightValueText.setText(String.valueOf(seekBar.getProgress()));

            applyColor(c1);
            applyWarmLevel(c1, warmPercent);

            // Example: with warm at 40, a user drag of brightness to 60 drops the warm bar and
            // label to 0, so getWarmValue then returns 0.
            if(modeIndex!=0x44) {
                warmSeekBar.setProgress(0);
                warmValueText.setText("0");
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(fromUser) {
                float warmPercent = warmSeekBar.getProgress()/100f;
                float lightPercent = progress/100f;
                int c1 = ColorUtils.withBrightness(color, lightPercent);
                lightValueText.setText(String.valueOf(progress));

                applyColor(c1);
                applyWarmLevel(c1, warmPercent);

                if(modeIndex!=0x44) {
                    warmSeekBar.setProgress(0);
                    warmValueText.setText("0");
                }
            }
        }
    };

    /**
     * Counterpart of lightChangeListener: moving warm zeroes brightness unless modeIndex is 0x44.
     */
    SeekBar.OnSeekBarChangeListener warmChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            float warmPercent = warmSeekBar.getProgress()/100f;
            float lightPercent = lightSeekBar.getProgress()/100f;
            // c1 uses the brightness still on the slider, because the reset below comes after the
            // preview is drawn.
            int c1 = ColorUtils.withBrightness(color, lightPercent);
            warmValueText.setText(String.valueOf(warmSeekBar.getProgress()));

            applyColor(c1);
            applyWarmLevel(color, warmPercent);

            if(modeIndex!=0x44) {
                // The light listener ignores this change from code, so the brightness label is
                // zeroed directly.
                lightSeekBar.setProgress(0);
                lightValueText.setText("0");
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(fromUser) {
                float warmPercent = warmSeekBar.getProgress()/100f;
                float lightPercent = lightSeekBar.getProgress()/100f;
                int c1 = ColorUtils.withBrightness(color, lightPercent);
                // Shows the raw progress while dragging; the release handler repeats the update
                // with the final value.
                warmValueText.setText(String.valueOf(progress));

                applyColor(c1);
                applyWarmLevel(c1, warmPercent);

                if(modeIndex!=0x44) {
                    lightSeekBar.setProgress(0);
                    lightValueText.setText("0");
                }
            }
        }
    };
}
