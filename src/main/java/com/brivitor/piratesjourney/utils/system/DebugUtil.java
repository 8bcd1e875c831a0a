/*
 * Thin wrappers over android.util.Log, one per priority level, each passing tag and message
 * straight through; LogException logs a throwable's full stack trace at error level instead of
 * only its message.
 */
package com.brivitor.piratesjourney.utils.system;

import android.util.Log;

public class DebugUtil {

    public static void LogVerbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void LogDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void LogInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void LogWarn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void LogErr(String tag, String message) {
        Log.e(tag, message);
    }

    public static void LogException(String tag, Throwable e) {
        Log.e(tag, Log.getStackTraceString(e));
    }
}
