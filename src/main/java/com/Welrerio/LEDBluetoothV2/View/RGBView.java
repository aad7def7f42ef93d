/*
 * Shows three colour channel values as one line of text; setRGB(255, 0, 128) gives "R 255  G 0  B
 * 128".
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Read-out of a colour's three channels.
 */
public class RGBView extends TextView {

    public RGBView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRGB(int r, int g, int b) {
        setText("R " + r + "  G " + g + "  B " + b);
    }
}
