/*
 * Scales dp by the display density and sp by the scaled density, which follows the user's font
 * size. Adding 0.5 before truncating rounds to the nearest pixel: 11dp at density 1.5 gives 16.5 +
 * 0.5 = 17.
 */
package com.jalnotix.android.activity.find.utils;

import android.content.Context;

/**
 * dp and sp to pixel conversions.
 */
public class FontDisplayUtil {

    public static int dip2px(Context context, float dipValue) {
        return (int) (dipValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int sp2px(Context context, float spValue) {
        return (int) (spValue * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }
}
