/*
 * Holds the URI scheme prefix that the app's deep links start with.
 */
package com.obvizo.v2;

public final class CommonConstants {

    public static final String DEEP_LINKING_CUSTOM_SCHEME = "obvizov2://";

    private CommonConstants() {
    }
}
