/*
 * Holds a saved custom mode: its id, name, run mode type, speed, record date and a public list of
 * ColorItem entries. CustomModeTable saves and loads every field except items, so a mode loaded
 * from the database has null items until setItems is called.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import java.util.ArrayList;
import java.util.Date;

public class CustomMode {
    String uniID;
    String itemName;
    int runModeType;
    int speed;
    /**
     * Defaults to the moment the object is created, and is replaced when the mode is loaded from
     * the table.
     */
    Date recDate = new Date();

    public String getUniID() {
        return uniID;
    }

    public void setRunModeType(int runModeType) {
        this.runModeType = runModeType;
    }

    public void setRecDate(Date recDate) {
        this.recDate = recDate;
    }

    public void setUniID(String uniID) {
        this.uniID = uniID;
    }

    public void setItems(ArrayList<ColorItem> items) {
        this.items = items;
    }
    public ArrayList<ColorItem> items;

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    /**
     * Searches linearly and returns the first item whose getIndex equals id, or null if none
     * matches. items must be non-null, or the loop throws NullPointerException.
     */
    public ColorItem getItemById(int id)
    {
        for (ColorItem item : this.getItems())
        {
            if(item.getIndex() == id)
            {
                return item;
            }
        }
        return null;
    }

    public Date getRecDate() {
        return recDate;
    }

    public int getRunModeType() {
        return runModeType;
    }

    public int getSpeed() {
        return speed;
    }

    public ArrayList<ColorItem> getItems() {
        return items;
    }
}
