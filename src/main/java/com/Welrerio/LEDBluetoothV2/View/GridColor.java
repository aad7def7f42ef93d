/*
 * Draws a color picker around an origin shifted near the view's center: a hue ring with a filled
 * center swatch, a gradient strip below it running black, the picked hue, then white, and a bar
 * split into black and white halves just above that strip. Touches are converted into the same
 * shifted coordinates. The region where a gesture begins decides which helper turns the touch
 * angle or x position into a color, and that color goes to centerPaint, currentColor and the
 * change listener. Pressing the center swatch and lifting inside it reports a click instead. All
 * layout geometry is fixed once in the constructor from the styled attributes and the screen
 * density.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.Welrerio.LEDBluetoothV2.Common.LogUtil;
import com.easyinno.meshblelight.R;

public class GridColor extends View
{
    private Shader rectShader;

    /**
     * Static, so it is shared by every instance; each constructor overwrites it before using it to
     * scale dp sizes to pixels.
     */
    private static float density;
    private OnColorChangedListener changedListener;
    private OnColorClickListener clickListener;
    private Paint linePaint;
    private Paint centerPaint;
    private Paint ringPaint;
    private Paint rectPaint;
    private Paint barPaint;
    /**
     * Hue stops for the ring's SweepGradient, running from red back to red so the ends meet.
     * onTouchEvent samples the same array with gradientColor, so the picked color matches what is
     * drawn under the finger.
     */
    private final int[] hueColors;
    /**
     * Stops for the lower strip: black, a middle stop copied from the swatch color during ring
     * gestures, and white. barColor reads these same three entries.
     */
    private final int[] rectColors;
    private final int[] barColors;
    private boolean rectVisible = true;
    private boolean touchInRing = true;
    /**
     * Starts true so the first draw seeds the strip's middle stop from the initial color. After
     * that, each ACTION_DOWN records whether the gesture began on the ring, and ACTION_UP clears
     * it.
     */
    private boolean touchInRect;
    private Boolean touchInBar;
    /**
     * pressed means the gesture began in the center swatch and is still inside it; hovered means
     * it began there and has moved out, which draws a fainter outline.
     */
    private boolean pressed;
    private boolean hovered;
    private boolean enabled = true;
    /**
     * Radius of the ring stroke's centerline; the drawn ring covers ringRadius plus or minus half
     * the stroke width.
     */
    private float ringRadius;
    private float centerRadius;
    private float rectLeft;
    private float rectTop;
    private float rectRight;
    private float rectBottom;
    private float barLeft;
    private float barTop;
    private float barRight;
    private float barBottom;
    /**
     * Pixel size of the view. Half of each, with 50 pixels taken off the height, is the origin
     * that both onDraw and onTouchEvent use.
     */
    private int viewHeight;
    private int viewWidth;
    private int initialColor;
    private int currentColor;

    public GridColor(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        LogUtil.logDebugTagged(String.valueOf(displayMetrics.density),"led:dm");
        density = displayMetrics.density;
        TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.GridColor);
        // Attribute sizes are integer dp values scaled to pixels; with the defaults at density 1
        // they give 320 by 250.
        float gridHeight=a.getInteger(R.styleable.GridColor_gridHeight,320)*density;
        float gridWidth=a.getInteger(R.styleable.GridColor_gridWidth,250)*density;
        initialColor = a.getColor(R.styleable.GridColor_gridColor,0xffffffff);
        // The view itself is 80% and about 77% of the grid sizes. These become the minimum sizes
        // that onMeasure falls back to.
        viewHeight=(int)(gridHeight*0.8);
        viewWidth =(int)(gridWidth*0.767);
        this.setMinimumHeight(viewHeight);
        this.setMinimumWidth(viewWidth);
        hueColors = new int[] {
                0xffff0000, 0xffff00ff, 0xff0000ff, 0xff00ffff,
                0xff00ff00, 0xffffff00, 0xffff0000
        };

        // Centered at 0,0 because onDraw translates the canvas to the picker's origin before
        // drawing the ring.
        Shader sweepGradient = new SweepGradient(0f, 0f, hueColors, null);
        ringPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setShader(sweepGradient);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(gridWidth / 4f);
        // At density 1 with the default width, the stroke is 62.5 and ringRadius is 87.5 - 31.25 =
        // 56.25, so the ring spans radii 25 to 87.5. The centerRadius below is then (56.25 -
        // 31.25) * 0.7 = 17.5, which leaves a gap between the swatch and the ring.
        ringRadius=(gridWidth/2f)*0.7f-ringPaint.getStrokeWidth()*0.5f;
        centerPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setColor(initialColor);
        currentColor = initialColor;
        centerPaint.setStrokeWidth(5f);
        centerRadius = (ringRadius - ringPaint.getStrokeWidth() / 2f)*0.7f;
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.parseColor("#72A1D1"));
        linePaint.setStrokeWidth(2f);
        rectColors = new int[] {
                0xff000000, centerPaint.getColor(), 0xffffffff
        };
        rectPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        if(rectVisible)
        {
            rectPaint.setStrokeWidth(5f);
            // The strip spans the ring's outer diameter and is centered on x = 0, so rectLeft
            // equals -rectRight, a symmetry that barColor relies on. Its top lies 60 dp below the
            // ring's outer edge, plus half the line paint's miter.
            rectLeft=(-ringRadius)-ringPaint.getStrokeWidth()*0.5f;
            rectTop=ringRadius+ringPaint.getStrokeWidth()*0.5f+linePaint.getStrokeMiter()*0.5f+60f*density;
            rectRight=(ringRadius+ringPaint.getStrokeWidth()*0.5f);
            rectBottom=rectTop+30f*density;
        }
        barColors = new int[] {
                0xff000000, 0xff000000, 0xff666666,
                0xff999999, 0xffffffff, 0xffffffff
        };
        barPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setStrokeWidth(5f);
        barLeft=(-ringRadius)-ringPaint.getStrokeWidth()*0.5f;
        // Same width as the strip but only 22 dp below the ring; since both are 30 dp tall, the
        // bar ends 8 dp above the strip's top.
        barTop=ringRadius+ringPaint.getStrokeWidth()*0.5f+linePaint.getStrokeMiter()*0.5f+22f*density;
        barRight=(ringRadius+ringPaint.getStrokeWidth()*0.5f);
        barBottom=barTop+30f*density;
    }

    /**
     * Linear interpolation of one channel, rounded to the nearest int: t = 0 gives a and t = 1
     * gives b.
     */
    private int lerp(int a, int b, float t) {
        return Math.round((b - a) * t) + a;
    }

    /**
     * Maps a ratio in 0..1 onto evenly spaced stops and clamps values outside that range to the
     * end stops. It then blends each ARGB channel between the two neighbouring stops. Example with
     * the seven hue stops and ratio 0.25: p = 1.5, so stops 1 (magenta) and 2 (blue) are blended
     * halfway. Red becomes round(-127.5) + 255 = 128, giving 0xff8000ff.
     */
    private int gradientColor(int[] argb, float ratio) {
        if(ratio<=0f)
        {
            return argb[0];
        }
        else if(ratio>=1f)
        {
            return argb[argb.length-1];
        }
        else
        {
            float p=ratio*(argb.length-1);
            int index=(int)p;
            p-=index;

            int a0=argb[index];
            int a1=argb[index+1];
            int alpha=lerp(Color.alpha(a0),Color.alpha(a1),p);
            int red=lerp(Color.red(a0),Color.red(a1),p);
            int green=lerp(Color.green(a0),Color.green(a1),p);
            int blue=lerp(Color.blue(a0),Color.blue(a1),p);
            return Color.argb(alpha,red,green,blue);
        }
    }

    private boolean isInRect(float x, float y)
    {
        return (x<=rectRight&&x>=rectLeft&&y<=rectBottom&&y>=rectTop);
    }

    /**
     * Comparing the two areas reduces to squared distance from the origin being strictly less than
     * r squared. The point must already be relative to the translated origin.
     */
    private boolean isInCircle(float x, float y, float r)
    {
        double m=Math.PI*(x*x+y*y);
        double n=Math.PI*r*r;
        return m<n;
    }


    /**
     * True strictly between the inner radius r2 and the outer radius r1; onTouchEvent passes the
     * two edges of the ring stroke.
     */
    private boolean isInRing(float x, float y, float r1, float r2)
    {
        double m=Math.PI*(x*x+y*y);
        double n1=Math.PI*r1*r1;
        double n2=Math.PI*r2*r2;
        return (m<n1&&m>n2);
    }

    /**
     * Left of x = 0 it blends black into the middle stop, and right of it the middle stop into
     * white, each over half the strip width. Example with rectRight = 87.5: x = -43.75 gives p =
     * 0.5, halfway between black and the hue, while x = 43.75 gives halfway between the hue and
     * white. Points outside the strip would give p outside 0..1, so onTouchEvent only calls this
     * after isInRect.
     */
    private int barColor(int[] argb, float x)
    {
        int argb0,argb1;
        float p;
        if(x<0f)
        {
            argb0=argb[0];
            argb1=argb[1];
            p=(rectRight+x)/rectRight;
        }
        else
        {
            argb0=argb[1];
            argb1=argb[2];
            p=x/rectRight;
        }
        int alpha=lerp(Color.alpha(argb0),Color.alpha(argb1),p);
        int red=lerp(Color.red(argb0),Color.red(argb1),p);
        int green=lerp(Color.green(argb0),Color.green(argb1),p);
        int blue=lerp(Color.blue(argb0),Color.blue(argb1),p);
        return Color.argb(alpha,red,green,blue);
    }

    private boolean isInBar(float x, float y)
    {
        return (x<=barRight&&x>=barLeft&&y<=barBottom&&y>=barTop);
    }

    /**
     * Splits at x = 0, matching the black and white halves drawn in onDraw. The right half yields
     * rgb(254,254,254) rather than pure white, and x = 0 itself counts as black.
     */
    private int blackOrWhite(int[] argb, float x)
    {
        if(x>0f)
        {
            return Color.rgb(254,254,254);
        }
        else
        {
            return Color.rgb(0,0,0);
        }
    }

    /**
     * Changes only the swatch paint; currentColor, and with it getColor and getColorInt, stays as
     * it was. setCurrentColor updates both.
     */
    public void setCenterColor(int argb)
    {
        centerPaint.setColor(argb);
        invalidate();
    }

    /**
     * Six lowercase hex digits of the RGB part, with alpha dropped; for example, 0xff8000ff gives
     * "8000ff".
     */
    public String getColor()
    {
        return String.format("%06x", this.currentColor & 0xFFFFFF);
    }

    public int getColorInt()
    {
        return this.currentColor;
    }

    public boolean getEnabled()
    {
        return this.enabled;
    }

    protected void onDraw(Canvas canvas) {
        // Moves the origin to the horizontal center and 50 pixels above the vertical center.
        // onTouchEvent subtracts the same amounts, so any change here must be mirrored there.
        canvas.translate(viewWidth / 2, viewHeight / 2-50);
        canvas.drawCircle(0f, 0f, centerRadius, centerPaint);
        if (pressed || hovered)
        {
            // Saved because setAlpha alters the paint's color; restoring it below puts the
            // original alpha back for the next fill.
            int centerColor = centerPaint.getColor();
            centerPaint.setStyle(Paint.Style.STROKE);
            if(pressed)
                centerPaint.setAlpha(0xff);
            else if(hovered)
                centerPaint.setAlpha(0x90);
            // Outline drawn one stroke width outside the swatch: fully opaque when pressed, and at
            // 0x90 alpha once the finger has slid off.
            canvas.drawCircle(0f, 0f, centerRadius + centerPaint.getStrokeWidth(), centerPaint);
            centerPaint.setStyle(Paint.Style.FILL);
            centerPaint.setColor(centerColor);
        }
        // A square of side 2 * ringRadius makes drawOval draw a circle whose stroke straddles
        // ringRadius, the same band that isInRing tests.
        RectF rectF = new RectF(-ringRadius, -ringRadius, ringRadius, ringRadius);
        canvas.drawOval(rectF, ringPaint);
        if(rectVisible)
        {
            // The middle stop follows the swatch only while a ring gesture is recorded, so picking
            // from the strip does not feed its own result back into the strip's gradient.
            if(touchInRing)
            {
                rectColors[1]=centerPaint.getColor();
            }
            // Rebuilt on every draw because rectColors may have changed. The gradient runs exactly
            // across the strip, so black sits at the left edge and white at the right.
            rectShader = new LinearGradient(rectLeft, 0f, rectRight, 0f, rectColors, null, Shader.TileMode.MIRROR);
            rectPaint.setShader(rectShader);
            canvas.drawRect(rectLeft, rectTop, rectRight, rectBottom, rectPaint);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#000000"));
        // The split falls at x = 0 because the bar is symmetric, the same boundary that
        // blackOrWhite uses.
        canvas.drawRect(barLeft, barTop, barLeft + (barRight - barLeft) / 2f, barBottom, paint);     //黑色
        paint.setColor(Color.parseColor("#FFFFFF"));
        canvas.drawRect(barLeft + (barRight - barLeft) / 2f, barTop, barRight, barBottom, paint);     //白色
        float offset=linePaint.getStrokeWidth()/2f;
        if (rectVisible)
        {
            // Each outline line sits just outside an edge, offset by half the line width and
            // extended at both ends so the corners close.
            canvas.drawLine(rectLeft - offset, rectTop - offset * 2f, rectLeft - offset, rectBottom + offset * 2f, linePaint);         // 左竖
            canvas.drawLine(rectLeft - offset * 2f, rectTop - offset, rectRight + offset * 2f, rectTop - offset, linePaint);         // 顶横
            canvas.drawLine(rectRight + offset, rectTop - offset * 2f, rectRight + offset, rectBottom + offset * 2f, linePaint);         // 右竖
            canvas.drawLine(rectLeft - offset * 2f, rectBottom + offset, rectRight + offset * 2f, rectBottom + offset, linePaint);    // 底横
        }
        canvas.drawLine(barLeft - offset, barTop - offset * 2f, barLeft - offset, barBottom + offset * 2f, linePaint);         // 左竖
        canvas.drawLine(barLeft - offset * 2f, barTop - offset, barRight + offset * 2f, barTop - offset, linePaint);         // 顶横
        canvas.drawLine(barRight + offset, barTop - offset * 2f, barRight + offset, barBottom + offset * 2f, linePaint);         // 右竖
        canvas.drawLine(barLeft - offset * 2f, barBottom + offset, barRight + offset * 2f, barBottom + offset, linePaint);    // 底横
        super.onDraw(canvas);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The raw pixel sizes are passed in as measure specs. Their mode bits are zero, meaning
        // UNSPECIFIED, so View.onMeasure uses the suggested minimum sizes, which the constructor
        // set to viewWidth and viewHeight.
        super.onMeasure(this.viewWidth, this.viewHeight);
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        // While disabled, returning false passes the event on and leaves all state unchanged.
        if(enabled==false)return false;
        // Converts to the same translated origin used by onDraw, so regions can be tested against
        // the constructor's geometry.
        float x=event.getX()- viewWidth / 2;
        float y=event.getY()-viewHeight / 2+50;
        boolean inRing = isInRing(x, y, ringRadius + ringPaint.getStrokeWidth() / 2f, ringRadius - ringPaint.getStrokeWidth() / 2f);
        boolean inCenter = isInCircle(x, y, centerRadius);
        boolean inRect = isInRect(x, y);
        boolean inBar=isInBar(x,y);
        switch (event.getAction()) {
            // No break: a press is also handled as a move, so touching the ring, strip or bar
            // picks a color at once. The flags recorded here tie a gesture to its starting region,
            // so dragging from the ring into the strip changes nothing.
            case MotionEvent.ACTION_DOWN:
                touchInRing = inRing;
                touchInRect = inRect;
                touchInBar=inBar;
                pressed=inCenter;
            case MotionEvent.ACTION_MOVE:
                if (touchInRing&&inRing)
                {
                    // With y pointing down, atan2 grows clockwise, the same direction
                    // SweepGradient runs from the positive x axis, so the fraction samples the
                    // stop under the finger. Example: a touch straight below the center gives
                    // pi/2, a fraction of 0.25 and 0xff8000ff. Angles above the x axis come out
                    // negative and are shifted into 0..1.
                    double angle=Math.atan2(y, x);
                    float fraction=(float)((float)angle/(2 * Math.PI));
                    if(fraction<0f)
                        fraction+=1f;
                    centerPaint.setColor(gradientColor(hueColors, fraction));
                    this.currentColor=centerPaint.getColor();
                    if (changedListener != null)
                    {
                        // x and y are reported relative to the translated origin, not to the
                        // view's corner.
                        changedListener.onColorChanged(currentColor,Color.red(currentColor),Color.green(currentColor),Color.blue(currentColor),x,y);
                    }
                }
                else if(touchInRect&&inRect)
                {
                    centerPaint.setColor(barColor(rectColors, x));
                    this.currentColor=centerPaint.getColor();
                    if (changedListener != null)
                    {
                        changedListener.onColorChanged(currentColor,Color.red(currentColor),Color.green(currentColor),Color.blue(currentColor),x,y);
                    }
                }
                else if(touchInBar&&inBar)
                {
                    centerPaint.setColor(blackOrWhite(barColors, x));
                    this.currentColor=centerPaint.getColor();
                    if (changedListener != null)
                    {
                        changedListener.onColorChanged(currentColor,Color.red(currentColor),Color.green(currentColor),Color.blue(currentColor),x,y);
                    }
                }
                // Only a gesture that began in the center can be pressed or hovered. Inside the
                // center it is pressed, outside it switches to hovered, and a gesture that started
                // elsewhere sets neither.
                if((pressed&&inCenter)||(hovered&&inCenter))
                {
                    pressed=true;
                    hovered=false;
                }
                else if(pressed||hovered){
                    pressed=false;
                    hovered=true;
                }else{
                    pressed=false;
                    hovered=false;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // A click needs the gesture to start in the center and end inside it. It reports
                // the swatch color, which can differ from currentColor after setCenterColor.
                if (pressed&&inCenter&&clickListener != null)
                {
                    int color=centerPaint.getColor();
                    clickListener.onColorClick(color,Color.red(color),Color.green(color),Color.blue(color),x,y);
                }
                // Clearing touchInRing ends the ring gesture and freezes the strip's middle stop
                // at its last value until the next ring touch.
                if (touchInRing)
                {
                    touchInRing = false;
                }
                if (touchInRect)
                {
                    touchInRect = false;
                }
                if (pressed)
                {
                    pressed = false;
                }
                if (hovered)
                {
                    hovered = false;
                }
                invalidate();
                break;
        }

        // Every event is consumed while enabled, so the later events of a gesture keep coming to
        // this view.
        return true;
    }

    public void setChangedListener(OnColorChangedListener listener) {
        this.changedListener = listener;
    }

    /**
     * Sets both the value the getters return and the swatch color, without calling the change
     * listener.
     */
    public void setCurrentColor(int color)
    {
        this.currentColor=color;
        setCenterColor(color);
    }

    /**
     * Only sets the flag that onTouchEvent checks; it does not call View.setEnabled.
     */
    public void setEnabled(boolean enabled)
    {
        this.enabled=enabled;
    }

    public void setOnClick(OnColorClickListener clickListener)
    {
        this.clickListener=clickListener;
    }

    /**
     * Hides the strip and its outline from the next draw onward.
     */
    public void setRectVisible(boolean visible)
    {
        this.rectVisible=visible;
        invalidate();
    }

    /**
     * Called on each pick during a drag with the new color, its channels, and the touch point in
     * translated coordinates.
     */
    public interface OnColorChangedListener
    {
        void onColorChanged(int argb,int r,int g,int b,float x,float y);
    }

    public interface OnColorClickListener
    {
        void onColorClick(int argb,int r,int g,int b,float x,float y);
    }

}
