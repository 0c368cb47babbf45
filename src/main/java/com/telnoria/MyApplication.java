/*
 * Keeps the application context in a static field from onCreate on; getAppContext returns null
 * before that.
 */
package com.telnoria;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

public class MyApplication extends MultiDexApplication {
    private static Context context;
    public static Context getAppContext() {
        return context;
    }
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
