package com.Welrerio.LEDBluetoothV2.Model;

import java.io.Serializable;

public class GVXmasDeviceStateInfo extends DeviceStateInfoBase implements Serializable  {

    int speed = 0x25;
    int brightness = 255;

    public int getSpeed()
    {
        return speed;
    }

    public void setSpeed(int sp)
    {
        this.speed = sp;
    }

    public int getBrightness()
    {
        return brightness;
    }

    public void setBrightness(int value)
    {
        this.brightness = value;
    }
}
