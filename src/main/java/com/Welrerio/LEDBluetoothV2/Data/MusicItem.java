/*
 * Title and file path of one audio file, plus a selected flag. The flag starts false and is the
 * only field that can change after construction.
 */
package com.Welrerio.LEDBluetoothV2.Data;

public class MusicItem {
    String name;
    String path;
    boolean selected;

    public MusicItem(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
