/*
 * Holds one group's display data: its id, name, image name, device type, and visible and expanded
 * flags, together with its devices. A new instance starts visible and expanded with an empty
 * device list. getDevices hands out that same list, so callers fill the group by adding to it
 * directly.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;

import java.util.ArrayList;

public class GroupDetail {
    String uniId;
    String name;
    boolean visible;
    String imageName;
    ArrayList<LedDeviceInfo> devices = new ArrayList<>();
    boolean expanded;
    int deviceType;

    public GroupDetail() {
        visible = true;
        expanded = true;
    }

    public String getUniId() {
        return uniId;
    }

    public void setDeviceType(int deviceType){
        this.deviceType = deviceType;
    }

    public void setUniId(String uniId) {
        this.uniId = uniId;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isVisible() {
        return visible;
    }

    public ArrayList<LedDeviceInfo> getDevices() {
        return devices;
    }

    /**
     * Builds a new list on each call, in the same order as devices, so editing the result never
     * changes the group.
     */
    public ArrayList<String> getDeviceMacs() {
        ArrayList<String> names = new ArrayList<>();
        try {
            for (int i = 0; i < devices.size(); i++) {
                names.add(devices.get(i).getMac());
            }
        } catch (Exception ex) {
            // stop at the first failing device and keep what was collected
        }
        return names;
    }
}
