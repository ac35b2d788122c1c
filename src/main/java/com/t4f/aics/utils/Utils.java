package com.t4f.aics.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLConnection;

public class Utils {
    private static final long MB = 1024 * 1024;
    /** Longest side, in pixels, of an image after compression for upload. */
    private static final int MAX_IMAGE_SIDE = 1280;

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /** The socket's and uploads' Authorization header: Basic with gameId:udid. */
    public static String headerValue() {
        String credentials = ConstantUtil.InitParams.gameId + ":" + ConstantUtil.InitParams.udid;
        return "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
    }

    /** The server's time: its time at connect plus what has passed since; the local time before. */
    public static long getRealTimeStamp() {
        if (ConstantUtil.BaseServerTimestamp <= 0) {
            return System.currentTimeMillis();
        }
        return ConstantUtil.BaseServerTimestamp + SystemClock.elapsedRealtime() - ConstantUtil.InitialTimestamp;
    }

    public static long getFileSizeInBytes(Context context, File file) {
        return file.length();
    }

    public static String getFileSize(Context context, long sizeInBytes) {
        return Formatter.formatFileSize(context, sizeInBytes);
    }

    public static boolean isFileSizeGreaterThan100MB(long sizeInBytes) {
        return isFileSizeGreaterThanMB(sizeInBytes, 100);
    }

    public static boolean isFileSizeGreaterThanMB(long sizeInBytes, int mb) {
        return sizeInBytes > mb * MB;
    }

    /**
     * The file to upload for the picked file: an image is scaled down to MAX_IMAGE_SIDE and saved
     * as JPEG in the cache dir; anything that is not an image by its name, or doesn't decode, goes as it is.
     */
    public static File getCompressBitmapPath(Context context, String path) {
        File source = new File(path);
        String type = URLConnection.guessContentTypeFromName(source.getName());
        if (type == null || !type.startsWith("image/")) {
            return source;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return source;
        }
        float scale = Math.min(1f, (float) MAX_IMAGE_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        File out = new File(context.getCacheDir(), "compressed_" + source.getName().replaceAll("\\.[^.]*$", "") + ".jpg");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            return out;
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
            return source;
        }
    }

    public static void showToast(Context context, String text) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
