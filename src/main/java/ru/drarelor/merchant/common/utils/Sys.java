/*
 * Formats epoch milliseconds as "yyyy-MM-dd HH:mm:ss" in the default time zone, using one shared
 * formatter.
 */
package ru.drarelor.merchant.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Sys {

	public static String formatDate(long time) {
		return dt.format(new Date(time));
	}

	static SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

}
