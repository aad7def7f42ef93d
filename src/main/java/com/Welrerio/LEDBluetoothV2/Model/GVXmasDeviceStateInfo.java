/*
 * Serializable state that adds an effect mode and a speed level to the base device fields.
 */
package com.Welrerio.LEDBluetoothV2.Model;

import java.io.Serializable;

public class GVXmasDeviceStateInfo extends DeviceStateInfoBase implements Serializable  {

    int mode = 0x25;
    /**
     * The speed level starts at 255, the top of the unsigned byte range.
     */
    int speedLevel = 255;

    public int getMode()
    {
        return mode;
    }

    public void setMode(int value)
    {
        this.mode = value;
    }

    public int getSpeedLevel()
    {
        return speedLevel;
    }

    public void setSpeedLevel(int value)
    {
        this.speedLevel = value;
    }
}
