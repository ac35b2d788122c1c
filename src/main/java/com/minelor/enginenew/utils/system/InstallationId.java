package com.minelor.enginenew.utils.system;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * An id made once per install: a random UUID written to the INSTALLATION file in the app's files
 * dir and read back from there afterwards.
 */
public class InstallationId {
    private static final String INSTALLATION = "INSTALLATION";
    private static String sId = null;

    public static synchronized String id(Context context) {
        if (sId == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists()) {
                    FileOutputStream out = new FileOutputStream(installation);
                    out.write(UUID.randomUUID().toString().getBytes());
                    out.close();
                }
                RandomAccessFile f = new RandomAccessFile(installation, "r");
                byte[] bytes = new byte[(int) f.length()];
                f.readFully(bytes);
                f.close();
                sId = new String(bytes);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return sId;
    }
}
