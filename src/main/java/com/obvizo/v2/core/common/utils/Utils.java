/*
 * Static helpers: a null-or-empty string check, under which blank text still counts as valid, and
 * a test for API 26 or newer.
 */
package com.obvizo.v2.core.common.utils;

import android.os.Build;

public final class Utils {

    private Utils() {
    }

    public static boolean isStringValid(String value) {
        return value != null && !value.isEmpty();
    }

    public static boolean hasOreo_API26() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
