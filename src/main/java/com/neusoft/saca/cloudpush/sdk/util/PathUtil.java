/*
 * Returns files/cloudpush/appKey under the app's private storage, creating any missing levels; the
 * mkdirs result is not checked.
 */
package com.neusoft.saca.cloudpush.sdk.util;

import android.content.Context;

import java.io.File;

/**
 * 推送 SDK 的文件目录
 */
public class PathUtil {

    /** 建立该 appKey 存放推送文件的目录 */
    public static File initDirs(String appKey, Context context) {
        File dir = new File(new File(context.getFilesDir(), "cloudpush"), appKey);
        dir.mkdirs();
        return dir;
    }
}
