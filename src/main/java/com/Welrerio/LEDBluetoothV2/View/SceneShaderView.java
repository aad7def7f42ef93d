/*
 * Shows a bitmap cut to a circle. The bitmap becomes a shader scaled to fill the view, and a
 * circle of half the shorter side is painted with it.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * The round magnifier shown over the spot a lamp is dragged to.
 */
public class SceneShaderView extends View {
    Bitmap bitmap;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SceneShaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a bitmap is set and the view has a width, since a zero width
        // would give a zero scale.
        if (bitmap == null || getWidth() == 0) {
            return;
        }
        // CLAMP repeats the edge pixels for any point outside the bitmap.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // The scale is set per axis: a 100x100 bitmap in a 200x200 view gets a scale of 2, so the
        // whole bitmap spans the view, and in a non-square view the two axes stretch differently.
        matrix.setScale((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
    }
}
