/*
 * Serializable colour device state with a speed, a packed colour and a mode index.
 */
package com.Welrerio.LEDBluetoothV2.Model;

import java.io.Serializable;

public class RGBDeviceStateInfo extends DeviceStateInfoBase implements Serializable
{
    int speed = 0x1f;
    /**
     * As a Java int, 0xffffffff is -1, so the colour and the mode index both start at -1.
     */
    int color = 0xffffffff;
    int modeIndex = 0xffffffff;

    public void setSpeed(int value)
    {
        speed = value;
    }

    public int getColor() { return color; }

    public void setColor(int value)
    {
        color = value;
    }

    public void setModeIndex(int value) {this.modeIndex = value; }

}
