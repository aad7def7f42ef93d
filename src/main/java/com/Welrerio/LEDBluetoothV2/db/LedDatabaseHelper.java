/*
 * Defines and migrates the SQLite schema that stores custom modes with their color items, device
 * groups and devices, countdown and detailed timers, widget bindings, scenes with per-device
 * settings, and FM frequencies. SQLiteOpenHelper calls onCreate on a new database and onUpgrade
 * when the stored version is lower than the one passed to the constructor. Both paths are built
 * from the same private table-creation helpers. createWidgetTable alters GroupDevice, so it must
 * run after GroupDevice exists, which createTables or an earlier schema provides.
 */
package com.Welrerio.LEDBluetoothV2.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LedDatabaseHelper extends SQLiteOpenHelper {

    private static String dbName = "LEDBLEDB";
    /**
     * Passed to SQLiteOpenHelper. Raising it sends an existing database through onUpgrade, with
     * its stored number as oldVersion.
     */
    private static int version = 6;

    public LedDatabaseHelper(Context context) {
        super(context, dbName, null, version);
    }

    /**
     * IF EXISTS lets this run on whatever subset of these tables an older schema has, without
     * failing on the ones it lacks.
     */
    private void dropTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS CustomMode");
        db.execSQL("DROP TABLE IF EXISTS ModeColorItem");
        db.execSQL("DROP TABLE IF EXISTS GroupInfo");
        db.execSQL("DROP TABLE IF EXISTS GroupDevice");
        db.execSQL("DROP TABLE IF EXISTS CDTimer");
        db.execSQL("DROP TABLE IF EXISTS TimerDetailItem");
        db.execSQL("DROP TABLE IF EXISTS WidgetConfiguration");
        db.execSQL("DROP TABLE IF EXISTS SceneItemInfo");
        db.execSQL("DROP TABLE IF EXISTS SceneDeviceDetailsInfo");
    }

    /**
     * GroupDevice is created here without localName, which createWidgetTable adds afterwards.
     */
    private void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE CustomMode(" +
                "uniID TEXT primary key," +
                "itemName TEXT," +
                "recDate INTEGER," +
                "speed INTEGER, " +
                "runModeType INTEGER" +
                ");");
        db.execSQL("CREATE TABLE ModeColorItem(" +
                "uniID TEXT primary key," +
                "colorInt INTEGER," +
                "masterUniID TEXT," +
                "itemNo INTEGER" +
                ");");
        db.execSQL("CREATE TABLE GroupInfo(" +
                "uniID TEXT primary key," +
                "deviceType INTEGER," +
                "groupName TEXT," +
                "imageName TEXT," +
                "isExpanded INTEGER" +
                ");");
        db.execSQL("CREATE TABLE GroupDevice(" +
                "uniID TEXT primary key," +
                "deviceType INTEGER," +
                "deviceName TEXT," +
                "groupUniID TEXT," +
                "ledVersionNum INTEGER" +
                ");");
        db.execSQL("CREATE TABLE CDTimer(" +
                "uniID TEXT primary key," +
                "deviceUniID TEXT," +
                "hour INTEGER," +
                "minute INTEGER," +
                "year INTEGER," +
                "month INTEGER," +
                "day INTEGER," +
                "isTurnNo INTEGER," +
                "isEveryDay INTEGER" +
                ");");
    }


    private void createTimerTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE TimerDetailItem(" +
                "uuID TEXT primary key," +
                "enableTimer INTEGER," +
                "year INTEGER," +
                "month INTEGER," +
                "day INTEGER," +
                "hour INTEGER," +
                "mintue INTEGER," +
                "sec INTEGER," +
                "week INTEGER," +
                "modeValue INTEGER," +
                "value1 INTEGER," +
                "value2 INTEGER," +
                "value3 INTEGER," +
                "value4 INTEGER," +
                "powerOn INTEGER," +
                "deviceUniID TEXT" +
                ");");
    }

    private void createWidgetTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE WidgetConfiguration(" +
                "uniID TEXT primary key," +
                "widgetID INTEGER," +
                "macAddress TEXT" +
                ");");
        // ADD gives existing GroupDevice rows a NULL localName, so device data survives upgrades
        // from versions 1 or 2. It fails if GroupDevice is missing or already has the column.
        db.execSQL("ALTER TABLE " +
                "GroupDevice " +
                "ADD localName TEXT");
    }

    private void createSceneTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE SceneItemInfo(" +
                "uniID TEXT primary key," +
                "sceneName TEXT," +
                "craeteDate INTEGER," +
                "defaultColor INTEGER" +
                ");");

        db.execSQL("CREATE TABLE SceneDeviceDetailsInfo(" +
                "uniID TEXT primary key," +
                "sceneUniId TEXT," +
                "deviceUniId TEXT," +
                "color INTEGER," +
                "warmBrightness INTEGER," +
                "coolBrightness INTEGER," +
                "colorType INTEGER," +
                "pointX REAL," +
                "pointY REAL," +
                "isEnable INTEGER" +
                ");");
    }

    private void createFmTable(SQLiteDatabase db) {
        // The frequency value itself is the primary key, so each distinct frequency can have only
        // one row.
        db.execSQL("CREATE TABLE FMFrequency(" +
                "Frequency INTEGER primary key," +
                "RadioStationName TEXT," +
                "isEnable INTEGER" +
                ");");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // createTables must run before createWidgetTable, because the latter alters GroupDevice.
        createTables(db);
        createTimerTable(db);
        createWidgetTable(db);
        createSceneTables(db);
        createFmTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each incremental branch creates only what that old version lacks. For example, from 2 to
        // 6 it creates the widget, scene and FM tables and adds localName while keeping existing
        // rows. From 5, only FMFrequency is missing.
        if (oldVersion == 5) {
            createFmTable(db);
        } else if (oldVersion == 4 || oldVersion == 3) {
            // Versions 3 and 4 discard all stored rows and rebuild the full schema through
            // onCreate.
            dropTables(db);
            onCreate(db);

        } else if (oldVersion == 2) {
            createWidgetTable(db);
            createSceneTables(db);
            createFmTable(db);
        } else if (oldVersion == 1) {
            // Version 1 has only the tables from createTables, so everything from the timer table
            // onward is added, in the same order onCreate uses.
            createTimerTable(db);
            createWidgetTable(db);
            createSceneTables(db);
            createFmTable(db);
        } else {
            // Any other old version, such as 0, also drops and rebuilds, calling the same helpers
            // as onCreate in the same order.
            dropTables(db);
            createTables(db);
            createTimerTable(db);
            createWidgetTable(db);
            createSceneTables(db);
            createFmTable(db);
        }

    }
}
