/*
 * Maps NamedValue objects onto rows of the FMFrequency table, keyed by the Frequency column. The
 * value becomes Frequency, the flag becomes isEnable and the label becomes RadioStationName.
 * Writes go through the inherited save. The bulk disable and the two lookups run SQL directly on a
 * database that they open and close themselves.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Welrerio.LEDBluetoothV2.Model.NamedValue;
import com.Welrerio.LEDBluetoothV2.db.BaseDao;

import java.util.ArrayList;
import java.util.List;

public class FmFrequencyTable extends BaseDao<NamedValue> {
    public FmFrequencyTable(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return "FMFrequency";
    }

    @Override
    protected String getIdColumn() {
        return "Frequency";
    }

    @Override
    protected String getId(NamedValue obj) {
        return String.valueOf(obj.value);
    }

    @Override
    protected ContentValues toContentValues(NamedValue obj) {
        ContentValues cv = new ContentValues();
        cv.put("Frequency", obj.value);
        cv.put("isEnable", obj.getFlag());
        // A null or empty label leaves RadioStationName out of the values, so a save that only
        // sets the flag does not write a name of its own.
        if (obj.label != null && !obj.label.equals(""))
            cv.put("RadioStationName", obj.label);
        return cv;
    }

    public void enableFrequencies(int[] frequencies) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        for (int fq : frequencies) {
            NamedValue data = new NamedValue(fq, null);
            data.setFlag(true);
            save(data);
        }

        db.close();
    }

    /**
     * Sets isEnable to 0 on every row in one statement. No row is deleted, so stored station names
     * are still there when a frequency is enabled again.
     */
    public void disableAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String sql = "UPDATE " + getTableName() + " SET isEnable=0";
        db.execSQL(sql);

        db.close();
    }

    public List<NamedValue> getEnabledFrequencies() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // There is no WHERE clause, so every row is read and the enabled ones are picked out in
        // Java below. With no ORDER BY, the list follows whatever order SQLite returns.
        Cursor cursor = db.rawQuery("SELECT * FROM " + getTableName() + " ", null);
        List<NamedValue> data = new ArrayList<>();
        while (cursor.moveToNext()) {
            String rsName = getString("RadioStationName", cursor);
            int fq = getInt("Frequency", cursor);
            boolean isEnable = getBoolean("isEnable", cursor);
            if (isEnable)
                data.add(new NamedValue(fq, rsName));
        }
        cursor.close();
        db.close();

        return data;
    }

    /**
     * Runs one query per requested frequency and appends the matches in request order. A frequency
     * with no row adds nothing, and a value repeated in the input is returned again. The items
     * carry only the frequency and the name, with no flag.
     */
    public List<NamedValue> findFrequencies(int[] frequencies) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        List<NamedValue> data = new ArrayList<>();
        for (int fq : frequencies) {
            Cursor cursor = db.rawQuery("SELECT * FROM " + getTableName() + " WHERE Frequency=" + fq, null);
            while (cursor.moveToNext()) {
                String rsName = getString("RadioStationName", cursor);
                data.add(new NamedValue(fq, rsName));
            }
            cursor.close();
        }
        db.close();
        return data;
    }

    public void saveFrequency(int frequency, String radioStationName) {
        NamedValue dv = new NamedValue(frequency, radioStationName);
        dv.setFlag(true);
        save(dv);
    }
}
