/*
 * Serializable state shared by the device models: power, a running flag, a channel, a device type
 * and a version. Subclasses in this package add their own device fields on top of these.
 */
package com.Welrerio.LEDBluetoothV2.Model;

import java.io.Serializable;

/**
 * The fields are neither static nor transient, so serializing an instance writes all of them along
 * with any subclass fields.
 */
public class DeviceStateInfoBase implements Serializable {

    boolean powerOn = false;
    boolean running = false;
    /**
     * The channel starts at 1 rather than 0.
     */
    int channel = 1;

    public void setPowerOn(boolean on)
    {
        powerOn = on;
    }

    public void setRunning(boolean flag)
    {
        running = flag;
    }

    int deviceType = 0;
    int version = 0;

    public boolean getPowerOn()
    {
        return powerOn;
    }

    public int getDeviceType()
    {
        return deviceType;
    }

    public int getVersion(){ return version; }

    public void setDeviceType(int value) {
        deviceType = value;
    }

    public void setVersion(int value) {
        version = value;
    }
}
