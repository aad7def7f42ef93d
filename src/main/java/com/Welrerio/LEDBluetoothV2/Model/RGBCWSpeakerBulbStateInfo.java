/*
 * Serializable state for a speaker bulb. It adds volume, mute, an equalizer mode, sensitivity and
 * its own brightness to the colour and warm white state it inherits.
 */
package com.Welrerio.LEDBluetoothV2.Model;

import java.io.Serializable;

public class RGBCWSpeakerBulbStateInfo extends RGBWDeviceStateInfo implements Serializable
{
    /**
     * Unlike the inherited package-private fields, these are private, so only this class's
     * accessors reach them.
     */
    private int volume = 0;
    private boolean muted = false;
    private int eqMode = 1;
    private int sensitivity = 30;
    private int brightness = 0;

    public int getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(int value) {
        this.sensitivity = value;
    }

    public void setBrightness(int value)
    {
        this.brightness = value;
    }

    public void setVolume(int v)
    {
        this.volume = v;
    }

    public boolean getMuted()
    {
        return this.muted;
    }

    public void setEqMode(int mode)
    {
        this.eqMode = mode;
    }

    public void setMuted(boolean b)
    {
        this.muted = b;
    }

    public int getEqMode() {
        return this.eqMode;
    }
}
