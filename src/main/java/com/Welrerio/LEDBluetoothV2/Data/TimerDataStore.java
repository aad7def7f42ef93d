/*
 * Saves TimerDetailItem fields into the TimerDetailItem table through BaseDao, keyed by the uuID
 * column. getTimers reads one device's rows back field by field, and deleteByDevice removes them.
 * The column names in toContentValues and getTimers must stay in step, since each column is
 * written in one place and read in the other.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Welrerio.LEDBluetoothV2.COMM.Model.TimerDetailItem;
import com.Welrerio.LEDBluetoothV2.db.BaseDao;

import java.util.ArrayList;

// the timers last read from a light, kept by device (the item's name holds the device id)
public class TimerDataStore extends BaseDao<TimerDetailItem> {

    public TimerDataStore(Context context) {
        super(context);
    }

    @Override
    protected ContentValues toContentValues(TimerDetailItem model) {
        ContentValues v = new ContentValues();
        // The two booleans (this one and powerOn) are read back with getBoolean.
        v.put("enableTimer", model.active);
        v.put("year", model.year);
        v.put("month", model.month);
        v.put("day", model.day);
        v.put("hour", model.hour);
        // The column is spelled "mintue" here and at the read in getTimers; both must match the
        // table.
        v.put("mintue", model.minute);
        v.put("sec", model.second);
        // getTimers narrows these six values to byte, so only the low 8 bits survive: a stored 200
        // comes back as (byte) 200 = -56.
        v.put("week", model.repeatMask);
        v.put("modeValue", model.effect);
        v.put("value1", model.speed);
        v.put("value2", model.red);
        v.put("value3", model.green);
        v.put("value4", model.blue);
        v.put("powerOn", model.enabled);
        v.put("deviceUniID", model.name);
        return v;
    }

    @Override
    protected String getTableName() {
        return "TimerDetailItem";
    }

    @Override
    protected String getIdColumn() {
        return "uuID";
    }

    @Override
    protected String getId(TimerDetailItem model) {
        return model.uuid;
    }

    public void deleteByDevice(String deviceUniID) {
        deleteByColumn("deviceUniID", deviceUniID);
    }

    /**
     * Returns an empty list when the device has no rows. Each call opens and closes its own
     * database handle.
     */
    public ArrayList<TimerDetailItem> getTimers(String deviceUniID) {
        ArrayList<TimerDetailItem> res = new ArrayList<>();

        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        // Queries the same table that getTableName names, with the device id bound to the
        // placeholder.
        Cursor c = db.rawQuery("SELECT * FROM TimerDetailItem WHERE deviceUniID=?", new String[]{deviceUniID});
        while (c.moveToNext()) {
            TimerDetailItem t = new TimerDetailItem();
            t.uuid = getString("uuID", c);
            t.active = getBoolean("enableTimer", c);
            t.year = getInt("year", c);
            t.month = getInt("month", c);
            t.day = getInt("day", c);
            t.hour = getInt("hour", c);
            t.minute = getInt("mintue", c);
            t.second = getInt("sec", c);
            t.repeatMask = (byte) getInt("week", c);
            t.effect = (byte) getInt("modeValue", c);
            t.speed = (byte) getInt("value1", c);
            t.red = (byte) getInt("value2", c);
            t.green = (byte) getInt("value3", c);
            t.blue = (byte) getInt("value4", c);
            t.enabled = getBoolean("powerOn", c);
            t.name = getString("deviceUniID", c);
            res.add(t);
        }
        c.close();
        db.close();
        return res;
    }
}
