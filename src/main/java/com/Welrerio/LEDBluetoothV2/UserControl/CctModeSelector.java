/*
 * Lets the user split light between warm and cool white with two sliders and reads the split back
 * as fractions. The constructor seeds both bars from 0–1 fractions and writes their percent
 * labels. Each user drag runs onWarmChanged or onCoolChanged, which trim the other bar when the
 * two sum past 100 and then refresh both labels. getWarmValue and getCoolValue read the bars at
 * any time.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.widget.SeekBar;
import android.widget.TextView;

import com.easyinno.meshblelight.R;
import smb.android.controls.BaseInflatedView;

public class CctModeSelector extends BaseInflatedView {

    int modeIndex;
    TextView warmValueText;
    TextView coolValueText;
    SeekBar warmSeekBar;
    SeekBar coolSeekBar;

    /**
     * warmPercent and coolPercent are 0–1 fractions; the int cast truncates, so 0.456 becomes
     * progress 45.
     */
    public CctModeSelector(Context context,int modeIndex,float warmPercent,float coolPercent) {
        super(context);
        inflateLayout(R.layout.uc_mode_seletor_cct);
        this.modeIndex = modeIndex;
        initViews();
        warmSeekBar.setProgress((int)(100 * warmPercent));
        coolSeekBar.setProgress((int)(100 * coolPercent));
        // Labels are written here by hand because progress set from code reaches the listeners
        // with fromUser false, and they skip it.
        warmValueText.setText(String.valueOf(warmSeekBar.getProgress()) + "%");
        coolValueText.setText(String.valueOf(coolSeekBar.getProgress()) + "%");
    }

    private void initViews(){
        warmSeekBar = (SeekBar) getView().findViewById(R.id.uc_mode_seletor_cct_seekBarWarm);
        coolSeekBar=(SeekBar) getView(). findViewById(R.id.uc_mode_seletor_cct_seekBarCool);
        warmValueText=(TextView) getView().findViewById(R.id.uc_mode_seletor_cct_tvLightWarm);
        coolValueText=(TextView) getView().findViewById(R.id.uc_mode_seletor_cct_tvLightCool);
        warmSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // The fromUser guard matters: onWarmChanged may call coolSeekBar.setProgress, and
                // that change from code must not run onCoolChanged back against the warm bar.
                if(fromUser){
                    onWarmChanged();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Rechecks the limit once more when the drag ends.
                onWarmChanged();
            }

        });
        coolSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onCoolChanged();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser){
                    onCoolChanged();
                }

            }
        });
    }

    // warm and cool together never exceed 100%
    private void onWarmChanged(){
        // Example: warm dragged to 70 with cool at 50 sums to 1.2, so cool becomes 1 - 0.7, about
        // 0.3, and its bar is set to about 30 because the int cast truncates.
        float warmPercent=(float)warmSeekBar.getProgress()/100;
        float coolPercent=(float)coolSeekBar.getProgress()/100;

        if(warmPercent+coolPercent>1.0){
            coolPercent=1-warmPercent;
            coolSeekBar.setProgress((int)(100*coolPercent));
        };
        warmValueText.setText(String.valueOf(warmSeekBar.getProgress()) + "%");
        coolValueText.setText(String.valueOf(coolSeekBar.getProgress()) + "%");
    };

    /**
     * Mirror of onWarmChanged with the cool bar taking priority: cool dragged to 80 with warm at
     * 40 trims warm to about 20.
     */
    private void onCoolChanged(){
        float warmPercent=(float)warmSeekBar.getProgress()/100;
        float coolPercent=(float)coolSeekBar.getProgress()/100;
        if(warmPercent+coolPercent>1.0){
            warmPercent=1-coolPercent;
            warmSeekBar.setProgress((int)(100*warmPercent));
        }
        warmValueText.setText(String.valueOf(warmSeekBar.getProgress()) + "%");
        coolValueText.setText(String.valueOf(coolSeekBar.getProgress()) + "%");
    };

    /**
     * Progress is divided by 100, so 35 returns 0.35.
     */
    public float getWarmValue(){
        float warmPercent=(float)warmSeekBar.getProgress()/100;
        return warmPercent;
    }

    public float getCoolValue(){
        float coolPercent=(float)coolSeekBar.getProgress()/100;
        return coolPercent;
    }
}
