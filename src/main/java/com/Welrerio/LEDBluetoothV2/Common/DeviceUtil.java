/*
 * Static helpers that turn a second count into localized duration text and sort device names into
 * supported or unsupported by prefix.
 */
package com.Welrerio.LEDBluetoothV2.Common;

import android.content.Context;

import com.easyinno.meshblelight.R;

public class DeviceUtil {
    /**
     * Splits totalSeconds into days, hours, minutes and seconds, then shows units from the largest
     * nonzero one down to minutes, dropping seconds unless the total is under a minute; 90061
     * gives 1 day, 1 hour, 1 minute and 45 gives 45 seconds.
     */
    public static String formatDuration(int totalSeconds, Context ctx) {
        int days = totalSeconds / 86400;
        int hours = (totalSeconds % 86400) / 3600;
        int minutes = (totalSeconds % 86400 % 3600) / 60;
        int seconds = totalSeconds % 86400 % 3600 % 60;
        if (days > 0) {
            return String.valueOf(days) + " " + ctx.getString(R.string.TIMER_SUN_days) + ", " + String.valueOf(hours) + " " + ctx.getString(R.string.TIMER_SUN_hours) + ", " + String.valueOf(minutes) + " " + ctx.getString(R.string.TIMER_SUN_minute);
        }
        if (hours > 0) {
            return String.valueOf(hours) + " " + ctx.getString(R.string.TIMER_SUN_hours) + ", " + String.valueOf(minutes) + " " + ctx.getString(R.string.TIMER_SUN_minute);
        }
        if (minutes > 0) {
            return String.valueOf(minutes) + " " + ctx.getString(R.string.TIMER_SUN_minute);
        }
        return String.valueOf(seconds) + " " + ctx.getString(R.string.TIMER_SUN_seconds);
    }

    /**
     * Returns false only when name starts, case-sensitively, with one of the four listed prefixes;
     * any other name is reported as unsupported, and a null name throws NullPointerException.
     */
    public static boolean isUnsupportedDevice(String name) {
        boolean isUnsupportedDevice;
        if (!name.startsWith("LEDBlue") && !name.startsWith("LEDSpeaker") && !name.startsWith("LEDBLE")
                && !name.startsWith("LEDShoe")) {
            if (name.startsWith("FluxBlue")) {
            }
            isUnsupportedDevice = true;
        } else {
            isUnsupportedDevice = false;
        }
        return isUnsupportedDevice;
    }
}
