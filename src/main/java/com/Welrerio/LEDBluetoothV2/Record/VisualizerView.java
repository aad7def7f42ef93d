/*
 * Custom view that draws one vertical bar for each of barCount waveform bytes, spaced evenly
 * across the width and rising from the bottom edge, using Canvas.drawLines.
 */
package com.Welrerio.LEDBluetoothV2.Record;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class VisualizerView extends View {

    private byte[] waveform;
    private float[] points;
    private Rect bounds = new Rect();
    private Paint paint = new Paint();
    private int barCount = 48;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {

        waveform = null;

        paint.setStrokeWidth(8f);
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(0, 128, 255));
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        if (waveform != null) {

            // Each bar takes four floats (x0, y0, x1, y1). The buffer is reused and is reallocated
            // only when it is too small.
            if (points == null || points.length < waveform.length * 4) {
                points = new float[waveform.length * 4];
            }

            bounds.set(0, 0, getWidth(), getHeight());

            // For example, a width of 480 gives an interval of 10, so the first bar sits at x = 5.
            int interval = bounds.width() / barCount;
            int centre = bounds.height();

            for (int i = 0; i < barCount; ++i) {
                // Negative bytes are overwritten in place with 127, which draws a full-height bar.
                if (waveform[i] < 0)
                {
                    waveform[i] = 0x7f;
                }
                points[i * 4] = i * interval + interval / 2;
                points[i * 4 + 1] = centre;
                points[i * 4 + 2] = i * interval + interval / 2;
                // Because y grows downward, a height of 300 and a value of 100 draw a bar from y
                // 300 up to y 200.
                points[i * 4 + 3] = centre - waveform[i];
            }

            canvas.drawLines(points, paint);
        }
    }
}
