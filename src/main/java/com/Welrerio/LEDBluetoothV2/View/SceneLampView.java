/*
 * Draws a filled circle as large as the shorter side, centred, in the paint colour, then the
 * view's own centred black text on top. The view also carries the list of lamp beans it stands
 * for, set and read by its callers.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Data.SceneLampBean;

import java.util.List;

/**
 * A lamp on the scene's picture: a dot in the lamp's colour, "G" when it holds a group of lamps.
 */
public class SceneLampView extends TextView {
    List<SceneLampBean> sceneLampBeans;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SceneLampView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        // The dot is white until setColor is called.
        paint.setColor(Color.WHITE);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public List<SceneLampBean> getSceneLampBeans() {
        return sceneLampBeans;
    }

    public void setSceneLampBeans(List<SceneLampBean> sceneLampBeans) {
        this.sceneLampBeans = sceneLampBeans;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
        // The text is drawn after the circle so it lands on top; in the other order the dot would
        // cover the label.
        super.onDraw(canvas);
    }
}
