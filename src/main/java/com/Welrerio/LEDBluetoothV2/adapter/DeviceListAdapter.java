/*
 * Feeds an expandable list with groups of lights, reading the GroupDetail list passed to the
 * constructor. Each group row carries power on, power off, open and menu buttons. Each child row
 * shows the light's name plus either an add button or open and menu buttons. Every button forwards
 * the tapped group or light to the single DeviceListAdapterListener. toggleGroup only flips a
 * group's expanded flag.
 */
package com.Welrerio.LEDBluetoothV2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Data.GroupDetail;
import com.easyinno.meshblelight.R;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseExpandableListAdapter {
    Context context;
    /**
     * The same list the caller passed in; counts and rows are read from it on every call.
     */
    ArrayList<GroupDetail> groups;
    LayoutInflater inflater;
    /**
     * Used by every button without a null check, so it must be set through setListener before any
     * row is tapped.
     */
    DeviceListAdapterListener listener;

    public DeviceListAdapter(Context context, ArrayList<GroupDetail> groups) {
        this.context = context;
        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.groups = groups;
    }

    public void setListener(DeviceListAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Changes only the GroupDetail flag; nothing here notifies the list or expands the row on
     * screen.
     */
    public void toggleGroup(int position) {
        GroupDetail group = this.groups.get(position);
        group.setExpanded(!group.isExpanded());
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.groups.get(groupPosition).getDevices().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.groups.get(groupPosition).getDevices().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds is false; child ids repeat across groups, e.g.
        // the first light of every group has id 0.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final GroupDetail group = this.groups.get(groupPosition);
        // the last group holds the lights of no group: it has no header
        if (!group.isVisible())
            return new View(this.context);

        // A fresh row is inflated on every call rather than reusing convertView, so each row's
        // listeners refer only to this group. A hidden group returned above still counts in
        // getGroupCount and keeps its children.
        convertView = this.inflater.inflate(R.layout.uc_cell_devicelist_group, null);
        TextView tvName = (TextView)convertView.findViewById(R.id.uc_cell_devicelist_group_tvName);
        tvName.setText(group.getName());

        convertView.findViewById(R.id.uc_cell_devicelist_group_btnOn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onGroupPower(group, true);
            }
        });
        convertView.findViewById(R.id.uc_cell_devicelist_group_btnOff).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onGroupPower(group, false);
            }
        });
        convertView.findViewById(R.id.uc_cell_devicelist_group_btnOpen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onGroupOpen(group);
            }
        });
        convertView.findViewById(R.id.uc_cell_devicelist_group_btnMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onGroupMenu(group);
            }
        });
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Captured as final so each button's listener reports this row's light.
        final LedDeviceInfo device = this.groups.get(groupPosition).getDevices().get(childPosition);
        // a light that was never added has no type yet
        boolean isAdded = device.getType() != 0;

        convertView = this.inflater.inflate(R.layout.uc_cell_devicelist_device, null);
        TextView tvName = (TextView)convertView.findViewById(R.id.uc_cell_devicelist_device_tvName);
        tvName.setText(device.getName());

        View btnAdd = convertView.findViewById(R.id.uc_cell_devicelist_device_btnAdd);
        View btnOpen = convertView.findViewById(R.id.uc_cell_devicelist_device_btnOpen);
        View btnMenu = convertView.findViewById(R.id.uc_cell_devicelist_device_btnMenu);
        // Exactly one set of actions shows: type 0 gives only the add button, and any other type
        // gives open and menu.
        btnAdd.setVisibility(isAdded ? View.GONE : View.VISIBLE);
        btnOpen.setVisibility(isAdded ? View.VISIBLE : View.GONE);
        btnMenu.setVisibility(isAdded ? View.VISIBLE : View.GONE);

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add button reports through onCheckClock, not through a separate add
                // callback.
                listener.onCheckClock(device);
            }
        });
        btnOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDeviceOpen(device);
            }
        });
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDeviceMenu(device);
            }
        });
        // Only added lights react to a tap on the name; for other lights the name has no click
        // listener.
        if (isAdded) {
            tvName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDeviceClick(device);
                }
            });
        }
        return convertView;
    }

    /**
     * Every row action lands here; the adapter does nothing beyond forwarding the group or light.
     */
    public interface DeviceListAdapterListener {
        void onDeviceClick(LedDeviceInfo device);

        void onGroupMenu(GroupDetail group);

        void onGroupPower(GroupDetail group, boolean isOn);

        void onDeviceMenu(LedDeviceInfo device);

        void onGroupOpen(GroupDetail group);

        void onDeviceOpen(LedDeviceInfo device);

        void onCheckClock(LedDeviceInfo device);
    }
}
