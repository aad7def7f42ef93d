/*
 * Application subclass whose onCreate records the device model, OS release and this package's
 * version info, starts CrashHandler, publishes itself as the static instance, stores the screen
 * density and initializes AppPreferences from the default shared preferences. getInstance and the
 * density helpers give real values only after onCreate has run.
 */
package com.Welrerio.LEDBluetoothV2.Common;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;

public class App extends Application {
    public String model = "";
    public String osVersion = "";
    public String appVersionName = "";
    public String packageName = "";
    public int versionCode = 0;
    public boolean ready = false;
    /**
     * Null until onCreate reaches setInstance, so getInstance called earlier returns null.
     */
    private static App instance;
    /**
     * Stays 1.5 until onCreate replaces it with the display's real density.
     */
    private static float density = 1.5f;

    public static App getInstance() {
        return instance;
    }

    public static void setDensity(float density) {
        App.density = density;
    }

    private static void setInstance(App instance) {
        App.instance = instance;
    }

    private static float getDensity() {
        return density;
    }

    public static float scaleByDensity(float value) {
        return density * value;
    }

    public float dpToPx(float value) {
        float scale = getDensity();
        // The added 0.5 lets a caller round by casting to int: density 1.5 and value 3 give 5.0,
        // so the cast yields 5 instead of the 4 that truncating 4.5 would give.
        return (scale * value + 0.5f);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        this.model = Build.MODEL;
        this.osVersion = Build.VERSION.RELEASE;
        // If the lookup throws NameNotFoundException, the version and package fields keep their
        // empty or zero defaults.
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            this.appVersionName = pi.versionName;
            this.versionCode = pi.versionCode;
            this.packageName = pi.packageName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());
        LogUtil.logDebug("Application onCreate");
        setInstance(this);
        setDensity(getResources().getDisplayMetrics().density);
        LogUtil.logDebug("Density:" + getDensity());
        AppPreferences.initialize(PreferenceManager.getDefaultSharedPreferences(this));
        super.onCreate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
