/*
 * Horizontal brightness slider: each column shows the current hue and saturation at a brightness
 * that rises from left to right, with a three-pixel grey marker at the selected brightness. The
 * gradient is a one-pixel-high bitmap, stretched over the whole view when drawn. onSizeChanged
 * must run first, since it allocates the bitmap and pixel row that refreshGradient fills. Touches
 * set the brightness, report the resulting color to the listener and redraw the gradient.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class HSVValueSlider extends View {

    private HSVColorWheel.ColorListener listener;

    private Rect sourceRect;
    private Rect destRect;

    private Bitmap gradientBitmap;
    private int[] gradientPixels;

    /**
     * Hue, saturation and brightness; starts at brightness 1 with zero saturation, which is white.
     */
    float[] hsv = { 0.0f, 0.0f, 1.0f };

    public HSVValueSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HSVValueSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void refreshGradient() {

        if (null != this.gradientBitmap) {

            int width = this.getWidth();

            // Local copy, so the per-pixel brightness written below leaves the field untouched.
            float[] hsv = { this.hsv[0], this.hsv[1], 1f };

            // Marker column, e.g. width 200 and brightness 0.5 give 100, so columns 99 to 101 are
            // marked.
            int value = (int) (this.hsv[2] * width);

            float delta = 1f / width;
            float current = 0f;

            for (int x = 0; x < width; x++) {
                // Stepping before use gives column 0 a brightness of 1/width and the last column
                // about 1.0.
                current += delta;

                // draw the line
                if (x >= (value - 1) && x <= (value + 1)) {
                    int b = (255 - (int) (current * 255)) * 0x10101;
                    int rgb = b + 0xff000000;
                    this.gradientPixels[x] = rgb;
                } else {
                    hsv[2] = current;
                    this.gradientPixels[x] = Color.HSVToColor(hsv);
                }
            }

            this.gradientBitmap.setPixels(this.gradientPixels, 0, width, 0, 0, width, 1);
            this.invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (null != this.gradientBitmap) {
            canvas.drawBitmap(this.gradientBitmap, this.sourceRect, this.destRect, null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Source is the single bitmap row; the destination covers the full view.
        this.sourceRect = new Rect(0, 0, w, 1);
        this.destRect = new Rect(0, 0, w, h);

        this.gradientBitmap = Bitmap.createBitmap(w, 1, Bitmap.Config.ARGB_8888);
        this.gradientPixels = new int[w];

        this.refreshGradient();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_DOWN: {
                int x = (int)event.getX();
                x = Math.min(this.gradientBitmap.getWidth() - 1, x);
                x = Math.max(0, x);
                // Clamping keeps the value between 0 and (width-1)/width, e.g. x=250 on width 200
                // gives 0.995.
                float value = ((float) x) / this.gradientBitmap.getWidth();

                // An unchanged value skips the listener call and the redraw.
                if(this.hsv[2] != value){

                    this.hsv[2] = value;

                    if(listener != null)
                        listener.onColorChanged(Color.HSVToColor(this.hsv));

                    //refresh gradient due to input
                    this.refreshGradient();
                    this.invalidate();
                }
            }
            break;

            default:
                // Other actions, such as lifting the finger, go to the default handling.
                result = super.onTouchEvent(event);
                break;
        }
        return result;
    }

    public void setListener(HSVColorWheel.ColorListener listener) {
        this.listener = listener;
    }
}
