package com.neusoft.snap.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats the time a list was last refreshed.
 */
public class TimeUtils {

    /**
     * For example "2015-06-01 14:05".
     */
    public static String getDateTimeStr(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(date);
    }
}
