/*
 * Static string helpers: joining with commas, random tokens from SecureRandom, "{key}"
 * substitution and date formatting.
 */
package com.neusoft.nmaf.utils;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CommonUtils {

    private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The items joined with commas; one item gives that item itself. */
    public static String List2String(List<String> list) {
        StringBuilder sb = new StringBuilder();
        // A null or empty list gives ""; ["a","b"] gives "a,b", and a null item is written as
        // "null".
        if (list != null) {
            for (String s : list) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(s);
            }
        }
        return sb.toString();
    }

    /** length random lower-case letters and digits. */
    public static String getRandomStr(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is picked uniformly from the 36 in RANDOM_CHARS; a length of zero
            // gives "".
            sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    /** Replaces each "{key}" in template with the map's value for key. */
    public static String replaceStr(String template, Map<String, String> values) {
        String rtn = template;
        if (rtn != null && values != null) {
            for (Map.Entry<String, String> e : values.entrySet()) {
                // A literal replace, not a regex. A null value deletes its placeholder. Keys are
                // applied in the map's iteration order, so a value that contains another "{key}"
                // can be replaced in turn.
                rtn = rtn.replace("{" + e.getKey() + "}", e.getValue() == null ? "" : e.getValue());
            }
        }
        return rtn;
    }

    public static String long2DateStringByFormat(long time, String format) {
        // A new formatter for each call, using the default locale and time zone; a bad pattern
        // throws IllegalArgumentException.
        return new SimpleDateFormat(format).format(new Date(time));
    }
}
