/*
 * Keeps the application context in a static field from onCreate on. getAppContext returns null
 * before that.
 */
package com.obvizo.v2;

import android.app.Application;
import android.content.Context;

public class GBApplication extends Application {

    private static Context sAppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return sAppContext;
    }
}
