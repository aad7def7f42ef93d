package com.Welrerio.LEDBluetoothV2.Model;

import java.io.Serializable;

public class DeviceStateInfoBase implements Serializable {

    boolean powerOn = false;
    boolean autoMode = false;
    int channel = 1;

    public void setPowerOn(boolean on)
    {
        powerOn = on;
    }

    public void setAutoMode(boolean flag)
    {
        autoMode = flag;
    }

    int mode = 0;
    int effect = 0;

    public boolean getPowerOn()
    {
        return powerOn;
    }

    public int getMode()
    {
        return mode;
    }

    public int getEffect(){ return effect; }

    public void setMode(int value) {
        mode = value;
    }

    public void setEffect(int value) {
        effect = value;
    }
}
