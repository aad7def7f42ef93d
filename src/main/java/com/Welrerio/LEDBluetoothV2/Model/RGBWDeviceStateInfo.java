package com.Welrerio.LEDBluetoothV2.Model;

import java.io.Serializable;

public class RGBWDeviceStateInfo extends RGBDeviceStateInfo implements Serializable
{
    int white = 0;

    public int getWhite()
    {
        return white;
    }

    public void setWhite(int value)
    {
        white = value;
    }
}
