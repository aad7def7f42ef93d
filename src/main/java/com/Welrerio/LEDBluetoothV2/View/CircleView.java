/*
 * Draws a filled, anti-aliased circle centred in the view, its radius the current level times half
 * the shorter side. setLevel stores the level and colour together and asks for a redraw.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circle whose size follows the sound level, in the colour sent to the lights.
 */
public class CircleView extends View {

    private Paint paint = new Paint();
    private float level;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
    }

    public void setLevel(float level, int color) {
        this.level = level;
        paint.setColor(color);
        // postInvalidate may be called off the UI thread, so level updates can come from a
        // background worker.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A 200x100 view at level 0.5 gives 100 / 2 * 0.5 = 25 px, and level 1 just touches the
        // shorter sides.
        float radius = Math.min(getWidth(), getHeight()) / 2f * level;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
