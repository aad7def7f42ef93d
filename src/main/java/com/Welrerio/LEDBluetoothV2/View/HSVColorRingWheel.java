/*
 * Picks a hue from a fixed ring image in the same way as the brightness wheel, but draws its cross
 * marker at 0.7 of the radius and reports a full color. onSizeChanged sizes the padded square and
 * loads the image. onTouchEvent converts the touch angle through colorAt into hsv[0] and passes
 * the resulting color to the listener. onDraw places the marker from hsv[0], and setColor keeps
 * only the hue of the color it is given.
 */
package com.Welrerio.LEDBluetoothV2.View;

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

public class HSVColorRingWheel extends View {

    private Paint paint = new Paint();

    /**
     * Saturation and value are 1 at the start and are reset to 1 by setColor, so a color reported
     * after setColor is fully saturated and bright.
     */
    float[] hsv = { 0f, 1f, 1f };

    private int padding;
    private int gap;
    private float center;
    private float radius;

    private int cellsX;
    private int cellsY;
    private float cellRadius;
    private float outerRadius;
    private float ringGap;
    private int[] cellPixels;

    private Bitmap bitmap;
    private Rect bounds;
    private int[] pixels;
    private int markerSize;

    private HSVColorWheel.ColorListener listener;

    private Point markerPoint = new Point();

    private final Context context;

    public HSVColorRingWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public HSVColorRingWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    /**
     * Same dp-based sizes as the brightness wheel; padding is half the marker size on every side.
     */
    private void init()
    {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        gap = (int)(dm.density * 2f);
        markerSize = (int)(dm.density * 10);
        paint.setStrokeWidth((int)(dm.density * 2f));
        padding = markerSize / 2;
    }

    private void loadBitmap()
    {
        // Skipped in the layout editor, which keeps the blank bitmap created in onSizeChanged.
        if (!isInEditMode())
            bitmap = BitmapUtils.decodeResource(getContext(), R.drawable.hsv_cct_ring_wheel);
        invalidate();
    }

    /**
     * Expects coordinates relative to bounds. It stores the angle as a hue from 0 to 360, with 180
     * to the right of center and 90 above it, and returns the color for that hue at the stored
     * saturation and value. Distance from the center is ignored.
     */
    public int colorAt(int x, int y,float[] hsv)
    {
        int dx = (int) (x - center);
        int dy = (int) (y - center);
        hsv[0] = (float) (Math.atan2(dy, dx) / Math.PI * 180) + 180;
        LogUtil.logDebug("---------hsv[0]:"+String.valueOf(hsv[0])+"---------hsv[1]:"+String.valueOf(hsv[1])+"---------hsv[2]:"+String.valueOf(hsv[2]));
        return Color.HSVToColor(hsv);
    }

    protected void onDraw(Canvas canvas)
    {
        if (bitmap == null)
            return;
        Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setAntiAlias(true);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.drawBitmap(bitmap, null, bounds, bitmapPaint);
        float rads = hsv[0] / 180 * (float) Math.PI;
        // The marker is drawn at a fixed 0.7 of the radius whatever the touch distance. The
        // negative cosine and sine invert colorAt, so hue 0 sits to the left of the center.
        markerPoint.x = bounds.left + (int) (center + (-Math.cos(rads) * 0.7f * radius));
        markerPoint.y = bounds.top + (int) (center + (-Math.sin(rads) * 0.7f * radius));
        canvas.drawLine(markerPoint.x - markerSize, markerPoint.y, markerPoint.x + markerSize, markerPoint.y, paint);
        canvas.drawLine(markerPoint.x, markerPoint.y - markerSize, markerPoint.x, markerPoint.y + markerSize, paint);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Forces a square whose side is the smaller of the two offered sizes.
        setMeasuredDimension(widthMeasureSpec = Math.min(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec)), widthMeasureSpec);
    }

    protected void onSizeChanged(int w,int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Geometry is relative to the padded bounds; loadBitmap at the end replaces the blank
        // bitmap created here.
        bounds = new Rect(padding, padding, w - padding, h - padding);
        bitmap = Bitmap.createBitmap(w - padding * 2, h - padding * 2, Bitmap.Config.ARGB_8888);
        center = Math.min(bounds.width(), bounds.height()) / 2;
        radius = center * 0.97f;
        cellsX = bounds.width() / gap;
        cellsY = bounds.height() / gap;
        cellRadius = Math.min(cellsX, cellsY) / 2;
        outerRadius = cellRadius * 0.97f;
        ringGap = cellRadius - outerRadius;
        cellPixels = new int[(cellsX * cellsY)];
        pixels = new int[bounds.width() * bounds.height()];
        loadBitmap();
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        switch(event.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (listener != null)
                {
                    // The hue is updated only when a listener is set. The touch is shifted by
                    // padding into bounds coordinates before colorAt is called.
                    listener.onColorChanged(colorAt((int) event.getX() - padding, (int) event.getY() - padding, hsv));
                }
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    public void setColor(int color)
    {
        // Keeps only the hue by resetting saturation and value to 1, and does not notify the
        // listener. Example: dark red 0xff800000 gives hue 0, so the marker moves to the left of
        // the center.
        Color.colorToHSV(color, this.hsv);
        this.hsv[1]=1f;
        this.hsv[2]=1f;
        invalidate();
    }

    public void setListener(HSVColorWheel.ColorListener listener)
    {
        this.listener = listener;
    }

}
