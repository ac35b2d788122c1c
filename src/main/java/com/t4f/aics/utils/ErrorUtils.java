/*
 * Logs the exception with its stack trace; a null message logs as the text null.
 */
package com.t4f.aics.utils;

import android.util.Log;

public class ErrorUtils {
    public static void printExceptionInfo(Exception exception) {
        Log.e("aics.ErrorUtils", String.valueOf(exception.getMessage()), exception);
    }
}
