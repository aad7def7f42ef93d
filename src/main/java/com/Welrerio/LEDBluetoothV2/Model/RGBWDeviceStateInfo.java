/*
 * Adds a warm white level, starting at 0, to the colour state it extends.
 */
package com.Welrerio.LEDBluetoothV2.Model;

import java.io.Serializable;

public class RGBWDeviceStateInfo extends RGBDeviceStateInfo implements Serializable
{
    int warmWhite = 0;

    public int getWarmWhite()
    {
        return warmWhite;
    }

    public void setWarmWhite(int value)
    {
        warmWhite = value;
    }
}
