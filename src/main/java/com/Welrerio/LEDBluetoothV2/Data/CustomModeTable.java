/*
 * Stores CustomMode rows through BaseDao, keyed by uniID, with recDate saved as epoch
 * milliseconds. The items list is neither written nor read here. Both query methods open and close
 * their own database handle and build fresh CustomMode objects from the cursor columns.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Welrerio.LEDBluetoothV2.db.BaseDao;

import java.util.ArrayList;

public class CustomModeTable extends BaseDao<CustomMode> {
    public CustomModeTable(Context context) {
        super(context);
    }

    @Override
    protected ContentValues toContentValues(CustomMode model) {
        ContentValues v = new ContentValues();
        v.put("uniID",model.getUniID());
        v.put("itemName",model.getItemName());
        v.put("runModeType",model.getRunModeType());
        v.put("speed",model.getSpeed());
        // getTime gives milliseconds since the epoch, and recDate must be non-null or this throws.
        v.put("recDate",model.getRecDate().getTime());
        return v;
    }

    @Override
    protected String getTableName() {
        return "CustomMode";
    }

    @Override
    protected String getIdColumn() {
        return "uniID";
    }

    @Override
    protected String getId(CustomMode model) {
        return model.getUniID();
    }

    /**
     * Returns the mode with this uniID, or null when no row matches. Only the first matching row
     * is read.
     */
    public CustomMode queryById(String id)
    {
        CustomMode res = null;
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM CustomMode WHERE uniID=?", new String[]{String.valueOf(id)});
        if(c.moveToNext()) {
            res = new CustomMode();
            res.setUniID(getString("uniID",c));
            res.setItemName(getString("itemName",c));
            res.setRecDate(getDate("recDate", c));
            res.setRunModeType(getInt("runModeType", c));
            res.setSpeed(getInt("speed", c));
        }
        c.close();
        db.close();
        return res;
    }

    /**
     * Loads every row with no ORDER BY, so the order is whatever SQLite returns. The result is an
     * empty list when the table has no rows.
     */
    public ArrayList<CustomMode> queryAll()
    {
        ArrayList<CustomMode> res = new ArrayList<>();
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        // Selection arguments are null because the statement has no placeholders.
        Cursor c = db.rawQuery("SELECT * FROM CustomMode ", null);
        while(c.moveToNext()) {
            CustomMode record = new CustomMode();
            record.setUniID(getString("uniID",c));
            record.setItemName(getString("itemName",c));
            record.setRecDate(getDate("recDate", c));
            record.setRunModeType(getInt("runModeType", c));
            record.setSpeed(getInt("speed", c));
            res.add(record);
        }
        c.close();
        db.close();
        return res;
    }
}
