/*
 * Settings of one device inside one scene. It holds the ids linking the scene and the device, an
 * enabled flag, a position, the colour mode, and the colour and level values that apply to it.
 */
package com.Welrerio.LEDBluetoothV2.Data;

public class SceneLampBean {
    String uniId;
    String sceneUniId;
    String deviceUniId;
    boolean enabled;
    /**
     * x and y are stored as pointX and pointY, read back as doubles and narrowed to float.
     */
    float x;
    float y;
    int mode; // 1 colour, 2 white (brightness)
    int color;
    /**
     * Stored in the warmBrightness column.
     */
    int brightness;
    /**
     * Stored in the coolBrightness column.
     */
    int white;

    public String getUniId() {
        return uniId;
    }

    public void setUniId(String uniId) {
        this.uniId = uniId;
    }

    public String getSceneUniId() {
        return sceneUniId;
    }

    public void setSceneUniId(String sceneUniId) {
        this.sceneUniId = sceneUniId;
    }

    public String getDeviceUniId() {
        return deviceUniId;
    }

    public void setDeviceUniId(String deviceUniId) {
        this.deviceUniId = deviceUniId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getWhite() {
        return white;
    }

    public void setWhite(int white) {
        this.white = white;
    }
}
