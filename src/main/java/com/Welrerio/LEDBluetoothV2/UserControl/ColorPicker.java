/*
 * A full-screen popup that shows a GridColor ring set to the given starting colour. Each change
 * from the ring is forwarded as red, green and blue to onColorChanged. OK reads the ring's final
 * colour int, splits it, passes it to onColorSelected and closes the popup. A subclass must
 * implement both callbacks; neither one receives alpha.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.Welrerio.LEDBluetoothV2.View.GridColor;
import com.easyinno.meshblelight.R;

/**
 * Popup with the colour ring: the colour is reported while it is dragged and once more when OK is tapped.
 */
public abstract class ColorPicker extends PopupWindow {

    /**
     * Called once per OK tap, before the popup is dismissed.
     */
    public abstract void onColorSelected(int red, int green, int blue);

    /**
     * Called for each change the grid reports while the user drags.
     */
    public abstract void onColorChanged(int red, int green, int blue);

    public ColorPicker(Context context, int color) {
        // Fills the screen in both directions; the final true makes the popup focusable.
        super(LayoutInflater.from(context).inflate(R.layout.uc_pop_color_picker, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // A black backdrop with alpha C8 (200 of 255) dims the screen behind the ring.
        setBackgroundDrawable(new ColorDrawable(Color.parseColor("#C8000000")));
        final GridColor gridColor = (GridColor) getContentView().findViewById(R.id.uc_pop_color_picker_gridColor);
        gridColor.setCurrentColor(color);
        gridColor.setChangedListener(new GridColor.OnColorChangedListener() {
            @Override
            public void onColorChanged(int argb, int r, int g, int b, float x, float y) {
                ColorPicker.this.onColorChanged(r, g, b);
            }
        });
        getContentView().findViewById(R.id.uc_pop_color_picker_btnOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the colour at tap time and splits it into its 8-bit red, green and blue
                // parts.
                int c = gridColor.getColorInt();
                onColorSelected(Color.red(c), Color.green(c), Color.blue(c));
                // Dismisses only after the callback returns.
                dismiss();
            }
        });
    }
}
