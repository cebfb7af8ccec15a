package com.obvizo.v2.core.common.utils;

import android.app.PendingIntent;

public final class IntentUtils {

    private IntentUtils() {
    }

    /**
     * Android refuses a PendingIntent without a mutability flag from API 31.
     */
    public static int getPendingIntentFlags(int flags) {
        return flags | PendingIntent.FLAG_IMMUTABLE;
    }
}
