/*
 * Null-safe equality checks where two nulls count as equal and a single null does not.
 */
package com.jalnotix.shared.utils;

import java.util.Date;

public class CompareUtil {
	
	/**
	 * When src is non-null, the result is exactly src.equals(target).
	 */
	public static boolean compare(Object src, Object target) {
		if (src == null) {
			return target == null;
		} else {
			return src.equals(target);
		}
	} 

	/**
	 * Chosen over the Object overload when both arguments are statically Dates; two non-null dates
	 * match only on equal millisecond values, so two Dates built from 1000L are equal.
	 */
	public static boolean compare(Date src, Date target) {
		boolean result = false;
		if (src == null) {
			if (target == null) {
				result = true;
			} else {
				result = false;
			}
		} else {
			if (target == null) {
				result = false;
			} else {
				if (src.getTime() != target.getTime()) {
					result = false;
				} else {
					result = true;
				}
			}
		}
		return result;
	} 
}
