/*
 * Shrinks the text size so the whole string fits the view's width minus its horizontal padding.
 * onMeasure, onSizeChanged and onTextChanged all lead into resizeText. It measures the text with a
 * private Paint copied from the view's own paint. If the text overflows at maxTextSize,
 * findTextSize bisects between zero and that maximum, and the result is floored at minTextSize.
 * The limits and precision are read only during a resize, so setter changes apply at the next
 * measure, width change or text change.
 */
package smb.android.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class AutofitTextView extends TextView {

    /**
     * Scratch paint used only for measuring; findTextSize changes its size freely without touching
     * the paint the view draws with.
     */
    private Paint paint;

    // Maximum text size for this text view
    private float maxTextSize;

    // Minimum text size for this text view
    private float minTextSize;

    // Size range below which the search for a fitting text size stops
    private float precision;

    public AutofitTextView(Context context) {
        super(context);
        init();
    }

    public AutofitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    // Binary search for a text size whose width matches the target width
    private float findTextSize(Resources resources, String text, final float targetWidth, float low, float high){
        float size = (low + high) / 2;
        paint.setTextSize (TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_PX, size, resources.getDisplayMetrics()));
        float textWidth = paint.measureText (text);
        // Once the range is narrower than precision, low is returned because it is the largest
        // size already known to fit; e.g. with high 40 and precision 0.5 the range halves seven
        // times (40/2^7 ≈ 0.31) before this check stops the recursion.
        if (high - low < precision) {
            return low;
        }
        else if (textWidth > targetWidth) {
            return findTextSize (resources, text, targetWidth, low, size);
        }
        else if (textWidth < targetWidth) {
            return findTextSize (resources, text, targetWidth, size, high);
        }
        else {
            return size;
        }
    }

    private void init() {
        minTextSize = 15;
        // The starting text size, in pixels, becomes the upper bound; minTextSize and precision
        // are compared against pixel sizes too.
        maxTextSize = this.getTextSize();
        precision = 0.5f;
        paint = new Paint();
    }

    private void resizeText(String text, int width) {
        // Before layout getWidth() is 0, so a text change at that point is skipped rather than
        // fitted into no space.
        if (width <= 0) {
            return;
        }

        Context context = this.getContext();
        Resources resources = Resources.getSystem();
        int availableWidth = width - this.getPaddingLeft() - this.getPaddingRight();

        float size = maxTextSize;
        float high = maxTextSize;

        if (context != null) {
            resources = context.getResources();
        }

        // Copying the view's paint first makes the measurement use the same typeface and style as
        // the drawn text.
        paint.set(this.getPaint());
        paint.setTextSize(size);
        // Text that already fits at maxTextSize keeps that size; the search only ever shrinks.
        if(paint.measureText(text) > availableWidth){
            size = findTextSize(resources, text, availableWidth, 0, high);
            // Set minimum text size to avoid from making text size too small
            if (size < minTextSize) {
                size = minTextSize;
            }
        }

        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public float getMaxTextSize() {
        return maxTextSize;
    }

    public float getMinTextSize() {
        return minTextSize;
    }

    public float getPrecision() {
        return precision;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        resizeText(this.getText().toString(), width);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            resizeText(this.getText().toString(), w);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        resizeText(text.toString(), this.getWidth());
    }

    // Set the upper text size limit
    public void setMaxTextSize(int maxTextSize) {
        this.maxTextSize = maxTextSize;
    }

    // Set the lower text size limit
    public void setMinTextSize(int minTextSize) {
        this.minTextSize = minTextSize;
    }

    // Set the precision
    public void setPrecision (float precision) {
        this.precision = precision;
    }
}
