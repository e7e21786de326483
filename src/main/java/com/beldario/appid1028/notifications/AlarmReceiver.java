/*
 * Handles its own daily alarm and the boot and package-replaced broadcasts. Each of these re-arms
 * the next day's alarm and sends Google Analytics an event saying whether fine location permission
 * is granted. Then, only on one weekday chosen by the device language, it starts the map/database
 * update service and ConfigService. Any other action is ignored.
 */
package com.beldario.appid1028.notifications;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldario.appid1028.helper.MyPreferencesManager;
import com.beldario.appid1028.helper.NotificationHelper;
import com.beldario.appid1028.helper.Settings;
import com.beldario.appid1028.services.ConfigService;

import java.util.Calendar;
import java.util.Locale;

public class AlarmReceiver extends BroadcastReceiver
{
    final String logTag = "AlarmReceiver";
    final int alarmCode = 45323;
    final int serviceCode = 3444;

    static private String channelUpdate = "channel_update";

    AlarmHelper alarmHelper;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        Log.d(logTag, "action: "+action);

        // Boot broadcasts are handled because alarms set through AlarmManager do not survive a
        // device restart.
        if (AlarmHelper.alarmAction.equals(action) || action.equals("android.intent.action.BOOT_COMPLETED") || action.equals("android.intent.action.QUICKBOOT_POWERON") || action.equals("android.intent.action.REBOOT") || action.equals("android.intent.action.MY_PACKAGE_REPLACED"))
        {
            alarmHelper = new AlarmHelper(context);

            // Scheduling comes first, so the chain of daily alarms continues even when the weekday
            // check below returns early.
            alarmHelper.setNextDayTask();

            Tracker tracker = GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker("UA-00000000-0");

            String appId = new Settings().getAppId(context);
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Gps")
                    .setAction("status: "+ hasLocationPermission(context))
                    .setLabel(appId)
                    .build());

            Log.d(logTag, "Point");

            int checkDay = 4;

            int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

            String lang = Locale.getDefault().getLanguage();

            // English checks Monday, Russian Tuesday, and every other language Wednesday. For
            // example, a device set to German starts the services only on Wednesdays.
            if(lang.equals("en"))
            {
                checkDay = Calendar.MONDAY;
            }
            else if(lang.equals("ru"))
            {
                checkDay = Calendar.TUESDAY;
            }
            else
            {
                checkDay = Calendar.WEDNESDAY;
            }

            // Both objects are created and dropped at once, so any effect comes from their
            // constructors.
            new MyPreferencesManager(context);

            new NotificationHelper(context);

            if(today != checkDay)
            {
                return;
            }

            startServiceCompat(context, NewMapOrDbService.class);
            startServiceCompat(context, ConfigService.class);
        }
    }

    /**
     * From Android O a background start must go through startForegroundService, and the service
     * then has to call startForeground promptly. NewMapOrDbService does this in onCreate.
     */
    private void startServiceCompat(Context context, Class<?> serviceClass) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, serviceClass));
        } else {
            context.startService(new Intent(context, serviceClass));
        }
    }

    /**
     * Before Marshmallow, permissions are granted at install time, so the check reports true.
     */
    private boolean hasLocationPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }
}
