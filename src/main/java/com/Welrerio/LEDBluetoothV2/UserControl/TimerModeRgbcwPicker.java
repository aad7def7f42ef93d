/*
 * Shows a full-screen popup with three pages, RGB colour, warm/cool CCT and built-in functions,
 * switched by a segmented radio group, and reports the choice through the abstract six-byte
 * sendCommand. initViews creates the three pickers with the caller's mode and adds them to the
 * flipper in a fixed order that the show methods index into. The constructor opens on the colour
 * page. Confirm builds one command from the checked page and then dismisses the window.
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
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.Welrerio.LEDBluetoothV2.View.SegmentedRadioGroup;
import com.easyinno.meshblelight.R;

import smb.android.controls.BaseInflatedView;

public abstract class TimerModeRgbcwPicker extends BaseInflatedView {
    public TimerModeRgbcwPicker(Context context, int mode) {
        super(context);
        inflateLayout(R.layout.uc_pop_timermode_picker_rgbcw);
        this.mode = mode;
        this.initViews();
        this.showColorPage();
    }

    TextView titleView;
    Button cancelButton;
    Button confirmButton;
    ViewFlipper viewFlipper;
    SegmentedRadioGroup modeGroup;

    RgbModeSelector colorPicker;
    CctModeSelector cctPicker;
    FunctionModeSelector builtInPicker;
    int mode;

    private void initViews()
    {
        cancelButton = getView().findViewById(R.id.uc_pop_timermode_picker_rgbcw_btnCancel);
        confirmButton = getView().findViewById(R.id.uc_pop_timermode_picker_rgbcw_btnConfirm);
        titleView = getView().findViewById(R.id.uc_pop_timermode_picker_rgbcw_tvTitle);
        viewFlipper = getView().findViewById(R.id.uc_pop_timermode_picker_rgbcw_viewFlipper);
        modeGroup = getView().findViewById(R.id.uc_pop_timermode_picker_rgbcw_segment_Group);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow !=  null) popupWindow.dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(modeGroup.getCheckedRadioButtonId() == R.id.uc_pop_timermode_picker_rgbcw_rdbtnColor)
                {
                    // Colour page: the three colour channels come from the picker's output colour,
                    // and both white bytes are sent as zero.
                    int newcolor = colorPicker.getOutputColor();
                    int r = Color.red(newcolor);
                    int g = Color.green(newcolor);
                    int b = Color.blue(newcolor);
                    int warmLevel = 0;
                    int coolLevel = 0;
                    sendCommand((byte)0x41, (byte)r, (byte)g, (byte)b, (byte)warmLevel, (byte)coolLevel);
                }
                else if(modeGroup.getCheckedRadioButtonId() == R.id.uc_pop_timermode_picker_rgbcw_rdbtnCCT) {
                    // CCT page: both fractions are scaled to 0–255 and truncated, and the colour
                    // bytes are zero. The starting values of 1.0 and 0.0 give warm 255, which the
                    // byte cast sends with the bit pattern of -1.
                    float warm = cctPicker.getWarmValue();
                    float cool = cctPicker.getCoolValue();
                    int warmLevel = (int) (warm * 255);
                    int coolLevel = (int) (cool * 255);
                    sendCommand((byte)0x42, (byte)0, (byte)0, (byte)0, (byte)warmLevel, (byte)coolLevel);
                }
                else if(modeGroup.getCheckedRadioButtonId() == R.id.uc_pop_timermode_picker_rgbcw_rdbtnBuiltIn)
                {
                    // Built-in page: the picker's own mode byte leads, its speed code follows, and
                    // the other four bytes are zero.
                    byte code = builtInPicker.getModeCode();
                    byte speed = builtInPicker.getSpeedCode();
                    sendCommand(code, speed, (byte)0, (byte)0, (byte)0, (byte)0);
                }
                // If no radio button is checked, nothing is sent, but the window still closes.
                if (popupWindow !=  null) popupWindow.dismiss();
            }
        });
        // The add order fixes the flipper indexes: colour 0, CCT 1, built-in 2. The three show
        // methods rely on this, so reordering these adds changes which page each button opens.
        colorPicker = new RgbModeSelector(getContext(), mode);
        viewFlipper.addView(colorPicker.getView());
        // The CCT page starts at full warm and zero cool.
        cctPicker = new CctModeSelector(getContext(), mode, 1.0F, 0.0F);
        viewFlipper.addView(cctPicker.getView());
        builtInPicker = new FunctionModeSelector(getContext(), mode);
        viewFlipper.addView(builtInPicker.getView());
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.uc_pop_timermode_picker_rgbcw_rdbtnColor) {
                    showColorPage();
                } else if (checkedId == R.id.uc_pop_timermode_picker_rgbcw_rdbtnCCT) {
                    showCctPage();
                } else if (checkedId == R.id.uc_pop_timermode_picker_rgbcw_rdbtnBuiltIn) {
                    showBuiltInPage();
                }
            }
        });
    }
    private void showColorPage()
    {
        viewFlipper.setDisplayedChild(0);
        modeGroup.check(R.id.uc_pop_timermode_picker_rgbcw_rdbtnColor);
    }
    private void showBuiltInPage()
    {
        viewFlipper.setDisplayedChild(2);
        modeGroup.check(R.id.uc_pop_timermode_picker_rgbcw_rdbtnBuiltIn);
    }
    private void showCctPage()
    {
        viewFlipper.setDisplayedChild(1);
        modeGroup.check(R.id.uc_pop_timermode_picker_rgbcw_rdbtnCCT);
    }
    /**
     * Takes a mode byte plus five data bytes: three colour bytes followed by warm and cool, or the
     * speed code first for built-in modes.
     */
    public abstract void sendCommand(byte modeCode, byte data1, byte data2, byte data3, byte data4, byte data5);
    PopupWindow popupWindow;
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
