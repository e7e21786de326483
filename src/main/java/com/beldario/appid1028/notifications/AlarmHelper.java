/*
 * Schedules one wake-up broadcast to AlarmReceiver at a random afternoon time on the next day.
 * Every call builds the same PendingIntent (same receiver, action and request code) with
 * FLAG_UPDATE_CURRENT, so a new schedule replaces the pending one instead of adding a second
 * alarm. From KitKat on, setExact is used because plain set may be deferred there.
 */
package com.beldario.appid1028.notifications;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.Random;

public class AlarmHelper
{
    private final String logTag = "AlarmHelper";

    private AlarmManager alarmManager;
    private Context context;

    /**
     * AlarmReceiver compares incoming actions with this value to recognise its own alarm.
     */
    public static String alarmAction = "com.beldario.alarm_action";
    private final int requestCode = 0x92;

    public AlarmHelper(Context context)
    {
        Log.d(logTag, "Constructor call");
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.context = context;
    }

    private PendingIntent createPendingIntent()
    {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(alarmAction);

        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Calendar getNextDayCalendar() 
    {
        Calendar calendar = Calendar.getInstance();
        // The ranges are inclusive: hour 14–17, minute 0–45 and second 0–60. A second of 60 rolls
        // into the next minute because Calendar is lenient by default. Milliseconds are kept from
        // the current time.
        calendar.set(Calendar.HOUR_OF_DAY, randomBetween(14, 17));
        calendar.set(Calendar.MINUTE, randomBetween(0, 45));
        calendar.set(Calendar.SECOND, randomBetween(0, 60));
        // Adding to DAY_OF_WEEK advances the date by one day, across month and year ends too, so
        // the alarm is always tomorrow, never later today.
        calendar.add(Calendar.DAY_OF_WEEK, 1);
        return calendar;
    }
    
    public void setNextDayTask()
    {
        Log.d(logTag, "setNextDayTask call");

        Calendar calendar = getNextDayCalendar();
        PendingIntent pendingIntent = createPendingIntent();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            setExactAlarm(alarmManager, calendar.getTimeInMillis(), pendingIntent);
        } 
        else
        {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
        // The log prints DAY_OF_WEEK as Calendar's number, where Sunday is 1.
        Log.d(logTag, "Set alarm at: "+calendar.get(Calendar.HOUR_OF_DAY)+":"+calendar.get(Calendar.MINUTE)+", "+calendar.get(Calendar.DAY_OF_WEEK));
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setExactAlarm(AlarmManager alarmManager, long timeMillis, PendingIntent pendingIntent)
    {
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeMillis, pendingIntent);
    }
    
    private int randomBetween(int start, int end)
    {
        Random random = new Random();
        // The bound is end - start + 1, so both ends can occur. For example, randomBetween(14, 17)
        // returns 14, 15, 16 or 17.
        return start + random.nextInt(end - start + 1);
    }

}
