/*
 * Converts request strings into numbers and dates, rejecting null, empty or unparsable input with
 * BadRequestException, and renders float arrays as one quoted list.
 */
package com.jalnotix.shared.utils;

import com.jalnotix.shared.exception.BadRequestException;

import java.util.Date;

public class DataConverterUtil {

	/**
	 * Null or empty arrays give null; otherwise the elements are joined by a comma and a space
	 * inside single quotes, so {1.5f, 2f} becomes '1.5, 2.0'.
	 */
	public static String arrayToString(float[] a) {
		String s;

		if (a == null || a.length == 0) {
			s = null;
		}
		else {
			StringBuilder b = new StringBuilder("'");
			
			b.append(a[0]);
			if(a.length > 1){
				for (int i = 1; i < a.length; i++)
					b.append(", ").append(a[i]);
				}
				b.append("'");
				s = b.toString();
		}

		return s;
	}

    /**
     * The empty check runs first so null never reaches Double.valueOf; a parse failure becomes
     * BadRequestException carrying the raw input.
     */
    public static double fromStringToDouble(String param) {
        if (StringUtil.isEmpty(param)) {
            throw new BadRequestException("null location param is not valid");
        }
        double result;
        try {
            result = Double.valueOf(param);
        } catch (NumberFormatException exception) {
            throw new BadRequestException("invalid input " + param);
        }
        return result;
    }
    
    /**
     * Same pattern for Long: text outside the long range, such as 9223372036854775808, fails to
     * parse and is rejected.
     */
    public static Long fromStringToLong(String param) {
        if (StringUtil.isEmpty(param)) {
            throw new BadRequestException("null param is not valid");
        }
        Long result;
        try {
        	result = Long.valueOf(param);
        } catch (NumberFormatException exception) {
            throw new BadRequestException("invalid input " + param);
        }
        return result;
    }
    
    /**
     * Reads the string as milliseconds since the epoch, so "1000" gives one second after the
     * epoch; formatted date text fails to parse and is rejected as invalid input.
     */
    public static Date fromStringToDate(String param) {
        if (StringUtil.isEmpty(param)) {
            throw new BadRequestException("null param is not valid");
        }
        Date result;
        try {
        	Long millseconds = Long.valueOf(param);
        	result = new Date(millseconds);
        } catch (NumberFormatException exception) {
            throw new BadRequestException("invalid input " + param);
        }
        return result;
    }
}
