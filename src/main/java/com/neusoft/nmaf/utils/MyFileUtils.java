package com.neusoft.nmaf.utils;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.neusoft.nmaf.common.NMafAppManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MyFileUtils {

    /** The file's text (UTF-8), or null when it cannot be read. */
    public static String readTxtFile(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(in);
        }
    }

    /** Writes text (UTF-8) to file, replacing it and making its directory when missing. */
    public static void saveTxtFile(File file, String text) {
        if (text == null) {
            return;
        }
        OutputStream out = null;
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            out = new FileOutputStream(file);
            out.write(text.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(out);
        }
    }

    /**
     * The file path of a picked file: the path of a file: URI, or the media store's data column
     * of a content: URI (looked up through the current activity); null when there is none.
     */
    public static String getFilePathFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        if (uri.getScheme() == null || "file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        Activity activity = NMafAppManager.getAppManager().currentActivity();
        if (activity == null) {
            return null;
        }
        Cursor cursor = activity.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** Deletes dir with everything in it. */
    public static void dirDelete(File dir) {
        deleteFileOrDirs(dir);
    }

    /** Deletes each file, and each directory with everything in it. */
    public static void deleteFileOrDirs(File... files) {
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f == null || !f.exists()) {
                continue;
            }
            if (f.isDirectory()) {
                deleteFileOrDirs(f.listFiles());
            }
            f.delete();
        }
    }

    /** Bytes taken by the files, counting everything inside the directories among them. */
    public static long calculateCommonFileSize(File... files) {
        long size = 0;
        if (files == null) {
            return 0;
        }
        for (File f : files) {
            if (f == null || !f.exists()) {
                continue;
            }
            size += f.isDirectory() ? calculateCommonFileSize(f.listFiles()) : f.length();
        }
        return size;
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
