/*
 * Refreshes the app's configuration from the server in the background. Each start runs
 * onHandleIntent on the service's worker thread. With a connection, it fetches the center-menu
 * JSON for the app id and hands an object result to AppDataLoader.applyAppData, which writes it to
 * preferences. From Android O, onCreate also puts the service in the foreground with a
 * minimal-importance notification.
 */
package com.beldario.appid1028.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.beldario.appid1028.R;
import com.beldario.appid1028.activities.SplashActivity;
import com.beldario.appid1028.helper.FlurryUtil;
import com.beldario.appid1028.helper.Helper;
import com.beldario.appid1028.helper.MyPreferencesManager;
import com.beldario.appid1028.helper.NotificationHelper;
import com.beldario.appid1028.helper.Settings;
import com.beldario.appid1028.start.AppDataLoader;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Refreshes the app's center-menu configuration in the background: fetches the JSON and applies
 * it to preferences through AppDataLoader, then stops (IntentService). Offline it does nothing.
 */
public class ConfigService extends IntentService {

    private static final String TAG = "ConfigService";

    public ConfigService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started through startForegroundService from Android O, so it enters the foreground at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationHelper(this).getNotification(getString(R.string.app_name), "",
                    new Intent(this, SplashActivity.class), "channel_info", "Info", NotificationManager.IMPORTANCE_MIN);
            startForeground(3, notification);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no connection no request is made, and the stored configuration stays as it is.
        if (!new Helper(this).isInternetAvailable()) {
            return;
        }
        String appId = new Settings().getAppId(this);
        try {
            Request request = new Request.Builder().url(Settings.getCenterMenuUrl(appId)).build();
            // This is a blocking call, which is acceptable because onHandleIntent does not run on
            // the main thread.
            Response response = new OkHttpClient().newCall(request).execute();
            String body = response.body().string();
            // A non-success status, or a body that is not a JSON object, changes nothing.
            if (response.isSuccessful()) {
                Object json = new JSONParser().parse(body);
                if (json instanceof JSONObject) {
                    new AppDataLoader(this, new MyPreferencesManager(this), appId).applyAppData((JSONObject) json);
                    Log.d(TAG, "configuration refreshed");
                }
            }
        } catch (Exception e) {
            // Network, parse and other errors are reported and swallowed, so the service still
            // ends normally.
            FlurryUtil.onError(TAG, "refresh", e);
        }
    }
}
