/*
 * Stores ColorItems in the ModeColorItem table through BaseDao. The owning mode goes in the
 * masterUniID column and the slot goes in itemNo. loadItems reads back one mode's colours in slot
 * order, and deleteItems removes them all. CustomEditModeActivity calls deleteItems before
 * saveAll, so a save replaces the whole set.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Welrerio.LEDBluetoothV2.db.BaseDao;

import java.util.ArrayList;

public class ColorListStore extends BaseDao<ColorItem> {
    public ColorListStore(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return "ModeColorItem";
    }

    @Override
    protected String getIdColumn() {
        return "uniID";
    }

    @Override
    protected String getId(ColorItem item) {
        return item.getUniID();
    }

    @Override
    protected ContentValues toContentValues(ColorItem item) {
        ContentValues v = new ContentValues();
        v.put("colorInt", item.getColor());
        v.put("masterUniID", item.getGroupUniID());
        v.put("itemNo", item.getIndex());
        return v;
    }

    public ArrayList<ColorItem> loadItems(String modeUniID) {
        ArrayList<ColorItem> items = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The mode id is bound through the ? placeholder; ORDER BY itemNo returns the colours in
        // slot order.
        Cursor cursor = db.rawQuery("SELECT * FROM " + getTableName() + " WHERE masterUniID=? ORDER BY itemNo",
                new String[]{modeUniID});
        while (cursor.moveToNext()) {
            ColorItem item = new ColorItem();
            item.setUniID(getString("uniID", cursor));
            item.setColor(getInt("colorInt", cursor));
            item.setGroupUniID(getString("masterUniID", cursor));
            item.setIndex(getInt("itemNo", cursor));
            items.add(item);
        }
        // Each call opens its own database handle and closes it along with the cursor.
        cursor.close();
        db.close();
        return items;
    }

    public void deleteItems(String modeUniID) {
        deleteByColumn("masterUniID", modeUniID);
    }
}
