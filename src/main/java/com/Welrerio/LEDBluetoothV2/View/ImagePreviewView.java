/*
 * Draws a viewfinder overlay: a translucent grey mask over everything outside a centered frame
 * (500 by 500 px until setFrameSize changes it), a faint red outline around the frame, and a small
 * white cross at the view's center.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ImagePreviewView extends View {
    int frameWidth = 500, frameHeight = 500;
    Paint maskPaint, borderPaint, crossPaint;

    public ImagePreviewView(Context context) {
        this(context, null);
    }

    public ImagePreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint = new Paint();
        maskPaint.setColor(Color.argb(150, 128, 128, 128));

        borderPaint = new Paint();
        borderPaint.setColor(Color.argb(80, 255, 0, 0));
        borderPaint.setStrokeWidth(2);

        crossPaint = new Paint();
        crossPaint.setColor(Color.argb(200, 255, 255, 255));
        crossPaint.setStrokeWidth(4);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int viewwidth = getWidth();
        int viewheight = getHeight();

        // For a 1080 by 1920 view with the default frame, this gives x1=290, y1=710, x2=790,
        // y2=1210.
        int x1 = (viewwidth - frameWidth) / 2;
        int y1 = (viewheight - frameHeight) / 2;
        int x2 = (viewwidth + frameWidth) / 2;
        int y2 = (viewheight + frameHeight) / 2;
        // 左上右下四个点的坐标

        canvas.drawRect(0, 0, getWidth(), y1, maskPaint);
        // Together with the full-width top strip above and the full-width bottom strip below, the
        // left and right strips fill only the band between y1 and y2, so no area is masked twice.
        canvas.drawRect(0, y1, x1, y2, maskPaint);
        canvas.drawRect(x2, y1, getWidth(), y2, maskPaint);
        canvas.drawRect(0, y2, getWidth(), getHeight(), maskPaint);

        canvas.drawLine(x1, y1, x2, y1, borderPaint); // 上边
        canvas.drawLine(x1,y1,x1,y2,borderPaint); // 左边
        canvas.drawLine(x1, y2, x2, y2, borderPaint); // 下边
        canvas.drawLine(x2, y1, x2, y2, borderPaint); // 右边

        // 绘制十字格
        canvas.drawLine(getWidth() / 2, getHeight() / 2 + 15, getWidth() / 2, getHeight() / 2 - 15, crossPaint);
        // Each cross line is 30 px long, 15 px on each side of the view's center, whatever the
        // frame size.
        canvas.drawLine(getWidth() / 2 - 15, getHeight() / 2, getWidth() / 2 + 15, getHeight() / 2, crossPaint);
    }

    /**
     * Takes pixel sizes; the frame stays centered, and the view redraws at once.
     */
    public void setFrameSize(int frameWidth, int frameHeight) {
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        invalidate();
    }
}
