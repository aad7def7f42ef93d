/*
 * Shows a hue wheel image scaled into a padded square and lets touches pick a hue from their angle
 * around the center, marking it with a cross. onSizeChanged computes the square's geometry and
 * loads the image. onTouchEvent turns the touch angle into hsv[0] through colorAt and reports it
 * as an integer angle. onDraw places the marker at that angle and at hsv[1] of the radius, 0.9 by
 * default. setAngle moves the marker from code.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.Welrerio.LEDBluetoothV2.Common.LogUtil;
import com.easyinno.meshblelight.R;
import smb.android.graphics.BitmapUtils;

@SuppressLint("Instantiatable")
public class HSVBrightnessWheel  extends View
{

    /**
     * Drawable used as the wheel, taken from the wheelImage attribute or a default image.
     */
    int wheelResId;
    private Paint paint = new Paint();

    /**
     * Only the hue changes on touch; the saturation of 0.9 sets how far from the center the marker
     * is drawn.
     */
    float[] hsv = { 0f, 0.9f, 1f };

    private int padding;
    private int gap;
    private float center;
    private float radius;

    private int cellsX;
    private int cellsY;
    private float gridRadius;
    private float drawRadius;
    private float borderWidth;
    private int[] cellPixels;

    private Bitmap bitmap;
    private Rect bounds;
    private int[] pixels;
    private int markerSize;

    private OnAngleChangedListener listener;

    private Point markerPoint = new Point();

    private final Context context;


    public HSVBrightnessWheel(Context context) {
        super(context);
        this.wheelResId = R.drawable.hsv_coolcolor_wheel;
        this.context = context;
        init();
    }

    public HSVBrightnessWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.wheelResId = context.obtainStyledAttributes(attrs, R.styleable.HSVBrightnessWheel).getResourceId(R.styleable.HSVBrightnessWheel_wheelImage, R.drawable.hsv_coolcolor_wheel);
        this.context = context;
        init();
    }

    public HSVBrightnessWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.wheelResId = context.obtainStyledAttributes(attrs, R.styleable.HSVBrightnessWheel).getResourceId(R.styleable.HSVBrightnessWheel_wheelImage, R.drawable.hsv_coolcolor_wheel);
        this.context = context;
        init();
    }

    /**
     * Gap, marker size and stroke width are fixed in dp; padding insets the wheel image by half
     * the marker size on every side.
     */
    private void init()
    {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        gap = (int)(dm.density * 2f);
        markerSize = (int)(dm.density * 10);
        paint.setStrokeWidth((int)(dm.density * 2f));
        padding = markerSize / 2;
    }

    /**
     * In the layout editor the decode is skipped, which leaves the blank bitmap from onSizeChanged
     * in place.
     */
    private void loadBitmap()
    {
        // Load bitmap
        if (!isInEditMode()) {
            bitmap = BitmapUtils.decodeResource(getContext(), wheelResId);
        }
        invalidate();
    }

    /**
     * Expects x and y relative to bounds, which is how onTouchEvent passes them. It writes the hue
     * into the given array and returns the color for the array's current saturation and value.
     * Right of center gives 180, straight up 90, straight down 270, and the left side wraps
     * between 0 and 360. onDraw inverts this mapping with a negative cosine and sine.
     */
    public int colorAt(int x, int y,float[] hsv)
    {
        int dx = (int) (x - center);
        int dy = (int) (y - center);
        hsv[0] = (float) (Math.atan2(dy, dx) / Math.PI * 180) + 180;
        LogUtil.logDebug("---------hsv[0]:"+String.valueOf(hsv[0])+"---------hsv[1]:"+String.valueOf(hsv[1]));
        return Color.HSVToColor(hsv);
    }

    protected void onDraw(Canvas canvas)
    {
        // There is nothing to draw until onSizeChanged has created the bitmap.
        if (bitmap == null) {
            return;
        }
        Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setAntiAlias(true);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.drawBitmap(bitmap, null, bounds, bitmapPaint);
        float rads = hsv[0] / 180 * (float) Math.PI;
        // center and radius are relative to bounds, so the bounds offset is added. With hue 90,
        // the sine is 1 and the marker sits 0.9 * radius above the center.
        markerPoint.x = bounds.left + (int) (center + (-Math.cos(rads) * hsv[1] * radius));
        markerPoint.y = bounds.top + (int) (center + (-Math.sin(rads) * hsv[1] * radius));
        canvas.drawLine(markerPoint.x - markerSize, markerPoint.y, markerPoint.x + markerSize, markerPoint.y, paint);
        canvas.drawLine(markerPoint.x, markerPoint.y - markerSize, markerPoint.x, markerPoint.y + markerSize, paint);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Forces a square whose side is the smaller of the two offered sizes, ignoring the spec
        // modes.
        setMeasuredDimension(widthMeasureSpec = Math.min(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec)), widthMeasureSpec);
    }

    protected void onSizeChanged(int w,int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // The bitmap and all geometry use the padded square; center is computed with integer
        // division before it becomes a float.
        bounds = new Rect(padding, padding, w - padding, h - padding);
        bitmap = Bitmap.createBitmap(w - padding * 2, h - padding * 2, Bitmap.Config.ARGB_8888);
        center = Math.min(bounds.width(), bounds.height()) / 2;
        radius = center * 0.97f;
        cellsX = bounds.width() / gap;
        cellsY = bounds.height() / gap;
        gridRadius = Math.min(cellsX, cellsY) / 2;
        drawRadius = gridRadius * 0.97f;
        borderWidth = gridRadius - drawRadius;
        cellPixels = new int[(cellsX * cellsY)];
        pixels = new int[bounds.width() * bounds.height()];
        // Replaces the blank bitmap with the decoded image, which onDraw scales into bounds.
        loadBitmap();
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        switch(event.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (listener != null)
                {
                    // The hue is updated only when a listener is set, so without one the marker
                    // stays where it was. The touch is shifted by padding into bounds coordinates,
                    // and the hue is truncated to an int for the listener.
                    colorAt((int) event.getX() - padding, (int) event.getY() - padding, hsv);
                    int hue=((int) hsv[0]);
                    listener.onAngleChanged(hue);
                }
                invalidate();
                return true;
            default:
                // Other actions, including ACTION_UP, go to the default View handling.
                return super.onTouchEvent(event);
        }

    }

    /**
     * Sets the hue in degrees without notifying the listener.
     */
    public void setAngle(int hue)
    {
        hsv[0]=hue;
        invalidate();
    }

    public void setListener(OnAngleChangedListener listener)
    {
        this.listener = listener;
    }

    public interface OnAngleChangedListener
    {
        void onAngleChanged(int angle);
    }
}
