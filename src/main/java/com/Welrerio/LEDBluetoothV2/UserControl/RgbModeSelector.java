/*
 * Lets the user pick an RGB color on an HSV wheel and a brightness on a slider, and previews the
 * result. The color field keeps the wheel's raw pick. Each wheel change or slider move passes that
 * pick and the slider fraction to ColorUtils.withBrightness and pushes the result to the RGB
 * readout and the preview swatch. getOutputColor recomputes the same combination on demand.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.View.BorderTextView;
import com.Welrerio.LEDBluetoothV2.View.HSVColorWheel;
import com.Welrerio.LEDBluetoothV2.View.RGBView;
import com.easyinno.meshblelight.R;
import smb.android.controls.BaseInflatedView;
import smb.android.graphics.ColorUtils;

public class RgbModeSelector extends BaseInflatedView {
    int modeIndex;
    HSVColorWheel colorWheel;
    RGBView rgbView;
    BorderTextView colorPreview;

    SeekBar lightSeekBar;
    TextView lightValueText;

    /**
     * Raw wheel pick before brightness; it starts at 0 until the wheel reports a pick. Because it
     * stays unscaled, each slider move starts again from the pick instead of compounding.
     */
    int color = 0;

    public RgbModeSelector(Context context,int modeIndex) {
        super(context);
        inflateLayout(R.layout.uc_mode_seletor_rgb);
        this.modeIndex = modeIndex;
        initViews();
    }

    private void onBrightnessSet(int outputColor){

    }

    /**
     * Splits c into 0–255 channels for the readout and paints the swatch with the full color.
     */
    private void applyColor(Integer c) {
        int r = Color.red(c);
        int g = Color.green(c);
        int b = Color.blue(c);
        rgbView.setRGB(r, g, b);
        colorPreview.setBackgroundColor(c);
    }

    private void initViews() {
        colorWheel = (HSVColorWheel) getView().findViewById(R.id.uc_mode_seletor_rgb_hSVColorWheel1);
        rgbView = (RGBView) getView().findViewById(R.id.uc_mode_seletor_rgb_rGBView1);
        colorPreview = (BorderTextView) getView().findViewById(R.id.uc_mode_seletor_rgb_tvColorPrivew);

        lightSeekBar = (SeekBar) getView(). findViewById(R.id.uc_mode_seletor_rgb_seekBarLight);
        lightValueText = (TextView) getView().findViewById(R.id.uc_mode_seletor_rgb_tvLightValue);

        lightSeekBar.setOnSeekBarChangeListener(lightChangeListener);
        colorWheel.setListener(new HSVColorWheel.ColorListener() {
            @Override
            public void onColorChanged(Integer color) {
                // Reads the current slider so a new hue keeps the chosen brightness; progress 40
                // passes 0.4.
                float lightPercent = lightSeekBar.getProgress() / 100f;
                RgbModeSelector.this.color = color;
                int c = ColorUtils.withBrightness(color, lightPercent);
                applyColor(c);
                onBrightnessSet(c);
            }
        });
    }

    /**
     * Recomputed from color and the slider on every call rather than cached.
     */
    public int getOutputColor(){
        float lightPercent = lightSeekBar.getProgress()/100f;
        return  ColorUtils.withBrightness(color, lightPercent);
    }

    SeekBar.OnSeekBarChangeListener lightChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            float lightPercent = seekBar.getProgress()/100f;
            int c = ColorUtils.withBrightness(color, lightPercent);
            lightValueText.setText(String.valueOf(seekBar.getProgress()));
            applyColor(c);
            onBrightnessSet(c);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags update here; the release handler repeats the same work once more
            // with the final progress.
            if(fromUser) {
                float lightPercent = progress / 100f;
                int c = ColorUtils.withBrightness(color, lightPercent);
                lightValueText.setText(String.valueOf(progress));
                applyColor(c);
                onBrightnessSet(c);
            }
        }
    };
}
