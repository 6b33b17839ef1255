/*
 * Reports whether the application context has a connected active network; a missing context,
 * connectivity service or active network each count as offline.
 */
package com.neusoft.snap.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.neusoft.nmaf.base.NMafApplication;

/**
 * Tells whether the device has a connected network, checked before each server call.
 */
public class CheckNetUtil {

    public static boolean isNetworkAvailable() {
        Context context = NMafApplication.getApplication();
        // Before the application object exists there is no context to ask, so this reports offline
        // rather than failing.
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
