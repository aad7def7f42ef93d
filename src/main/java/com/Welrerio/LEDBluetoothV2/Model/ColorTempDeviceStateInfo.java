/*
 * Serializable cold and warm white state with a mode and a speed, built on the shared power, type
 * and version fields.
 */
package com.Welrerio.LEDBluetoothV2.Model;

import java.io.Serializable;

public class ColorTempDeviceStateInfo extends DeviceStateInfoBase implements Serializable
{
    int coldWhite;
    int warmWhite;
    /**
     * Mode and speed are package-private, so code in this package reads them directly.
     */
    int colorTempMode;
    int speed;

    public int getWarmWhite() {
        return warmWhite;
    }

    public void setColorTempMode(int value) {
        this.colorTempMode = value;
    }

    public int getColdWhite() {
        return coldWhite;
    }

    public void setSpeed(int value) {
        this.speed = value;
    }

    public void setColdWhite(int value) {
        coldWhite = value;
    }

    public void setWarmWhite(int value) {
        warmWhite = value;
    }
}
