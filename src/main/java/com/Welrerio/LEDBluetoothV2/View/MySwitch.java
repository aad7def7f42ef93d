package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

// the on/off switch of the timer editors
public class MySwitch extends Switch {
    public MySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
