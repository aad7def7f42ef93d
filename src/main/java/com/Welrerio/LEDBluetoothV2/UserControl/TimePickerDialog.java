/*
 * Shows a full-screen popup with a 24-hour time picker. Confirm reports the picked hour and minute
 * to the subclass's onTimeSelected and closes the popup, while cancel only closes it. setTime
 * presets the picker and works before or after show, because the picker is found in the
 * constructor.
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
import android.widget.TimePicker;

import com.easyinno.meshblelight.R;

import smb.android.controls.BaseInflatedView;

public abstract class TimePickerDialog extends BaseInflatedView {
    public TimePickerDialog(Context context) {
        super(context);
        inflateLayout(R.layout.uc_pop_time_picker);
        this.initViews();
    }

    Button cancelButton;
    Button confirmButton;
    TimePicker timePicker;

    private void initViews()
    {
        cancelButton = getView().findViewById(R.id.uc_pop_time_picker_btnCancel);
        confirmButton = getView().findViewById(R.id.uc_pop_time_picker_btnConfirm);
        timePicker = getView().findViewById(R.id.uc_pop_time_picker_timePicker);
        // Shows hours as 0 to 23, the same range that confirm passes on, e.g. 7 pm as 19.
        timePicker.setIs24HourView(true);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow !=  null) popupWindow.dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before dismiss; the Integer getters are unboxed to int here.
                onTimeSelected(timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                if (popupWindow !=  null) popupWindow.dismiss();
            }
        });
    }
    /**
     * Null until show runs; both buttons check for that before dismissing.
     */
    PopupWindow popupWindow;
    public void show(View anchorView, int gravity, int x, int y) {
        popupWindow = new PopupWindow(this.getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#C8000000")));
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(anchorView, gravity, x, y);
    }
    /**
     * E.g. setTime(7, 30) shows 07:30, and a confirm with no change then reports 7 and 30.
     */
    public void setTime(int hour, int minute){
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }
    public abstract void onTimeSelected(int hour, int minute);
}
