/*
 * One colour of a custom mode: an ARGB int, the owning mode's uniID in groupUniID, and its 1-based
 * slot index, which is stored as itemNo by ColorListStore.
 */
package com.Welrerio.LEDBluetoothV2.Data;

public class ColorItem {
    String uniID;
    int color;
    String groupUniID;
    int index;

    public String getUniID() {
        return uniID;
    }

    public void setUniID(String uniID) {
        this.uniID = uniID;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getGroupUniID() {
        return groupUniID;
    }

    public void setGroupUniID(String groupUniID) {
        this.groupUniID = groupUniID;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
