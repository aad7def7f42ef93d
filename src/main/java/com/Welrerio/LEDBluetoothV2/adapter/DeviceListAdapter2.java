/*
 * Lists music tracks with a check box each and keeps the selection in the MusicItem objects
 * themselves, so getSelectedTracks can read it back whatever rows are on screen.
 */
package com.Welrerio.LEDBluetoothV2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Data.MusicItem;
import com.easyinno.meshblelight.R;

import java.util.ArrayList;

/**
 * The rows of the music picker: a track's name and its check box.
 */
public class DeviceListAdapter2 extends BaseAdapter {
    Context context;
    ArrayList<MusicItem> items;
    LayoutInflater inflater;

    public DeviceListAdapter2(Context context, ArrayList<MusicItem> items) {
        this.context = context;
        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    /**
     * Keeps list order and returns an empty list when nothing is ticked; it holds the same item
     * objects, not copies.
     */
    public ArrayList<MusicItem> getSelectedTracks() {
        ArrayList<MusicItem> selected = new ArrayList<>();
        for (MusicItem item : this.items) {
            if (item.isSelected()) {
                selected.add(item);
            }
        }
        return selected;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row, so a box's state always comes from its item, never from a
        // reused view.
        convertView = this.inflater.inflate(R.layout.uc_cell_musicitem, null);
        TextView tvName = (TextView)convertView.findViewById(R.id.uc_cell_musicitem_tvName);
        final CheckBox chkSelect = (CheckBox)convertView.findViewById(R.id.uc_cell_musicitem_chkSelect);
        final MusicItem item = this.items.get(position);
        tvName.setText(item.getName());
        chkSelect.setChecked(item.isSelected());
        chkSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click has already toggled the box, so its new state is written to the item;
                // e.g. ticking an unticked track stores true.
                item.setSelected(chkSelect.isChecked());
            }
        });
        return convertView;
    }
}
