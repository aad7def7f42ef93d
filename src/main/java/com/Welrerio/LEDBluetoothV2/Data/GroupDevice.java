/*
 * Holds one stored device record: its own key, the key of the group it belongs to, two names, a
 * type code and an LED version number, each with a plain getter and setter. GroupDeviceTable fills
 * these fields from query rows and reads them back when saving.
 */
package com.Welrerio.LEDBluetoothV2.Data;

public class GroupDevice {
    String uniID;
    String deviceName;
    String localName;
    /**
     * Links the device to its group; GroupDeviceTable.findByGroup selects devices by matching this
     * value.
     */
    String groupUniID;
    int deviceType;
    int ledVersionNum;

    public String getLocalName() {
        return localName;
    }

    public void setLedVersionNum(int ledVersionNum) {
        this.ledVersionNum = ledVersionNum;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public int getLedVersionNum() {
        return ledVersionNum;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setGroupUniID(String groupUniID) {
        this.groupUniID = groupUniID;
    }

    public String getGroupUniID() {
        return groupUniID;
    }

    public void setUniID(String uniID) {
        this.uniID = uniID;
    }

    public String getUniID() {
        return uniID;
    }

    public int getDeviceType() {
        return deviceType;
    }
}
