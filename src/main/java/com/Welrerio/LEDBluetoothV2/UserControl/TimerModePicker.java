/*
 * Shows a full-screen popup with two pages, an RGBW colour picker and a built-in function picker,
 * switched by a segmented radio group, and reports the choice through the abstract sendCommand.
 * The constructor inflates the layout, creates both pickers with the same mode, adds them to the
 * flipper and opens on the colour page. Confirm reads whichever page is checked, sends one
 * five-byte command and then dismisses the window.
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

public abstract class TimerModePicker extends BaseInflatedView {
    public TimerModePicker(Context context, int mode) {
        super(context);
        inflateLayout(R.layout.uc_pop_timermode_picker);
        this.mode = mode;
        this.initViews();
        // Selects the colour page and its radio button together, so the shown page and the checked
        // button agree from the start.
        this.showColorPage();
    }

    TextView titleView;
    Button cancelButton;
    Button confirmButton;
    ViewFlipper viewFlipper;
    SegmentedRadioGroup modeGroup;

    RgbwModeSelector colorPicker;
    FunctionModeSelector builtInPicker;
    int mode;

    private void initViews()
    {
        cancelButton = getView().findViewById(R.id.uc_pop_timermode_picker_btnCancel);
        confirmButton = getView().findViewById(R.id.uc_pop_timermode_picker_btnConfirm);
        titleView = getView().findViewById(R.id.uc_pop_timermode_picker_tvTitle);
        viewFlipper = getView().findViewById(R.id.uc_pop_timermode_picker_viewFlipper);
        modeGroup = getView().findViewById(R.id.uc_pop_timermode_picker_segment_Group);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow !=  null) popupWindow.dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(modeGroup.getCheckedRadioButtonId() == R.id.uc_pop_timermode_picker_rdbtnColor)
                {
                    // Colour page: red, green and blue come from the picker's output colour, and
                    // the warm fraction is scaled to 0–255 and truncated, so 0.5 gives 127. The
                    // mode byte here is fixed rather than taken from the picker.
                    int newcolor = colorPicker.getOutputColor();
                    int w = (int) (colorPicker.getWarmValue() * 255);
                    int r = Color.red(newcolor);
                    int g = Color.green(newcolor);
                    int b = Color.blue(newcolor);
                    sendCommand((byte)0x41, (byte)r, (byte)g, (byte)b, (byte)w);
                }
                else if(modeGroup.getCheckedRadioButtonId() == R.id.uc_pop_timermode_picker_rdbtnBuiltIn)
                {
                    // Built-in page: the picker supplies the mode byte itself, its speed code
                    // fills the first data byte, and the remaining three data bytes are zero.
                    byte code = builtInPicker.getModeCode();
                    byte speed = builtInPicker.getSpeedCode();
                    sendCommand(code, speed, (byte)0, (byte)0, (byte)0);
                }
                // If neither radio button is checked, nothing is sent, but the window still
                // closes.
                if (popupWindow !=  null) popupWindow.dismiss();
            }
        });
        // The add order fixes the flipper indexes: colour at 0 and built-in at 1. showColorPage
        // and showBuiltInPage depend on these, so swapping the adds swaps the pages.
        colorPicker = new RgbwModeSelector(getContext(), mode);
        viewFlipper.addView(colorPicker.getView());
        builtInPicker = new FunctionModeSelector(getContext(), mode);
        viewFlipper.addView(builtInPicker.getView());
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.uc_pop_timermode_picker_rdbtnColor) {
                    showColorPage();
                } else if (checkedId == R.id.uc_pop_timermode_picker_rdbtnBuiltIn) {
                    showBuiltInPage();
                }
            }
        });
    }
    /**
     * Keeps the flipper and the radio group in step. It is called from the constructor and from
     * the group listener.
     */
    private void showColorPage()
    {
        viewFlipper.setDisplayedChild(0);
        modeGroup.check(R.id.uc_pop_timermode_picker_rdbtnColor);
    }
    private void showBuiltInPage()
    {
        viewFlipper.setDisplayedChild(1);
        modeGroup.check(R.id.uc_pop_timermode_picker_rdbtnBuiltIn);
    }
    public abstract void sendCommand(byte modeCode, byte data1, byte data2, byte data3, byte data4);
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
