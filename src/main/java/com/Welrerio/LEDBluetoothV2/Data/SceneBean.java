/*
 * A saved scene: its id, name, default colour int and creation time. SceneDao stores the time as
 * epoch milliseconds in its table.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import java.util.Date;

public class SceneBean {
    String uniId;
    String name;
    int color;
    /**
     * Must be set before SceneDao saves the scene, because toContentValues calls getTime() on it.
     */
    Date createTime;

    public String getUniId() {
        return uniId;
    }

    public void setUniId(String uniId) {
        this.uniId = uniId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
