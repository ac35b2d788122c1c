/*
 * Thin wrappers over android.util.Log that fix the level for each call: error, debug, verbose or
 * info.
 */
package com.minelor.enginenew.utils.system;

import android.util.Log;

/**
 * Log helpers used across the game shell.
 */
public class DebugUtil {
    public static void LogException(String tag, Exception e) {
        // String.valueOf turns a null exception message into the text "null"; the stack trace is
        // logged with the throwable.
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }

    public static void LogErr(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void LogDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void LogVerbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void LogInfo(String tag, String msg) {
        Log.i(tag, msg);
    }
}
