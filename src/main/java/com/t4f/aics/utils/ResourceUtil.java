/*
 * Resolves resource ids by name and type in the host app's package, so the SDK's resources must be
 * merged into the app.
 */
package com.t4f.aics.utils;

import android.content.Context;

/**
 * Looks resources up by name, so the SDK's code needs no R class of its own.
 */
public class ResourceUtil {
    public static int getId(Context context, String name) {
        return get(context, name, "id");
    }

    public static int getLayoutId(Context context, String name) {
        return get(context, name, "layout");
    }

    public static int getStringId(Context context, String name) {
        return get(context, name, "string");
    }

    public static int getStyle(Context context, String name) {
        return get(context, name, "style");
    }

    public static int getDrawableId(Context context, String name) {
        return get(context, name, "drawable");
    }

    /**
     * getIdentifier returns 0 for a name or type it can't find, and callers get that 0 unchecked.
     */
    public static int get(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
