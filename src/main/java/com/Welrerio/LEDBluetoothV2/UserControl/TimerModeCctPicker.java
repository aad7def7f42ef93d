/*
 * Shows a full-screen popup with two sliders for the warm and cool channels of a timer step, and
 * reports the chosen levels through the abstract sendCommand. The constructor positions the
 * sliders from the given fractions. The slider listeners keep the percent labels current, and
 * outside mode 0x12 they also pull the other slider down so the two percents cannot sum past 100
 * after a user move. On confirm the slider positions are scaled to 0–255 levels, clamped again for
 * two modes, sent, and the window is dismissed.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.easyinno.meshblelight.R;

import smb.android.controls.BaseInflatedView;

public abstract class TimerModeCctPicker extends BaseInflatedView {
    /**
     * warmValue and coolValue are fractions that are multiplied by 100 and truncated into slider
     * positions, so 0.75 becomes 75. The labels show these as given, and the sum rule only applies
     * once a slider is moved.
     */
    public TimerModeCctPicker(Context context, int mode, float warmValue, float coolValue) {
        super(context);
        inflateLayout(R.layout.uc_pop_timermode_picker_cct);
        this.mode = mode;
        this.initViews();
        warmSeekBar.setProgress((int)(warmValue * 100));
        coolSeekBar.setProgress((int)(coolValue * 100));
        warmLabel.setText(String.valueOf(warmSeekBar.getProgress()) +"%");
        coolLabel.setText(String.valueOf(coolSeekBar.getProgress()) +"%");
    }

    TextView titleView;
    Button cancelButton;
    Button confirmButton;
    TextView warmLabel;
    TextView coolLabel;
    SeekBar warmSeekBar;
    SeekBar coolSeekBar;
    /**
     * Mode code from the caller; it decides both the label update rule and the confirm clamp.
     */
    int mode;

    private void initViews()
    {
        cancelButton = getView().findViewById(R.id.uc_pop_timermode_picker_cct_btnCancel);
        confirmButton = getView().findViewById(R.id.uc_pop_timermode_picker_cct_btnConfirm);
        titleView = getView().findViewById(R.id.uc_pop_timermode_picker_cct_tvTitle);
        warmSeekBar = getView().findViewById(R.id.uc_pop_timermode_picker_cct_seekBarWarm);
        coolSeekBar = getView().findViewById(R.id.uc_pop_timermode_picker_cct_seekBarCool);
        warmLabel = getView().findViewById(R.id.uc_pop_timermode_picker_cct_tvLightWarm);
        coolLabel = getView().findViewById(R.id.uc_pop_timermode_picker_cct_tvLightCool);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow !=  null) popupWindow.dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float warm = (float)warmSeekBar.getProgress() / 100;
                float cool = (float)coolSeekBar.getProgress() / 100;
                // These casts truncate. At 70% warm, 0.7 times 255 is about 178.5, stored as 178,
                // and 50% cool gives 127. In mode 0x22 their sum of 305 exceeds 255, so coolLevel
                // becomes 255 minus 178, which is 77.
                int warmLevel = (int) (warm * 255);
                int coolLevel = (int) (cool * 255);
                // in these modes warm and cool together may not exceed 255
                if((mode == 0x22 || mode == 0x32) && warmLevel + coolLevel > 0xFF)
                    coolLevel = 0xFF - warmLevel;
                // The levels are cast to byte, so 255 goes out with the bit pattern of -1. The
                // last two data bytes are always zero in this picker.
                sendCommand((byte)0x41, (byte)warmLevel, (byte)coolLevel, (byte)0, (byte)0);
                if (popupWindow !=  null) popupWindow.dismiss();
            }
        });
        warmSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress called from code reports fromUser as false, so the clamp inside the
                // update methods does not trigger itself again through this listener.
                if(fromUser)
                    updateWarmLabels();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Repeats the update when the touch ends, so the labels and the clamp reflect the
                // final position.
                updateWarmLabels();
            }
        });
        coolSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser)
                    updateCoolLabels();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updateCoolLabels();
            }
        });
    }
    /**
     * In mode 0x12 the sliders are independent and only the labels refresh. In any other mode,
     * moving warm caps cool at 100 minus warm: warm 50 with cool 80 sets cool to 50.
     */
    private void updateWarmLabels()
    {
        if(mode == 0x12)
        {
            warmLabel.setText(String.valueOf(warmSeekBar.getProgress()) +"%");
            coolLabel.setText(String.valueOf(coolSeekBar.getProgress()) +"%");
        }
        else
        {
            if((float)warmSeekBar.getProgress() / 100 + (float)coolSeekBar.getProgress()/100 > 1) {
                coolSeekBar.setProgress((int)((1 - (float)warmSeekBar.getProgress() / 100) * 100));
            }
            warmLabel.setText(String.valueOf(warmSeekBar.getProgress()) +"%");
            coolLabel.setText(String.valueOf(coolSeekBar.getProgress()) +"%");
        }
    }
    /**
     * Mirrors updateWarmLabels, but here the cool slider keeps its value and warm is reduced, so
     * the slider the user moved always wins.
     */
    private void updateCoolLabels()
    {
        if(mode == 0x12)
        {
            warmLabel.setText(String.valueOf(warmSeekBar.getProgress()) +"%");
            coolLabel.setText(String.valueOf(coolSeekBar.getProgress()) +"%");
        }
        else {
            if ((float) warmSeekBar.getProgress() / 100 + (float) coolSeekBar.getProgress() / 100 > 1)
                warmSeekBar.setProgress((int) ((1 - (float) coolSeekBar.getProgress() / 100) * 100));
            warmLabel.setText(String.valueOf(warmSeekBar.getProgress()) +"%");
            coolLabel.setText(String.valueOf(coolSeekBar.getProgress()) +"%");
        }
    }
    public abstract void sendCommand(byte modeCode, byte data1, byte data2, byte data3, byte data4);
    PopupWindow popupWindow;
    /**
     * Creates a fresh full-screen focusable window on each call and stores it so the buttons can
     * dismiss it.
     */
    public void show(View anchorView, int gravity, int x, int y) {
        popupWindow = new PopupWindow(getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 100, 100, 100)));
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(anchorView, gravity, x, y);
    }
    public void setTitle(String title){
        this.titleView.setText(title);
    }
}
