package com.Welrerio.LEDBluetoothV2.Model;

import java.io.Serializable;

public class ColorTempDeviceStateInfo extends DeviceStateInfoBase implements Serializable
{
    int coldWhite;
    int warmWhite;
    int temperature;
    int brightness;

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int value) {
        this.temperature = value;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int value) {
        this.brightness = value;
    }

    public void setColdWhite(int value) {
        coldWhite = value;
    }

    public void setWarmWhite(int value) {
        warmWhite = value;
    }
}
