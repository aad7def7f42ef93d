/*
 * Supplies one centred TextView per NamedValue, showing its label at the current text size, as the
 * rows of a WheelView; item ids are positions.
 */
package com.Welrerio.LEDBluetoothV2.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Model.NamedValue;

import java.util.ArrayList;

/**
 * The effects' names as the rows of a WheelView.
 */
public class EffectWheelAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<NamedValue> items;
    private int textSize = 14;

    public EffectWheelAdapter(Context context, ArrayList<NamedValue> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * The new size applies only to rows built after this call, so a wheel shows it once it
     * rebuilds its rows.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A TextView passed in is reused, otherwise a new one is made; WheelView always passes
        // null, so each of its rows is new.
        TextView text = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        text.setText(items.get(position).label);
        text.setTextSize(textSize);
        text.setGravity(Gravity.CENTER);
        return text;
    }
}
