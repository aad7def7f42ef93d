/*
 * Keeps the device names picked for each home-screen widget as rows of WidgetConfiguration, keyed
 * by widget id. Every method opens a new LedDatabaseHelper database and closes it before
 * returning. saveWidgetNames only inserts rows, so replacing a widget's list takes
 * clearWidgetDevices first.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Welrerio.LEDBluetoothV2.db.LedDatabaseHelper;

import java.util.ArrayList;

public class WidgetStorage {

    public static ArrayList<String> loadDeviceNames(int appWidgetId, Context context) {
        ArrayList<String> names = new ArrayList<>();
        SQLiteDatabase db = new LedDatabaseHelper(context).getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT macAddress FROM WidgetConfiguration WHERE widgetID=?",
                new String[]{String.valueOf(appWidgetId)});
        while (cursor.moveToNext()) {
            // The names are read from the macAddress column, where saveWidgetNames writes them.
            names.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        return names;
    }

    public static void clearWidgetDevices(int appWidgetId, Context context) {
        SQLiteDatabase db = new LedDatabaseHelper(context).getWritableDatabase();
        // Deletes every row for the widget; the id is bound as a string.
        db.delete("WidgetConfiguration", "widgetID=?", new String[]{String.valueOf(appWidgetId)});
        db.close();
    }

    public static void saveWidgetNames(int appWidgetId, ArrayList<String> names, Context context) {
        SQLiteDatabase db = new LedDatabaseHelper(context).getWritableDatabase();
        for (String name : names) {
            ContentValues cv = new ContentValues();
            // The row id joins widget and name: widget 7 with name "A" gives "7_A", so the same
            // name saved twice for one widget gets the same id.
            cv.put("uniID", appWidgetId + "_" + name);
            cv.put("widgetID", appWidgetId);
            cv.put("macAddress", name);
            db.insert("WidgetConfiguration", null, cv);
        }
        db.close();
    }
}
