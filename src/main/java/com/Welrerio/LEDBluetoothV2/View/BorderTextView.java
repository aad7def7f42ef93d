package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The colour preview box of the control screens.
 */
public class BorderTextView extends TextView {

    public BorderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
