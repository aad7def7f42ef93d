/*
 * Keeps each SceneLampBean as a row of SceneDeviceDetailsInfo, keyed by uniID and tied to a scene
 * and a device by sceneUniId and deviceUniId. findLamp reads one scene/device pair, and
 * deleteLampsForScene removes every row of a scene. The field-to-column mapping in toContentValues
 * must match what findLamp reads back.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Welrerio.LEDBluetoothV2.db.BaseDao;

public class SceneLampDao extends BaseDao<SceneLampBean> {
    public SceneLampDao(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return "SceneDeviceDetailsInfo";
    }

    @Override
    protected String getIdColumn() {
        return "uniID";
    }

    @Override
    protected String getId(SceneLampBean lamp) {
        return lamp.getUniId();
    }

    @Override
    protected ContentValues toContentValues(SceneLampBean lamp) {
        ContentValues v = new ContentValues();
        v.put("sceneUniId", lamp.getSceneUniId());
        v.put("deviceUniId", lamp.getDeviceUniId());
        v.put("color", lamp.getColor());
        v.put("warmBrightness", lamp.getBrightness());
        v.put("coolBrightness", lamp.getWhite());
        v.put("colorType", lamp.getMode());
        v.put("pointX", lamp.getX());
        v.put("pointY", lamp.getY());
        // The flag is written as 1 or 0, and findLamp reads it back with getBoolean.
        v.put("isEnable", lamp.isEnabled() ? 1 : 0);
        return v;
    }

    /**
     * Returns null when no row matches. If several rows share the pair, only the first one the
     * cursor returns is used, because moveToNext is called once.
     */
    public SceneLampBean findLamp(String sceneUniId, String deviceUniId) {
        SceneLampBean lamp = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + getTableName() + " WHERE sceneUniId=? AND deviceUniId=?",
                new String[]{sceneUniId, deviceUniId});
        if (cursor.moveToNext()) {
            lamp = new SceneLampBean();
            lamp.setUniId(getString("uniID", cursor));
            lamp.setSceneUniId(getString("sceneUniId", cursor));
            lamp.setDeviceUniId(getString("deviceUniId", cursor));
            lamp.setColor(getInt("color", cursor));
            lamp.setBrightness(getInt("warmBrightness", cursor));
            lamp.setWhite(getInt("coolBrightness", cursor));
            lamp.setMode(getInt("colorType", cursor));
            // The float was written into a numeric column; it is read as a double and cast back.
            lamp.setX((float) getDouble("pointX", cursor));
            lamp.setY((float) getDouble("pointY", cursor));
            lamp.setEnabled(getBoolean("isEnable", cursor));
        }
        cursor.close();
        db.close();
        return lamp;
    }

    public void deleteLampsForScene(String sceneUniId) {
        deleteByColumn("sceneUniId", sceneUniId);
    }
}
