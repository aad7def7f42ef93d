/*
 * Maps SceneBean to rows of the SceneItemInfo table through BaseDao, keyed by the uniID column.
 * getAllScenes reads every row back. saveScene and deleteScene hand the work to BaseDao's save and
 * deleteById. Per-device scene settings are stored apart, in SceneLampDao's table, by scene id.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Welrerio.LEDBluetoothV2.db.BaseDao;

import java.util.ArrayList;

public class SceneDao extends BaseDao<SceneBean> {
    public SceneDao(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return "SceneItemInfo";
    }

    @Override
    protected String getIdColumn() {
        return "uniID";
    }

    @Override
    protected String getId(SceneBean scene) {
        return scene.getUniId();
    }

    @Override
    protected ContentValues toContentValues(SceneBean scene) {
        ContentValues v = new ContentValues();
        v.put("sceneName", scene.getName());
        // Stored as milliseconds; the column name must match the one getAllScenes reads.
        v.put("craeteDate", scene.getCreateTime().getTime());
        v.put("defaultColor", scene.getColor());
        return v;
    }

    public ArrayList<SceneBean> getAllScenes() {
        ArrayList<SceneBean> scenes = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // There is no WHERE or ORDER BY, so this returns every scene in whatever order SQLite
        // gives.
        Cursor cursor = db.rawQuery("SELECT * FROM " + getTableName(), null);
        while (cursor.moveToNext()) {
            SceneBean scene = new SceneBean();
            scene.setUniId(getString("uniID", cursor));
            scene.setName(getString("sceneName", cursor));
            scene.setCreateTime(getDate("craeteDate", cursor));
            scene.setColor(getInt("defaultColor", cursor));
            scenes.add(scene);
        }
        cursor.close();
        db.close();
        return scenes;
    }

    public void saveScene(SceneBean scene) {
        save(scene);
    }

    public void deleteScene(String uniId) {
        deleteById(uniId);
    }
}
