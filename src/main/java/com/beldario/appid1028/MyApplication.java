/*
 * Keeps a static application context for code that has no Android context of its own, and
 * schedules the next daily alarm each time the process starts.
 */
package com.beldario.appid1028;

import android.app.Application;
import android.content.Context;

import com.beldario.appid1028.notifications.AlarmHelper;

/**
 * The application: keeps the application context for static helpers (PrefsIoUtil) and arms the
 * daily update alarm on every start (AlarmHelper replaces any alarm already pending).
 */
public class MyApplication extends Application {

    /**
     * Null until onCreate runs; it holds the application context, which lives as long as the
     * process, so no activity is kept alive by it.
     */
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        new AlarmHelper(this).setNextDayTask();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
