package com.neusoft.snap.utils;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Helpers around the app's notifications.
 */
public class ServiceUtil {

    /**
     * Removes all notifications the app has shown in the status bar.
     */
    public static void clearNotification(Context context) {
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }
}
