/*
 * Formats millisecond timestamps as "yyyy-MM-dd HH:mm:ss" strings in the default time zone. Both
 * methods return the same full date and time for a given value, and a null argument fails when it
 * is unboxed.
 */
package com.neusoft.snap.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

	public static String fomateTime(Long notifyTime) {
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat dateformat2 = new SimpleDateFormat("HH:mm:ss");
		SimpleDateFormat dateformat3 = new SimpleDateFormat("MM-dd HH:mm");
		return dateformat.format(new Date(notifyTime));
	}

	public static String isToday(Long notifyTime) {
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat dateformat2 = new SimpleDateFormat("HH:mm:ss");
		SimpleDateFormat dateformat3 = new SimpleDateFormat("MM-dd HH:mm");
		return dateformat.format(new Date(notifyTime));
	}
}
