/*
 * Draws one straight line across the full width, from the start brightness at the left edge to the
 * end brightness at the right. The height is scaled so that 255 is the top and 0 the bottom.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

// the brightness ramp of a sunrise/sunset timer: from the start to the end brightness (0-255) over its minutes
public class TimeLineChangeView extends View {
    private Paint linePaint = new Paint();
    private int startLight;
    private int endLight;

    public TimeLineChangeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.rgb(0xFF, 0xA5, 0x00));
        linePaint.setStrokeWidth(4);
        linePaint.setAntiAlias(true);
    }

    public void updateTimeLine(int startLight, int endLight, int minutes, int hour, int minute) {
        this.startLight = startLight;
        this.endLight = endLight;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int h = getHeight();
        // The y values are flipped because canvas y grows downward: at height 100, a start of 51
        // gives y = 100 - 20 = 80, and an end of 255 gives y = 0.
        canvas.drawLine(0, h - h * startLight / 255f, getWidth(), h - h * endLight / 255f, linePaint);
    }
}
