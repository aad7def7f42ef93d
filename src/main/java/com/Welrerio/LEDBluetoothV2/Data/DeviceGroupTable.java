/*
 * Maps GroupDetail objects onto the GroupInfo SQLite table for BaseDao, keyed by the uniID column.
 * toContentValues writes the same five columns that queryAll reads back, so a column added to one
 * must be added to the other.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Welrerio.LEDBluetoothV2.db.BaseDao;

import java.util.ArrayList;

public class DeviceGroupTable extends BaseDao<GroupDetail> {
    public DeviceGroupTable(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return "GroupInfo";
    }

    @Override
    protected String getIdColumn() {
        return "uniID";
    }

    @Override
    protected String getId(GroupDetail obj) {
        // The uniID value is both the key BaseDao looks rows up by and one of the written columns.
        return obj.getUniId();
    }

    @Override
    protected ContentValues toContentValues(GroupDetail obj) {
        ContentValues cv = new ContentValues();
        cv.put("uniID", obj.getUniId());
        cv.put("groupName", obj.getName());
        cv.put("deviceType", obj.getDeviceType());
        cv.put("imageName", obj.getImageName());
        cv.put("isExpanded", obj.isExpanded());
        return cv;
    }

    public ArrayList<GroupDetail> queryAll() {
        ArrayList<GroupDetail> data = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Every row is read, in no set order. The database is opened for this call and closed
        // after the cursor.
        Cursor cursor = db.rawQuery("SELECT * FROM " + getTableName(), null);
        while (cursor.moveToNext()) {
            GroupDetail detail = new GroupDetail();
            detail.setUniId(getString("uniID", cursor));
            detail.setName(getString("groupName", cursor));
            detail.setDeviceType(getInt("deviceType", cursor));
            detail.setImageName(getString("imageName", cursor));
            detail.setExpanded(getBoolean("isExpanded", cursor));
            data.add(detail);
        }
        cursor.close();
        db.close();
        return data;
    }
}
