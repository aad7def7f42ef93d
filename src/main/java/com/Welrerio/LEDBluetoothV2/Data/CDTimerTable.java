/*
 * Maps CDTimer objects to rows of the CDTimer table through BaseDao, keyed by the uniID column. It
 * also adds a lookup of all timers for one device. The column names written in toContentValues are
 * the same ones read back in queryByDevice.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Welrerio.LEDBluetoothV2.db.BaseDao;

import java.util.ArrayList;

public class CDTimerTable extends BaseDao<CDTimer> {

    public CDTimerTable(Context context) {
        super(context);
    }


    @Override
    protected ContentValues toContentValues(CDTimer model) {
        ContentValues v = new ContentValues();
        v.put("uniID",model.getUniID());
        v.put("deviceUniID",model.getDeviceUniID());
        v.put("year",model.getYear());
        v.put("month",model.getMonth());
        v.put("day",model.getDay());
        v.put("hour",model.getHour());
        v.put("minute",model.getMinute());
        v.put("isTurnNo",model.isTurnNo());
        v.put("isEveryDay",model.isEveryDay());
        return v;
    }

    @Override
    protected String getTableName() {
        return "CDTimer";
    }

    @Override
    protected String getIdColumn() {
        return "uniID";
    }

    @Override
    protected String getId(CDTimer model) {
        return model.getUniID();
    }

    /**
     * Returns every timer whose deviceUniID equals mac, or an empty list when none match. It opens
     * its own database handle and closes the cursor before the database.
     */
    public ArrayList<CDTimer> queryByDevice(String mac)
    {
        ArrayList<CDTimer> res = new ArrayList<>();

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        // String.valueOf turns a null mac into the text "null", so a null argument matches only
        // rows holding that literal text.
        Cursor c = db.rawQuery("SELECT * FROM CDTimer WHERE deviceUniID=?", new String[]{String.valueOf(mac)});
        while(c.moveToNext()) {
            CDTimer t = new CDTimer();
            t.setUniID(getString("uniID",c));
            t.setDeviceUniID(getString("deviceUniID", c));
            t.setYear(getInt("year", c));
            t.setMonth(getInt("month", c));
            t.setDay(getInt("day", c));
            t.setHour(getInt("hour", c));
            t.setMinute(getInt("minute", c));
            t.setTurnNo(getBoolean("isTurnNo", c));
            // Uses setEveryDay rather than setEveryDayAndUpdate, so the stored date fields are
            // kept exactly as read.
            t.setEveryDay(getBoolean("isEveryDay", c));
            res.add(t);
        }
        c.close();
        db.close();
        return res;
    }
}
