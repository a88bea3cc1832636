package com.jalnotix.android.gaode.util;

/**
 * Helpers for the map SDK's search.
 */
public class AMapUtil {

    // True for null, empty or blank text.
    public static boolean IsEmptyOrNullString(String s) {
        return s == null || s.trim().length() == 0;
    }
}
