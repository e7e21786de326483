/*
 * Wraps the notification service. The constructor makes sure three channels exist, getNotification
 * builds a notification that opens an activity when tapped, and createNotification posts it.
 * getNotification also runs channel creation, so a channel id outside the three is created on
 * first use with the name and importance given there.
 */
package com.beldario.appid1028.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.beldario.appid1028.R;

/**
 * Builds and posts the app's notifications. From Android O each goes to a channel, created here
 * when missing; the importance argument is the channel's importance (or the priority before O).
 */
public class NotificationHelper {

    private static final int UPDATE_NOTIFICATION_ID = 1;

    private final Context context;
    private final NotificationManager manager;

    public NotificationHelper(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The three fixed channels are made up front so they exist before any notification is
        // posted. channel_info gets minimum importance and the other two get default importance.
        createChannel("channel_info", context.getString(R.string.helper_channel_info), NotificationManager.IMPORTANCE_MIN);
        createChannel("channel_new", context.getString(R.string.helper_channel_new), NotificationManager.IMPORTANCE_DEFAULT);
        createChannel("channel_update", context.getString(R.string.helper_channel_update), NotificationManager.IMPORTANCE_DEFAULT);
    }

    private void createChannel(String channelId, String channelName, int importance) {
        // Below Android O there are no channels, so nothing happens. An existing channel is left
        // as it is, so a later call for the same id with another name or importance has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(new NotificationChannel(channelId, channelName, importance));
        }
    }

    /**
     * A notification that opens the intent's activity when touched.
     */
    public Notification getNotification(String title, String text, Intent intent, String channelId, String channelName, int importance) {
        createChannel(channelId, channelName, importance);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 is used with FLAG_UPDATE_CURRENT. If a later notification carries an
        // intent equal to an earlier one (Intent.filterEquals), the extras of the earlier pending
        // intent are replaced as well.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setPriority(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? NotificationCompat.PRIORITY_DEFAULT : importance)
                .setAutoCancel(true)
                .build();
    }

    public void createNotification(String title, String text, Intent intent, String channelId, String channelName, int importance) {
        // Every notification is posted under id 1, so each new one replaces the one shown before.
        manager.notify(UPDATE_NOTIFICATION_ID, getNotification(title, text, intent, channelId, channelName, importance));
    }
}
