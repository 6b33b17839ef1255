package com.neusoft.nmaf.utils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Null-safe string helpers and the relative time texts shown in lists.
 */
public class NMafStringUtils {

    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** s, or defValue when s is null or empty. */
    public static String emptyUseDefault(String s, String defValue) {
        return isEmpty(s) ? defValue : s;
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsInnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean startWith(String s, String prefix) {
        return s != null && prefix != null && s.startsWith(prefix);
    }

    public static boolean startWithIgnoreCase(String s, String prefix) {
        return s != null && prefix != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /** The number in s, or 0 when s is not a number. */
    public static long toLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** The non-empty parts of s between separators; an empty array for an empty s. */
    public static String[] split(String s, String separator) {
        List<String> parts = spliterStr(s, separator);
        return parts.toArray(new String[parts.size()]);
    }

    public static List<String> spliterStr(String s, String separator) {
        List<String> rtn = new ArrayList<String>();
        if (isEmpty(s)) {
            return rtn;
        }
        int from = 0;
        while (from <= s.length()) {
            int at = s.indexOf(separator, from);
            if (at < 0) {
                at = s.length();
            }
            String part = s.substring(from, at).trim();
            if (part.length() > 0) {
                rtn.add(part);
            }
            from = at + separator.length();
        }
        return rtn;
    }

    /** Joins the items with separator, each one wrapped in quote (e.g. "'"; "" for none). */
    public static String mergeStr(Collection<String> items, String separator, String quote) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (String item : items) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(quote).append(item).append(quote);
            }
        }
        return sb.toString();
    }

    /** A byte count as text: B, KB, MB or GB with two decimals. */
    public static String formatFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024L * 1024) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "MB";
        }
        return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    /**
     * A "yyyy-MM-dd HH:mm:ss" time relative to now: 刚刚, n分钟前, n小时前, 昨天, 前天, n天前, or the
     * date itself when it is older than ten days. Text in another form is returned unchanged.
     */
    public static String friendly_time(String time) {
        Date date = toDate(time);
        if (date == null) {
            return time;
        }
        long diff = System.currentTimeMillis() - date.getTime();
        int days = daysBefore(date);
        if (days == 0) {
            if (diff < 60 * 1000L) {
                return "刚刚";
            } else if (diff < 60 * 60 * 1000L) {
                return diff / (60 * 1000L) + "分钟前";
            }
            return Math.max(1, diff / (60 * 60 * 1000L)) + "小时前";
        } else if (days == 1) {
            return "昨天";
        } else if (days == 2) {
            return "前天";
        } else if (days > 2 && days <= 10) {
            return days + "天前";
        }
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * The time of a conversation in the chat list: HH:mm today, 昨天 HH:mm yesterday, MM-dd this
     * year, yyyy-MM-dd before.
     */
    public static String friendly_time_im(String time) {
        Date date = toDate(time);
        if (date == null) {
            return time;
        }
        int days = daysBefore(date);
        if (days == 0) {
            return new SimpleDateFormat("HH:mm").format(date);
        } else if (days == 1) {
            return "昨天 " + new SimpleDateFormat("HH:mm").format(date);
        }
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        if (then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
            return new SimpleDateFormat("MM-dd").format(date);
        }
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    private static Date toDate(String time) {
        if (isEmpty(time)) {
            return null;
        }
        try {
            return new SimpleDateFormat(TIME_FORMAT).parse(time);
        } catch (ParseException e) {
            return null;
        }
    }

    /** Calendar days between date and today (0 today, 1 yesterday; negative in the future). */
    private static int daysBefore(Date date) {
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        clearTime(then);
        Calendar today = Calendar.getInstance();
        clearTime(today);
        return (int) Math.round((today.getTimeInMillis() - then.getTimeInMillis()) / (24 * 60 * 60 * 1000.0));
    }

    private static void clearTime(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }
}
