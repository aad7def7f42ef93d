/*
 * Process-wide wrapper around one SharedPreferences store, plus helpers that save, load and delete
 * bitmap files. initialize must run first, because getInstance returns null until then. Setters
 * use commit, so each write completes before the setter returns. Keys are fixed prefixes with an
 * index or name appended, so each DIY slot's colour and brightness live under their own keys.
 */
package com.Welrerio.LEDBluetoothV2.Common;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AppPreferences {
   /**
    * Guards the one-time creation of the instance in initialize.
    */
   private static Object lock = new Object();
   private static AppPreferences instance;
   SharedPreferences preferences;

   public static AppPreferences getInstance() {
      return instance;
   }

   /**
    * Only the first call attaches its preferences. Later calls return the existing instance and
    * ignore their argument.
    */
   public static AppPreferences initialize(SharedPreferences preferences) {
      synchronized(lock) {
         if (instance == null) {
            instance = new AppPreferences();
            instance.attach(preferences);
         }
      }
      return instance;
   }

   private void attach(SharedPreferences preferences) {
      this.preferences = preferences;
      onAttached();
   }

   private void onAttached() {
   }

   /**
    * Returns the colour saved for slot n, or the given default when nothing was saved.
    */
   public int getDiyColor(int n, int color) {
      return this.preferences.getInt("RGB_DIYColor_" + String.valueOf(n), color);
   }

   /**
    * Returns null when location is null. BitmapFactory.decodeFile also returns null for a missing
    * or undecodable file.
    */
   public Bitmap loadBitmap(String file, File location) {
      if (location == null)
         return null;
      File f = new File(location, file);
      return BitmapFactory.decodeFile(f.getAbsolutePath());
   }

   public String getWidgetName(int i) {
      return preferences.getString("widgetName" + i, "");
   }

   public void setDiyLight(int position, float light) {
      Editor edit = preferences.edit();
      edit.putFloat("RGB_DIYColor_light" + String.valueOf(position), light);
      edit.commit();
   }

   public void setWidgetName(int id, String value) {
      Editor edit = preferences.edit();
      edit.putString("widgetName" + id, value);
      edit.commit();
   }

   /**
    * Does nothing when the bitmap or folder is null. An existing file is deleted first, and the
    * bitmap is written as JPEG at quality 100 whatever the file name's extension. I/O errors are
    * only printed.
    */
   public void saveBitmap(String fileName, Bitmap bm, File folder) {
      File file;
      FileOutputStream fOut;
      if (bm == null || folder == null) {
         return;
      }
      try {
         if (!folder.exists()) {
            folder.mkdirs();
         }
         file = new File(folder, fileName);
         if (file.exists()) {
            file.delete();
         }
         fOut = new FileOutputStream(file);
         bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
         fOut.flush();
         fOut.close();
      } catch (FileNotFoundException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * setFirstRun and setFirstRunFlag build the same key, so each pair of methods reads and writes
    * the other's flag.
    */
   public void setFirstRun(String className, boolean value) {
      Editor editor = preferences.edit();
      editor.putBoolean(className + "isFirst", value);
      editor.commit();
   }


   /**
    * Defaults to true, so a name that was never stored counts as a first run.
    */
   public boolean isFirstRun(String className) {
      return preferences.getBoolean(className + "isFirst", true);
   }

   public float getDiyLight(int idx, float defValue) {
      return preferences.getFloat("RGB_DIYColor_light" + String.valueOf(idx), defValue);
   }

   /**
    * Returns -1 when no correction has been saved.
    */
   public int getMicrophoneCorrection() {
      return preferences.getInt("MacphoneCorrection", -1);
   }

   public void removeWidgetName(int id) {
      preferences.edit().remove("widgetName" + id).commit();
   }

   public void setDiyColor(int index, int color) {
      Editor edit = preferences.edit();
      edit.putInt("RGB_DIYColor_" + String.valueOf(index), color);
      edit.commit();
   }

   public void setFirstRunFlag(String key, boolean value) {
      Editor edit = preferences.edit();
      edit.putBoolean(key + "isFirst", value);
      edit.commit();
   }

   public boolean isFirstRunFlag(String key) {
      return preferences.getBoolean(key + "isFirst", true);
   }

   /**
    * Returns false when folder is null or the file could not be deleted.
    */
   public boolean deleteBitmap(String fileName, File folder) {
      if (folder != null) {
         File file = new File(folder, fileName);
         return file.delete();
      }
      return false;
   }

   public void setMicrophoneCorrection(int value) {
      Editor editor = preferences.edit();
      editor.putInt("MacphoneCorrection", value);
      editor.commit();
   }
}
