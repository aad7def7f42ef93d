package com.Welrerio.LEDBluetoothV2.Model;

import java.io.Serializable;

public class RGBDeviceStateInfo extends DeviceStateInfoBase implements Serializable
{
    int pattern = 0x1f;
    int color = 0xffffffff;
    int accentColor = 0xffffffff;

    public void setPattern(int value)
    {
        pattern = value;
    }

    public int getColor() { return color; }

    public void setColor(int value)
    {
        color = value;
    }

    public void setAccentColor(int clr) {this.accentColor = clr; }

}
