package com.neusoft.snap.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the screens: sizes, durations, times, list heights and a plain alert.
 */
public class Utils {

    /**
     * A byte count for display: "512.00KB", "1.50MB" or "2.00GB" (sizes under 1 KB show in KB).
     */
    public static String bytes2kb(long bytes) {
        DecimalFormat format = new DecimalFormat("0.00");
        double kb = bytes / 1024.0;
        if (kb < 1024) {
            return format.format(kb) + "KB";
        }
        double mb = kb / 1024.0;
        if (mb < 1024) {
            return format.format(mb) + "MB";
        }
        return format.format(mb / 1024.0) + "GB";
    }

    /**
     * Now, as "yyyy-MM-dd HH:mm:ss".
     */
    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    /**
     * The length of a voice message in seconds, shown as for example 5".
     */
    public static String getVoiceLengthStr(int seconds) {
        return seconds + "\"";
    }

    /**
     * Rounds to the nearest whole number; null gives 0.
     */
    public static int roundToInteger(Double value) {
        return value == null ? 0 : (int) Math.round(value);
    }

    /**
     * Makes a list placed inside a scroll view as tall as all its rows, so that none is cut off.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(0, 0);
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        listView.setLayoutParams(params);
    }

    /**
     * Shows the message in an alert with one button that closes it.
     */
    public static void showAlertDialog(Context context, String message) {
        new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
