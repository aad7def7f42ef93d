package com.Welrerio.LEDBluetoothV2.Data;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;

import java.util.ArrayList;

public class GroupDetail {
    String uniId;
    String name;
    boolean visible;
    String description;
    ArrayList<LedDeviceInfo> devices = new ArrayList<>();
    boolean enabled;
    int deviceType;

    public GroupDetail() {
        visible = true;
        enabled = true;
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

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public ArrayList<LedDeviceInfo> getDevices() {
        return devices;
    }

    public ArrayList<String> getDeviceNames() {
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
