/*
 * Generic SQLite data access for one table per subclass. The subclass names the table and id
 * column, extracts an entity's id and maps the entity to ContentValues, and the base class turns
 * that into upserts and deletes by id. Each public write opens a writable database from
 * LedDatabaseHelper and closes it afterwards, while saveInternal, exists, insert and update work
 * on the database their caller already opened. The cursor getters read a named column of the
 * cursor's current row.
 */
package com.Welrerio.LEDBluetoothV2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Welrerio.LEDBluetoothV2.Common.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public abstract class BaseDao<T>  {
    protected LedDatabaseHelper dbHelper;

    public BaseDao(Context context) {
        this.dbHelper = new LedDatabaseHelper(context);
    }

    protected abstract String getTableName();
    protected abstract String getId(T t);
    protected abstract String getIdColumn();
    protected abstract ContentValues toContentValues(T t);

    /**
     * Opens and closes the database for a single item, whereas saveAll keeps one connection open
     * across the whole list.
     */
    public void save(T t) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        this.saveInternal(t, db);
        db.close();
    }

    public void deleteById(String id) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.delete(this.getTableName(), this.getIdColumn() + "=?", new String[]{id});
        db.close();
    }

    public void deleteByColumn(String columnName, String id) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.delete(this.getTableName(), columnName + "=?", new String[]{id});
        db.close();
    }

    /**
     * An empty list still opens and closes the database without writing anything.
     */
    public void saveAll(ArrayList<T> items) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        Iterator<T> iterator = items.iterator();

        while (iterator.hasNext()) {
            T t = iterator.next();
            this.saveInternal(t, db);
        }

        db.close();
    }

    /**
     * Upsert by id: a COUNT query decides between UPDATE and INSERT, so each item costs two
     * statements.
     */
    protected void saveInternal(T t, SQLiteDatabase db) {
        if (this.exists(t, db)) {
            this.update(t, db);
        } else {
            this.insert(t, db);
        }

    }

    protected void update(T t, SQLiteDatabase db) {
        ContentValues values = this.toContentValues(t);
        long r = db.update(this.getTableName(), values, this.getIdColumn() + "=?", new String[]{this.getId(t)});
        if (r == -1L) {
            LogUtil.logError("InsertPromoItem Error");
        }

    }

    protected void insert(T t, SQLiteDatabase db) {
        ContentValues values = this.toContentValues(t);
        // The id column is added here so the new row carries its id for later exists, update and
        // delete calls, while update matches on it through the WHERE clause instead.
        values.put(this.getIdColumn(), this.getId(t));
        long r = db.insert(this.getTableName(), null, values);
        if (r == -1L) {
            LogUtil.logError("InsertPromoItem Error");
        }

    }

    protected boolean exists(T t, SQLiteDatabase db) {
        String query = "SELECT COUNT(*) FROM " + this.getTableName() + " WHERE " + this.getIdColumn() + "=?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(this.getId(t))});
        // COUNT(*) always yields exactly one row, so moveToFirst lands on it and column 0 holds
        // the number of matching rows, which is 0 when the id is absent.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        boolean exists;
        if (count > 0) {
            exists = true;
            cursor.close();
        } else {
            cursor.close();
            exists = false;
        }

        return exists;
    }

    public Date getDate(String columnName, Cursor cursor) {
        long ms = cursor.getLong(cursor.getColumnIndex(columnName));
        return new Date(ms);
    }

    public String getString(String columnName, Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    public int getInt(String columnName, Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(columnName));
    }

    /**
     * Stored as an integer flag: only 1 maps to true, so 0, 2 or -1 all read as false.
     */
    public boolean getBoolean(String columnName, Cursor cursor) {
        int i = cursor.getInt(cursor.getColumnIndex(columnName));
        return i == 1;
    }
    public  double getDouble(String columnName,Cursor cursor)
    {
        return  cursor.getDouble(cursor.getColumnIndex(columnName));
    }
}
