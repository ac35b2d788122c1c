/*
 * Reads game data from the APK's assets and from the main expansion (OBB) zip, writes it out to
 * disk, and also formats locale names and byte sizes. Asset copying walks folders recursively
 * through copyAsset. The OBB methods share the one cached ZipFile that openMainObb opens lazily,
 * so CheckCanReadObbFile and CopyFolderInMainObb reuse a single handle until ExitObbFile closes
 * and clears it. unZipObbFile instead opens its own zip from the given path and closes it when
 * done. Every file is written through writeFile, which creates parent folders first, and I/O
 * failures are logged and turned into false or an empty string rather than thrown.
 */
package com.minelor.engine.utils.data;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import com.minelor.enginenew.utils.system.DebugUtil;
import com.minelor.woman.B1GameActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Asset, OBB and formatting helpers. The main OBB is the zip at
 * <external storage>/Android/obb/<package>/main.<versionCode>.<package>.obb; it is opened once and
 * kept until ExitObbFile.
 */
public class DataUtils {
    private static final String TAG = "DataUtils";

    /**
     * The cached main OBB handle; null means it is not opened yet, was closed, or the last open
     * failed, so the next openMainObb call tries again.
     */
    private static ZipFile mainObb;

    /** The whole asset as UTF-8 text, or "" when it can't be read. */
    public static String LoadAssetsStr(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            // readAll collects the whole stream before decoding, so a multibyte UTF-8 character
            // split across two 8192-byte reads still decodes correctly.
            return new String(readAll(in), "UTF-8");
        } catch (IOException e) {
            DebugUtil.LogException(TAG, e);
            return "";
        }
    }

    /** Language and country of the default locale, such as en_US or zh_CN; the language alone without a country. */
    public static String getDeviceLanguage() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        // A locale with language "fr" and an empty country gives just "fr".
        return country.isEmpty() ? locale.getLanguage() : locale.getLanguage() + "_" + country;
    }

    /** Example: 1536 gives "1.50 KB", 3221225472 gives "3.00 GB". */
    public static String formatSize(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        // Divides by 1024 until the value is below 1024 or the largest unit is reached, so sizes
        // past TB stay in TB: 2^50 bytes is divided four times to 1024 and prints "1024.00 TB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Plain bytes print as the raw long with no decimals, so 1023 gives "1023 B" and a
        // negative size skips the loop and prints as bytes. Locale.US keeps the decimal point a
        // dot on devices whose locale uses a comma.
        return unit == 0 ? size + " B" : String.format(Locale.US, "%.2f %s", value, units[unit]);
    }

    /** Copies the asset folder srcName, with its subfolders, into the folder dstName. */
    public static boolean CopyAssetsDir(Activity activity, String srcName, String dstName) {
        try {
            copyAsset(activity.getAssets(), srcName, new File(dstName));
            return true;
        } catch (IOException e) {
            DebugUtil.LogException(TAG, e);
            return false;
        }
    }

    private static void copyAsset(AssetManager assets, String src, File dst) throws IOException {
        // A null or empty child list is taken to mean src is a file, so an empty asset folder is
        // also opened as a file.
        String[] children = assets.list(src);
        if (children == null || children.length == 0) {
            try (InputStream in = assets.open(src)) {
                writeFile(in, dst);
            }
            return;
        }
        // Makes the folder, then recurses into each child with its asset path joined by "/" and
        // the same name under dst.
        dst.mkdirs();
        for (String child : children) {
            copyAsset(assets, src + "/" + child, new File(dst, child));
        }
    }

    /** Copies each file under the folder srcName of the main OBB into the folder dstName. */
    public static boolean CopyFolderInMainObb(Activity activity, String srcName, String dstName) {
        ZipFile zip = openMainObb(activity);
        if (zip == null) {
            return false;
        }
        // The trailing slash keeps "data" from matching a sibling such as "data2/". Cutting the
        // prefix rebuilds the path below srcName under dstName: prefix "maps/" and entry
        // "maps/a/b.bin" give dstName/a/b.bin.
        String prefix = srcName.endsWith("/") ? srcName : srcName + "/";
        try {
            boolean found = false;
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                // Directory entries are skipped because writeFile creates the parent folders of
                // each file it writes.
                if (entry.isDirectory() || !entry.getName().startsWith(prefix)) {
                    continue;
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    writeFile(in, new File(dstName, entry.getName().substring(prefix.length())));
                }
                found = true;
            }
            // This is also false when the OBB opened but had no file under srcName.
            return found;
        } catch (IOException e) {
            DebugUtil.LogException(TAG, e);
            return false;
        }
    }

    /**
     * Unzips the OBB at the given path into the game's files dir. With overwrite false, files that
     * are already there are kept.
     */
    public static boolean unZipObbFile(String obbFilePath, Boolean overwrite) {
        // The destination comes from the static game activity, so B1GameActivity.gameActivity must
        // be set before this is called.
        File dstDir = B1GameActivity.gameActivity.getFilesDir();
        try (ZipFile zip = new ZipFile(obbFilePath)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                File out = new File(dstDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else if (overwrite || !out.exists()) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        writeFile(in, out);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            DebugUtil.LogException(TAG, e);
            return false;
        }
    }

    /** Closes the main OBB if it is open. */
    public static boolean ExitObbFile() {
        if (mainObb != null) {
            try {
                mainObb.close();
            } catch (IOException e) {
                DebugUtil.LogException(TAG, e);
                return false;
            } finally {
                // Cleared in finally, so even after a failed close the next openMainObb opens a
                // fresh handle instead of returning the closed one.
                mainObb = null;
            }
        }
        return true;
    }

    /** Whether the main OBB exists and opens as a zip. */
    public static boolean CheckCanReadObbFile() {
        // Opening the zip is the check. On success the handle stays open and cached for later OBB
        // calls.
        return openMainObb(B1GameActivity.gameActivity) != null;
    }

    private static synchronized ZipFile openMainObb(Activity activity) {
        if (mainObb == null) {
            try {
                String pkg = activity.getPackageName();
                // The file name must match the installed versionCode: package p at versionCode 12
                // looks for Android/obb/p/main.12.p.obb.
                int versionCode = activity.getPackageManager().getPackageInfo(pkg, 0).versionCode;
                File obb = new File(Environment.getExternalStorageDirectory(),
                        "Android/obb/" + pkg + "/main." + versionCode + "." + pkg + ".obb");
                mainObb = new ZipFile(obb);
            } catch (Exception e) {
                DebugUtil.LogException(TAG, e);
            }
        }
        return mainObb;
    }

    private static void writeFile(InputStream in, File dst) throws IOException {
        // parent is null only for a bare relative name with no folder part.
        File parent = dst.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of stream, and only n bytes are written, since the last read
            // may fill the buffer only partly.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
