/*
 * Background worker that, when internet is available, downloads JSON from the URL Settings gives
 * for the app id and hands it to AppDataLoader. It then checks for a newer offline map or database
 * and posts a notification that opens SettingsActivity. onCreate makes it a foreground service on
 * Android O and later to meet the startForegroundService contract. onHandleIntent sets the
 * preferences, app id and loader that fetchJson and checkUpdates depend on. The show_notifications
 * extra, true by default, can suppress the notification while data is still applied.
 */
package com.beldario.appid1028.notifications;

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
import com.beldario.appid1028.preferences.SettingsActivity;
import com.beldario.appid1028.start.AppDataLoader;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class NewMapOrDbService extends IntentService {

    AppDataLoader appDataLoader;

    boolean showNotifications = true;
    MyPreferencesManager preferencesManager;
    private NotificationHelper notificationHelper;
    private String appId = "";

    public NewMapOrDbService() {
        super("NewMapOrDbService");

    }

    @Override
    public void onCreate() {
        super.onCreate();

        notificationHelper = new NotificationHelper(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent notificationIntent = new Intent(this, SplashActivity.class);

            // A minimal-importance notification on channel_info lets startForeground run before
            // the system's foreground deadline. IntentService stops itself once onHandleIntent
            // returns.
            Notification notification = notificationHelper.getNotification(getString(R.string.app_name), "", notificationIntent, "channel_info", "Info", NotificationManager.IMPORTANCE_MIN);
            startForeground(2, notification);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        showNotifications = intent.getBooleanExtra("show_notifications", true);
        preferencesManager = new MyPreferencesManager(this);

        appId = new Settings().getAppId(this);
        appDataLoader = new AppDataLoader(this, preferencesManager, appId);

        Helper helper = new Helper(this);
        // Without internet, nothing is fetched and no update check runs.
        if (helper.isInternetAvailable()) {
            Settings settings = new Settings();
            String url = settings.getCenterMenuUrl(appId);
            fetchJson(url);
        }
    }

    private void fetchJson(String url) {
        JSONObject appData = null;
        String body = null;

        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            Response response = client.newCall(request).execute();
            // The body is read before the success check, and string() consumes it, so it can be
            // read only once.
            body = response.body().string();
            // Only successful responses are parsed, and the cast expects a top-level JSON object.
            if (response.isSuccessful()) {
                JSONParser jsonParser = new JSONParser();
                appData = (JSONObject) jsonParser.parse(body);
                if (appData != null) {

                    appDataLoader.applyAppData(appData);
                }
            }
        } catch (IOException e) {
            FlurryUtil.onError("NewMapOrDbService", "makeRequest IOException", e);
        } catch (ParseException e) {
            FlurryUtil.onError("NewMapOrDbService", "makeRequest ParseException", e);
        }

        checkUpdates();
    }

    private void checkUpdates() {

        Helper helper = new Helper(this);
        // A map update takes priority. When one exists the database check is skipped, so a run
        // shows at most one notification.
        boolean mapHasUpdate = helper.isMapHaveUpdate();
        if (mapHasUpdate) {
            if (showNotifications)
                showUpdateNotification(getString(R.string.new_offline_map_is_available));
            return;
        }

        // The server build date saved for this app id is compared as text with getDbUpdateSeconds.
        // An empty server value or any difference counts as a new database.
        String key = "db_build_date_server_" + appId;
        String preference = preferencesManager.loadStringPreferences(key);
        String dbUpdateSeconds = String.valueOf(helper.getDbUpdateSeconds());
        if (dbUpdateSeconds.isEmpty() || !preference.equals(dbUpdateSeconds)) {
            if (showNotifications) {
                showUpdateNotification(getString(R.string.new_version_db_is_available));
            }
        }
    }

    private void showUpdateNotification(String title) {
        Log.d("NewMapOrDbService", "needUpdateFromService");
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("is_from_service", true);

        // Importance constants exist only from Android N, so older versions pass 0.
        int priority = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? NotificationManager.IMPORTANCE_DEFAULT : 0;

        notificationHelper.createNotification(title, getString(R.string.touch_to_renew), intent, "channel_new", getString(R.string.new_offline_map_is_available), priority);
    }
}
