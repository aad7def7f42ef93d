/*
 * Lists FM stations from NamedValue entries. Each row shows the value divided by 1000 as the
 * frequency and the label as the name, empty when null. A playing icon appears on the row whose
 * value equals the current frequency.
 */
package com.Welrerio.LEDBluetoothV2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Model.NamedValue;
import com.easyinno.meshblelight.R;

import java.util.List;

// the FM stations: frequency in MHz, the saved name, the station playing marked
public class StationAdapter extends BaseAdapter {
    Context context;
    List<NamedValue> stations;
    /**
     * This is 0 until set. Rows pick up a new value only the next time getView runs, such as after
     * notifyDataSetChanged.
     */
    int currentFrequency;

    public StationAdapter(Context context, List<NamedValue> stations) {
        this.context = context;
        this.stations = stations;
    }

    public void setCurrentFrequency(int frequency) {
        this.currentFrequency = frequency;
    }

    @Override
    public int getCount() {
        return stations.size();
    }

    @Override
    public Object getItem(int position) {
        return stations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.uc_cell_fm_station, parent, false);
        // A value of 101700 shows as 101700 / 1000f = "101.7".
        NamedValue station = stations.get(position);
        ((TextView) convertView.findViewById(R.id.uc_cell_fm_station_tvFrequency)).setText(String.valueOf(station.value / 1000.0F));
        ((TextView) convertView.findViewById(R.id.uc_cell_fm_station_tvName)).setText(station.label == null ? "" : station.label);
        // INVISIBLE keeps the icon's space so all rows line up, and setting it on every bind
        // resets reused rows.
        convertView.findViewById(R.id.uc_cell_fm_station_imgPlaying).setVisibility(station.value == currentFrequency ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
