/*
 * Wraps Android's Log so that d writes only while the static debug flag is true, and e always
 * writes.
 */
package com.neusoft.saca.cloudpush.sdk.log;

import android.util.Log;

/**
 * 推送 SDK 的日志，debug 为 false 时只输出错误
 */
public class CPLog {

    public static boolean debug = false;

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
