/*
 * Maps GroupDevice objects to rows of the GroupDevice SQLite table for the inherited BaseDao,
 * using uniID as the key column. It adds two lookups, by group key and by device key, that each
 * run a parameterised query, rebuild objects column by column, then close the cursor and database.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Welrerio.LEDBluetoothV2.db.BaseDao;

import java.util.ArrayList;

public class GroupDeviceTable extends BaseDao<GroupDevice> {
    public GroupDeviceTable(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return "GroupDevice";
    }

    @Override
    protected String getIdColumn() {
        return "uniID";
    }

    @Override
    protected String getId(GroupDevice obj) {
        return obj.getUniID();
    }

    /**
     * These column names must match the ones read back in findByGroup and findByUniId, or a field
     * will not round-trip.
     */
    @Override
    protected ContentValues toContentValues(GroupDevice obj) {
        ContentValues cv = new ContentValues();
        cv.put("uniID", obj.getUniID());
        cv.put("deviceName", obj.getDeviceName());
        cv.put("groupUniID", obj.getGroupUniID());
        cv.put("deviceType", obj.getDeviceType());
        cv.put("ledVersionNum", obj.getLedVersionNum());
        cv.put("localName", obj.getLocalName());
        return cv;
    }

    /**
     * Returns every device whose groupUniID equals key; an unmatched key yields an empty list,
     * never null.
     */
    public ArrayList<GroupDevice> findByGroup(String key) {
        ArrayList<GroupDevice> data = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // A null key becomes the text "null" through String.valueOf and is bound as a parameter.
        Cursor cursor = db.rawQuery("SELECT * FROM " + getTableName() + " WHERE groupUniID=?",
                new String[]{String.valueOf(key)});
        while (cursor.moveToNext()) {
            GroupDevice detail = new GroupDevice();
            detail.setUniID(getString("uniID", cursor));
            detail.setDeviceName(getString("deviceName", cursor));
            detail.setGroupUniID(getString("groupUniID", cursor));
            detail.setDeviceType(getInt("deviceType", cursor));
            detail.setLedVersionNum(getInt("ledVersionNum", cursor));
            detail.setLocalName(getString("localName", cursor));
            data.add(detail);
        }
        cursor.close();
        // The database is closed on each call, so every lookup reopens it through dbHelper.
        db.close();
        return data;
    }

    public GroupDevice findByUniId(String uniID) {
        GroupDevice data = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + getTableName() + " WHERE uniID=?",
                new String[]{String.valueOf(uniID)});
        // Only the first matching row is read; with no match the method returns null, so callers
        // must check before use.
        if (cursor.moveToNext()) {
            data = new GroupDevice();
            data.setUniID(getString("uniID", cursor));
            data.setDeviceName(getString("deviceName", cursor));
            data.setGroupUniID(getString("groupUniID", cursor));
            data.setDeviceType(getInt("deviceType", cursor));
            data.setLedVersionNum(getInt("ledVersionNum", cursor));
            data.setLocalName(getString("localName", cursor));
        }
        cursor.close();
        db.close();
        return data;
    }
}
