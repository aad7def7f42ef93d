/*
 * Provides a circular hue/saturation picker whose touch mapping snaps the result away from set
 * bands. A wheel image decoded from its own drawable fills a square inset by half the marker size,
 * and a cross marks the stored selection. onSizeChanged sets the rectangle and radii used by both
 * colorAt and onDraw. On a touch, colorAt turns angle into hue and distance into saturation,
 * raises or lifts saturation out of set ranges and, close to the center, moves hue out of windows
 * around straight up and straight down, before storing the result in hsv and reporting it to the
 * listener. setColor places the marker directly, without any snapping.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.easyinno.meshblelight.R;
import smb.android.graphics.BitmapUtils;

/**
 * A color wheel in the HSV color space.
 */
@SuppressLint("Instantiatable")
public class HSVColorWheelCopyForRyanSchutze extends View {

    private int sampleStep;                     // sample size for the pixel grid
    private int markerSize;                     // the size of the currently selected color
    private int inset;                          // the inset for the selected color marker

    private Bitmap wheelBitmap;                 // the backing bitmap for the wheel
    private int[] pixels;                       // the pixels in the wheel

    private Rect wheelRect;                     // the surrounding rectangle for the wheel
    private float drawRadius;                   // the draw radius should be a little smaller than the radius
    private float radius;                       // the surrounding radius for the wheel

    private int gridCols;                       // the number of columns
    private int gridRows;                       // the number of rows
    private int[] gridPixels;                   // the pixels in the grid

    private float gridRadius;
    private float gridInnerRadius;
    private float gridRingWidth;                // the ring width between the grid radii

    private Paint strokePaint = new Paint();    // the paint used to draw the selected color
    private Paint centerPaint = new Paint();

    /**
     * Touches write hue and saturation here, setColor replaces all three entries, and onDraw reads
     * hue and saturation; within this class value is only ever set to 1.
     */
    float[] hsv = { 0.0f, 0.0f, 1.0f };         // the selected hue, saturation and value

    /**
     * Reused for every draw instead of being allocated each frame.
     */
    private Point markerPosition = new Point();

    private final Context context;

    public HSVColorWheelCopyForRyanSchutze(Context context) {
        super(context);
        this.context = context;
        this.initDimensions();
    }

    public HSVColorWheelCopyForRyanSchutze(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.initDimensions();
    }

    public HSVColorWheelCopyForRyanSchutze(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.initDimensions();
    }

    private void initDimensions() {

        // Sizes scale with density; at density 2 the sample step is 4 px, the marker arm 20 px,
        // the stroke 4 px and the inset 10 px.
        float dpi = context.getResources().getDisplayMetrics().density;

        this.sampleStep = (int) (2 * dpi);
        this.markerSize = (int) (10 * dpi);

        this.strokePaint.setStrokeWidth((int) (2 * dpi));

        // Used as the wheel rectangle's margin and subtracted from touch positions to make them
        // wheel-relative.
        this.inset = this.markerSize / 2;
        centerPaint.setColor(Color.WHITE);
    }

    private void loadWheelBitmap() {
        // In the layout editor the decode is skipped, leaving the blank bitmap from onSizeChanged.
        if (!this.isInEditMode()) {
            this.wheelBitmap = BitmapUtils.decodeResource(getContext(), R.drawable.hsv_color_wheel_ryan);
        }
        this.invalidate();
    }

