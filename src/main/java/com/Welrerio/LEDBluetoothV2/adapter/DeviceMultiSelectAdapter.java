/*
 * Lists LED devices as rows, each with a name label and a checkbox, for picking several devices at
 * once. The caller supplies the device list, the MACs to pre-check and a callback. The adapter
 * stores the lists by reference and only reads the MAC list. Each tap reports the row and its new
 * state through the callback.
 */
package com.Welrerio.LEDBluetoothV2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.easyinno.meshblelight.R;

import java.util.ArrayList;

public class DeviceMultiSelectAdapter extends BaseAdapter {
    Context context;
    ArrayList<LedDeviceInfo> devices;
    LayoutInflater inflater;
    OnItemCheckedListener listener;
    /**
     * Reread on every row draw, so changes the caller makes show on the next redraw.
     */
    ArrayList<String> selected;

    public DeviceMultiSelectAdapter(Context context, ArrayList<LedDeviceInfo> list, ArrayList<String> selectedMacs, OnItemCheckedListener listener) {
        this.listener = listener;
        this.context = context;
        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.devices = list;
        this.selected = selectedMacs;
    }

    @Override
    public int getCount() {
        return this.devices.size();
    }

    @Override
    public Object getItem(int position) {
        return this.devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids shift if the device list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated each call and convertView is ignored, so no checked state
        // carries over from a recycled row.
        convertView = this.inflater.inflate(R.layout.uc_cell_valueitem_multi, null);
        TextView tvName = (TextView)convertView.findViewById(R.id.uc_cell_valueitem_multi_tvLabel);
        final CheckBox chkSelect = (CheckBox)convertView.findViewById(R.id.uc_cell_valueitem_multi_chkSelected);
        tvName.setText(this.devices.get(position).getName());
        // For example, selected [A, C] checks the rows whose MAC is A or C; duplicates just check
        // twice.
        for (String mac : this.selected) {
            if (this.devices.get(position).getMac().equals(mac)) {
                chkSelect.setChecked(true);
            }
        }

        // Fires on taps, not on the setChecked above, passing the position and the state after the
        // tap.
        chkSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemChecked(position, chkSelect.isChecked());
            }
        });

        chkSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });


        return convertView;
    }

    /**
     * The index points into the device list.
     */
    public interface OnItemCheckedListener {
        void onItemChecked(int index, boolean isChecked);
    }
}
