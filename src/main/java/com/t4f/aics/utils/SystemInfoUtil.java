/*
 * Reads the model, brand, OS release and the default locale's language code from the platform on
 * every call, caching nothing.
 */
package com.t4f.aics.utils;

import android.os.Build;

import java.util.Locale;

/**
 * Device facts sent to the support server.
 */
public class SystemInfoUtil {
    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }
}