    /**
     * Maps a point relative to the wheel rectangle's top-left corner, with the center at (radius,
     * radius), to hue and saturation, applies the snapping rules below, keeps the array's value
     * entry, and returns the packed color.
     */
    public int colorAt(int x, int y, float[] hsv) {
        int dx = (int) (x - this.radius);
        int dy = (int) (y - this.radius);

        double distance = Math.sqrt(dx * dx + dy * dy);

        // Degrees shifted from -180..180 to 0..360: right of center is 180, below is 270, above is
        // 90 and directly left is 360.
        hsv[0] = (float) (Math.atan2(dy, dx) / Math.PI * 180) + 180;
        // Clamped to 0..1; a touch beyond drawRadius counts as 1.
        hsv[1] = Math.max(0f, Math.min(1f, (float) (distance / this.drawRadius)));
        // Saturation strictly between 0.35 and 0.53 jumps to 0.53, and anything under 0.1 is
        // raised to 0.1, so the result never lies in that gap and is never 0; exactly 0.35 stays
        // as it is.
        if(hsv[1] > 0.35f && hsv[1] < 0.53f)
        {
            hsv[1] = 0.53f;
        }
        else if(hsv[1] < 0.1f)
        {
            hsv[1] = 0.1f;
        }
        // After the banding above, this applies only to saturation from 0.1 to 0.35. Hues within
        // 20 degrees of 270 (below center) or 90 (above center) are moved to the nearer window
        // edge; for example, 265 becomes 250 and 95 becomes 110.
        if(hsv[1] < 0.5f) {

            // The branch order settles the exact boundaries: hue 270 matches the first test and
            // becomes 250, while hue 90 matches the third and becomes 110.
            if (hsv[0] <= 270f && hsv[0] > 250f) {
                hsv[0] = 250f;
            } else if (hsv[0] >= 270f && hsv[0] < 290f) {
                hsv[0] = 290f;
            } else if (hsv[0] >= 90f && hsv[0] < 110f) {
                hsv[0] = 110f;
            } else if (hsv[0] <= 90f && hsv[0] > 70f) {
                hsv[0] = 70f;
            }
        }

        return Color.HSVToColor(hsv);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (null != this.wheelBitmap) {

            canvas.drawBitmap(this.wheelBitmap, null, this.wheelRect, null);

            // Inverse of colorAt without the snapping: hue 180 puts the marker right of center and
            // hue 270 below it. A snapped touch therefore draws the marker at the snapped
            // position, not under the finger.
            final float rads = this.hsv[0] / 180 * (float) Math.PI;
            // Adding wheelRect's corner gives view coordinates, truncated to whole pixels.
            this.markerPosition.x = this.wheelRect.left + (int) (-Math.cos(rads) * this.hsv[1] * this.drawRadius + this.radius);
            this.markerPosition.y = this.wheelRect.top + (int) (-Math.sin(rads) * this.hsv[1] * this.drawRadius + this.radius);

            // A cross with arms of markerSize in each direction.
            canvas.drawLine(this.markerPosition.x - markerSize, this.markerPosition.y,
                    this.markerPosition.x + markerSize, this.markerPosition.y, this.strokePaint);
            canvas.drawLine(this.markerPosition.x, this.markerPosition.y - markerSize,
                    this.markerPosition.x, this.markerPosition.y + markerSize, this.strokePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec mode is ignored; the smaller offered size is used for both sides, so the wheel
        // stays round.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int minDimension = Math.min(widthSize, heightSize);

        this.setMeasuredDimension(minDimension, minDimension);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // For a 200 px view with an inset of 10 this is (10,10)-(190,190), 180 px across.
        this.wheelRect = new Rect(this.inset, this.inset, w - this.inset, h - this.inset);

        // A placeholder bitmap, replaced by loadWheelBitmap except in edit mode.
        this.wheelBitmap = Bitmap.createBitmap(w - this.inset * 2, h - this.inset * 2, Bitmap.Config.ARGB_8888);

        // Integer division, so a 181 px wheel gives a radius of 90; saturation 0.35 then lies
        // about 30.6 px from the center when drawRadius is 87.3.
        this.radius = Math.min(this.wheelRect.width(), this.wheelRect.height()) / 2;

        // Shared by colorAt and onDraw as the full-saturation circle; 87.3 for radius 90.
        this.drawRadius = this.radius * 0.97f; // adjust the drawing radius to be a bit smaller

        // For a sample step of 4 and a 180 px wheel this is 45 columns and 45 rows; gridRadius
        // becomes 22 by integer division.
        this.gridCols = this.wheelRect.width() / this.sampleStep;
        this.gridRows = this.wheelRect.height() / this.sampleStep;

        this.gridRadius = Math.min(this.gridCols, this.gridRows) / 2;

        this.gridInnerRadius = this.gridRadius * 0.97f; // adjust the drawing radius to be a bit smaller
        this.gridRingWidth = this.gridRadius - this.gridInnerRadius;

        // Allocate arrays
        this.gridPixels = new int[this.gridCols * this.gridRows];
        this.pixels = new int[this.wheelRect.width() * this.wheelRect.height()];

        // Loads the wheel's drawable over the placeholder and requests a redraw.
        this.loadWheelBitmap();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for DOWN keeps MOVE events coming; other actions use the default View
        // handling.
        boolean result = true;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // colorAt, which also writes hsv and so moves the marker, runs only when a
                // listener is set; the inset is subtracted to make the coordinates wheel-relative.
                if (this.listener != null)
                    this.listener.onColorChanged(colorAt((int)event.getX() - this.inset, (int)event.getY() - this.inset, this.hsv));
                this.invalidate();
                break;

            default:
                result = super.onTouchEvent(event);
                break;
        }

        return result;
    }

    /**
     * Applies no snapping, so a color set here may place the marker where no touch could land;
     * brightness is forced to 1 because onDraw ignores it.
     */
    public void setColor(int argb) {
        Color.colorToHSV(argb, this.hsv);
        this.hsv[2] = 1f;
        this.invalidate();
    }

    public void setListener(ColorListener listener) {
        this.listener = listener;
    }

    private ColorListener listener;

    /**
     * Called with the boxed, snapped ARGB color on every down and move event.
     */
    public interface ColorListener {
         void onColorChanged(Integer color);
    }
}
