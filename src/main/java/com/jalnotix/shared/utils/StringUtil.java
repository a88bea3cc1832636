/*
 * String helpers for an empty test and for grouping thousands.
 */
package com.jalnotix.shared.utils;

import java.text.DecimalFormat;

public class StringUtil {

	private static DecimalFormat formatter = new DecimalFormat("#,###");

	/**
	 * DecimalFormat is not thread-safe, so each call locks the shared formatter; 1234567 becomes
	 * 1,234,567 in a locale that groups with commas.
	 */
	public static String separateWithComma(long value) {
		synchronized (formatter) { return formatter.format(value); }
	}
	
	public static boolean isEmpty(String str) {
		return str == null || "".equals(str);
	}	
	
}
