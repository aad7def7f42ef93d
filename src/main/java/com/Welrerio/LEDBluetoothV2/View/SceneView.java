package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * The scene's picture drawn square at the bottom; the strip above it is the white (brightness) region.
 */
public class SceneView extends View {
    Bitmap image;

    public SceneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(Bitmap image) {
        this.image = image;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int size = getWidth();
        canvas.drawColor(Color.WHITE);
        if (image != null) {
            canvas.drawBitmap(image, null, new Rect(0, getHeight() - size, size, getHeight()), null);
        }
    }
}
