/*
 * Checks a password's format, rejecting null or empty input before the regex runs.
 */
package com.jalnotix.utils;

import android.text.TextUtils;

public class PatternUtils {

	public static boolean isPasswordValid(String password) {

		if (TextUtils.isEmpty(password)) {
			return false;
		}

		String regex = "^[0-9a-zA-Z_]{6,14}$"; // 6 to 14 letters, digits or underscores
		// matches tests the whole string, so abc_123 passes while abc-123 and abc12 fail.
		return password.matches(regex);
	}
}
