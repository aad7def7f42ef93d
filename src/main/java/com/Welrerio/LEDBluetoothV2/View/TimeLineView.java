/*
 * Draws a staircase of horizontal segments across the width, one per brightness step, climbing to
 * 255 when rising or stepping down from it otherwise.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

// the brightness steps of a sunrise (rising) or sunset timer: a change of step every interval up to 255
public class TimeLineView extends View {
    private Paint linePaint = new Paint();
    private int step = 1;
    private boolean rising = true;

    public TimeLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.rgb(0xFF, 0xA5, 0x00));
        linePaint.setStrokeWidth(2);
    }

    public void setData(int step, int intervalSec, boolean rising, int hour, int minute) {
        // A step below 1 becomes 1, so the segment count stays finite and above zero.
        this.step = Math.max(step, 1);
        this.rising = rising;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With a step of 100, ceil(2.55) gives 3 segments, each a third of the width.
        int count = (int) Math.ceil(255.0f / step);
        float w = getWidth() / (float) count;
        float h = getHeight();
        for (int i = 0; i < count; i++) {
            // With a step of 100 and rising, the levels are 100, 200 and 255 (capped by min). When
            // falling, they are min(255, 300) = 255, then 200, then 100.
            float level = Math.min(255, (rising ? i + 1 : count - i) * step) / 255f;
            canvas.drawLine(i * w, h - h * level, (i + 1) * w, h - h * level, linePaint);
        }
    }
}
