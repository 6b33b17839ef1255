package com.neusoft.nmaf.im.constant;

import android.os.Environment;

import java.io.File;

/**
 * Where the app keeps its files on the device's storage: the shared data directory, one data
 * directory per user, and the image directory. Each directory is made when first asked for.
 */
public class FilePathConstant {

    private static final String ROOT_DIR = "SnapCache";

    private static File getRootDir() {
        return mkdirs(new File(Environment.getExternalStorageDirectory(), ROOT_DIR));
    }

    /** Data shared by every user of the device (key-value stores, cookies). */
    public static File getBaseDataDir() {
        return mkdirs(new File(getRootDir(), "data"));
    }

    /** Data of the logged-in user; before anyone has logged in, the "_nouser" directory. */
    public static File getCurrentUserDataDir() {
        String userId = currentUserId();
        return mkdirs(new File(new File(getBaseDataDir(), "users"), userId.length() > 0 ? userId : "_nouser"));
    }

    /** Pictures taken or compressed for sending. */
    public static File getImagePath() {
        return mkdirs(new File(getRootDir(), "image"));
    }

    /**
     * UserProfileManager.getInstance().getCurrentUserId(), called by name: the profile manager
     * keeps its own store under getBaseDataDir, and this class stays free of the IM layer.
     */
    private static String currentUserId() {
        try {
            Class<?> c = Class.forName("com.neusoft.nmaf.im.UserProfileManager");
            Object manager = c.getMethod("getInstance").invoke(null);
            Object id = c.getMethod("getCurrentUserId").invoke(manager);
            return id == null ? "" : id.toString();
        } catch (Exception e) {
            throw new IllegalStateException("current user unknown", e);
        }
    }

    private static File mkdirs(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
