package com.neusoft.snap.utils;

import java.lang.reflect.Method;

/**
 * Reads a system build property (such as "ro.miui.ui.version.name") through
 * android.os.SystemProperties.
 */
public class BuildProperties {

    /**
     * The property's value, or null when it is not set or cannot be read.
     */
    public static String get(String key) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            String value = (String) get.invoke(null, key);
            return value == null || value.length() == 0 ? null : value;
        } catch (Exception e) {
            return null;
        }
    }
}
