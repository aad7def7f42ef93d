/*
 * Thin wrappers over android.util.Log that skip null messages. Debug and error messages go out
 * under the fixed tag LedApp. Every other tagged method is routed through logVerbose or
 * logVerboseWithThrowable, whatever level its name suggests, so it logs at verbose priority under
 * the caller's tag.
 */
package com.Welrerio.LEDBluetoothV2.Common;

import android.util.Log;

public class LogUtil {
    public static void logDebug(String message) {
        // A null message is dropped here instead of being passed to Log.
        if (message != null) {
            Log.d("LedApp", message);
        }
    }

    public static void logVerbose(String tag, String message) {
        if (message != null) {
            Log.v(tag, message);
        }
    }

    public static void logVerboseWithThrowable(String tag, String message, Throwable tr) {
        if (message != null) {
            Log.v(tag, message, tr);
        }
    }

    public static void logError(String message) {
        if (message != null) {
            Log.e("LedApp", message);
        }
    }

    /**
     * Routed to verbose, so info output appears at verbose priority.
     */
    public static void logInfo(String tag, String message) {
        logVerbose(tag, message);
    }

    public static void logInfoWithThrowable(String tag, String message, Throwable tr) {
        logVerboseWithThrowable(tag, message, tr);
    }

    public static void logTrace(String tag, String message) {
        logVerbose(tag, message);
    }

    public static void logTraceWithThrowable(String tag, String message, Throwable tr) {
        logVerboseWithThrowable(tag, message, tr);
    }

    public static void logDebugTagged(String tag, String message) {
        logVerbose(tag, message);
    }

    public static void logWarn(String tag, String message) {
        logVerbose(tag, message);
    }

    public static void logNotice(String tag, String message) {
        logVerbose(tag, message);
    }
}
