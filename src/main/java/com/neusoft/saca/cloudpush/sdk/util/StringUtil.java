/*
 * Treats null and the zero-length string as empty; whitespace alone is not.
 */
package com.neusoft.saca.cloudpush.sdk.util;

public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
