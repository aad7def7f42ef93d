/*
 * Queries MediaStore's external audio collection for each track's title and file path, sorted by
 * title, and wraps each row in a MusicItem.
 */
package com.Welrerio.LEDBluetoothV2.Data;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;

/**
 * The phone's music, as the music picker lists it.
 */
public class DeviceRepository {

    public static ArrayList<MusicItem> loadMusicItems(Context context) {
        ArrayList<MusicItem> items = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA}, null, null, MediaStore.Audio.Media.TITLE);
        // A ContentResolver query can return null, and then the list comes back empty.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Column 0 is the title and column 1 the file path, in the order of the
                // projection.
                items.add(new MusicItem(cursor.getString(0), cursor.getString(1)));
            }
            cursor.close();
        }
        return items;
    }
}
