/*
 * Shows a label and a checkbox per NamedValue, the checkbox mirroring the item's flag. toggleItem
 * flips one flag and redraws the rows, and getSelectedItems gathers the flagged items in list
 * order. The flags live on the NamedValue objects of the caller's list, so a selection stays with
 * that list after the adapter is gone.
 */
package com.Welrerio.LEDBluetoothV2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Model.NamedValue;
import com.easyinno.meshblelight.R;

import java.util.ArrayList;

// rows that can each be ticked; the tick is the item's flag
public class ValueItemMultiAdapter extends BaseAdapter {
    Context context;
    ArrayList<NamedValue> items;

    public ValueItemMultiAdapter(Context context, ArrayList<NamedValue> items) {
        this.context = context;
        this.items = items;
    }

    public void toggleItem(int position) {
        NamedValue item = items.get(position);
        item.setFlag(!item.getFlag());
        // The refresh makes the checkbox show the flipped flag.
        notifyDataSetChanged();
    }

    public ArrayList<NamedValue> getSelectedItems() {
        // A new list is built on each call: it holds the same item objects and is empty when
        // nothing is ticked.
        ArrayList<NamedValue> selected = new ArrayList<NamedValue>();
        for (NamedValue item : items) {
            if (item.getFlag())
                selected.add(item);
        }
        return selected;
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
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.uc_cell_valueitem_multi, parent, false);
        // The label and tick are set on every bind, so a reused row never keeps another item's
        // check state.
        NamedValue item = items.get(position);
        ((TextView) convertView.findViewById(R.id.uc_cell_valueitem_multi_tvLabel)).setText(item.label);
        ((CheckBox) convertView.findViewById(R.id.uc_cell_valueitem_multi_chkSelected)).setChecked(item.getFlag());
        return convertView;
    }
}
