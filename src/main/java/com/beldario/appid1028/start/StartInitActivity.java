/*
 * Runs the database step of the start screen. Once a menu json is settled, it compares the stored
 * database hash with the server's and decides whether to fetch the SQLite file. After that it
 * either opens the map screen or simply finishes. Control passes from onMainMenuLoaded to
 * checkDbUpdate, which ends either in startMainActivity or in checkAndDownloadDb. That method
 * probes the URL on a background thread, checks free space, registers the download receiver and
 * hands the file to DownloadHelper. State is shared through fields that a subclass fills, chiefly
 * json and noInternet, and through preferences keyed by the app id.
 */
package com.beldario.appid1028.start;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid1028.R;
import com.beldario.appid1028.activities.SearchGlActivity;
import com.beldario.appid1028.database.MarkersTable;
import com.beldario.appid1028.tools.MapStartHelper;
import com.beldario.appid1028.helper.DownloadHelper;
import com.beldario.appid1028.helper.FirebaseUtil;
import com.beldario.appid1028.helper.Helper;
import com.beldario.appid1028.helper.MyPreferencesManager;
import com.beldario.appid1028.helper.ProgressManager;
import com.beldario.appid1028.helper.Settings;
import com.beldario.appid1028.mode.MapModeResolver;
import com.beldario.appid1028.objects.MyGeoPoint;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.json.simple.JSONObject;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

public class StartInitActivity extends Activity {

    protected JSONObject json;
    protected MyPreferencesManager preferences;
    protected FirebaseUtil firebase;
    /**
     * Empty until onCreate reads it from Settings; it is part of every per-app preference key used
     * here.
     */
    protected String appId = "";
    protected MapStartHelper expansionFiles;
    public DownloadHelper downloadHelper;
    protected TextView statusText;
    protected ProgressManager progressManager;
    protected ProgressBar dbProgressBar;
    protected TextView dbProgressText;
    private ProgressBar progressBar;
    /**
     * Set by the first startMainActivity call, so later calls from the URL probe, the download
     * failure path or checkDbState do nothing.
     */
    protected boolean launched = false;
    /**
     * Server-reported database size loaded from preferences in checkDbUpdate and passed on to
     * checkAndDownloadDb.
     */
    protected float dbSize;
    private Intent mainIntent;
    /**
     * Hash of the last saved database for this app id. An empty value is treated as a new user
     * when choosing log events, the update path and the extras passed to the main screen.
     */
    protected String oldHash = "";
    /**
     * Set to true by a subclass when the menu json could not be fetched; checkAndDownloadDb then
     * skips the download at once.
     */
    protected boolean noInternet = false;
    /**
     * Taken from the json's sqlite_hash key; it stays null when the key is absent, and saveDbHash
     * then writes nothing.
     */
    private String dbHash;
    private StartDownloadReceiver downloadReceiver;
    private Helper helper;
    public android.support.b.a.a.a_2 logger;

    public StartInitActivity() {
        this.logger = new android.support.b.a.a.a_2("StartInitActivity");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = new MyPreferencesManager(this);
        setContentView(R.layout.start);
        firebase = new FirebaseUtil();
        appId = new Settings().getAppId(this);
        helper = new Helper(this);
        // Unzip progress from the expansion helper is shown in the status line as "Unzip:
        // <status>".
        expansionFiles = new MapStartHelper(this, appId, preferences) {
            @Override
            public void updateZipStatus(final String status) {
                // The helper may report from a worker thread, and views must be updated on the UI
                // thread.
                StartInitActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // statusText is only assigned further down in onCreate, so a report that
                        // arrives before then finds it null.
                        if (StartInitActivity.this.statusText != null) {
                            StartInitActivity.this.statusText.setText(String.format("Unzip: %s", status));
                        }
                    }
                });
            }
        };
        progressManager = new ProgressManager(this, preferences);
        progressBar = (ProgressBar) findViewById(R.id.start_progressBar);
        dbProgressBar = (ProgressBar) findViewById(R.id.start_progressBarDb);
        dbProgressText = (TextView) findViewById(R.id.start_progressBarDb_int);
        mainIntent = new Intent(this, SearchGlActivity.class);
        statusText = (TextView) findViewById(R.id.start_launchstatus);
        downloadHelper = new DownloadHelper(this);
        downloadReceiver = new StartDownloadReceiver(this, downloadHelper, preferences, firebase);
        // Same key that saveDbHash writes, so a hash saved on one launch becomes oldHash on the
        // next.
        final String hashName = "sqlite_hash_" + appId;
        oldHash = preferences.loadStringPreferences(hashName);
        downloadReceiver.setOldHash(oldHash);
    }

    /**
     * Called once the menu json is settled (loaded, applied or absent); goes on to the database
     * check.
     */
    protected void onMainMenuLoaded() {
        checkDbUpdate();
    }

    protected void checkDbUpdate() {
        Log.d("StartInitActivity", "Проверяем, что с БД");
        //send data to firebase
        if (oldHash.equals("")) {
            firebase.logEvent("start_checkIsDbUpdateNeed", new Bundle());
        } else {
            firebase.logEvent("start_old_checkIsDbUpdateNeed", new Bundle());
        }

        dbSize = preferences.loadFloatPreferences("db_size_server");
        Settings settings = new Settings();
        String sqliteUrl = settings.getSqliteUrl(this);
        // A null json means no server data was applied, for example when a subclass found a stored
        // build date and skipped the fetch; the database step is then skipped entirely.
        if (this.json == null) {
            Log.d("StartInitActivity", "Есть json, но нет БД");
            startMainActivity();
            return;
        }

        // Any value is turned into text; if the key is missing, dbHash keeps whatever it held
        // before.
        Object hash = json.get("sqlite_hash");
        if (hash != null) {
            dbHash = hash.toString();
        }
        if (dbHash != null) {
            //check hash in downloadReceiver
            downloadReceiver.setDbHash(dbHash);
        }

        //is new user case?
        if (oldHash.equals("")) {
            Log.d("StartInitActivity", "newUserCase");
            downloadDbIfNeeded(sqliteUrl);
        } else {
            int isDbNeedUpdate = preferences.loadIntPreferences("is_db_need_update");
            if (isDbNeedUpdate == 1) {
                checkAndDownloadDb(dbSize, sqliteUrl);
            } else {
                Log.d("StartInitActivity", "oldHash: "+oldHash);
                // load main activity
                startMainActivity();
            }
        }
    }

    /**
     * Finishes the start screen and, when requested, opens SearchGlActivity. Most skip and failure
     * branches in this class end here.
     */
    protected void startMainActivity() {
        if (!launched) {
            launched = true;

            //go to full progress status
            progressBar.setProgress(100);
            //set flag preferences map, that is map activity
            preferences.saveIntPreferences("map_setting_type_user", MapModeResolver.MODE_MAP);

            // Extras from the launching intent are copied to the map intent, with defaults of
            // false when absent.
            boolean isNeedOpenMap = getIntent().getBooleanExtra("is_need_easymap_activity", false);
            boolean refreshMap = getIntent().getBooleanExtra("refresh_map", false);
            mainIntent.putExtra("refresh_map", refreshMap);

            Serializable myGeoPoint = getIntent().getSerializableExtra("my_geo_point");
            if (myGeoPoint != null) {
                // The cast assumes that any my_geo_point extra was written as a MyGeoPoint.
                MyGeoPoint point = (MyGeoPoint) myGeoPoint;
                mainIntent.putExtra("zoom", point.getZoom());
                mainIntent.putExtra("label", point.getLabel());
                mainIntent.putExtra("latitude", point.getLatitude());
                mainIntent.putExtra("longitude", point.getLongitude());
            }

            // Without is_need_easymap_activity the screen only finishes and no new activity
            // starts.
            if (isNeedOpenMap) {
                Log.d("StartInitActivity", "Start MainActivity");
                try {
                    mainIntent.putExtra("map_trigger", "offline_map");

                    if (oldHash.equals("")) {
                        mainIntent.putExtra("is_new_from_start", true);
                    } else {
                        mainIntent.putExtra("is_old_from_start", true);
                    }

                    startActivity(mainIntent);
                    // and finish this one
                    finish();
                } catch (IllegalArgumentException iae) {
                    Log.e("StartInitActivity", iae.getMessage()+"");
                }
            } else {
                // done here, exit
                finish();
            }
            // unregister receiver too
            if (downloadReceiver != null) {
                // unregisterReceiver throws IllegalArgumentException when the receiver was never
                // registered, as on every path that skips the download.
                try {
                    this.unregisterReceiver(downloadReceiver);
                } catch (IllegalArgumentException iae) {
                }
            }
        }
    }

    /**
     * Saves the database hash from the server and clears the update flag.
     */
    private void saveDbHash() {
        // With no server hash, neither the hash nor the update flag is touched.
        if (dbHash != null && !dbHash.equals("")) {
            //save hash to preferences
            String hashName = "sqlite_hash_" + new Settings().getAppId(this);
            preferences.saveStringPreferences(hashName, dbHash);
            // no more update required
            preferences.saveIntPreferences("is_db_need_update", 0);
        }
    }

    /**
     * Downloads the database unless a patch expansion file exists.
     *
     * @param sqliteUrl
     */
    private void downloadDbIfNeeded(String sqliteUrl) {
        // The database is fetched only when no PATCH expansion file is found; otherwise the server
        // hash is recorded as current without any download.
        if (expansionFiles.getAPKExpansionFiles(MapStartHelper.PATCH).isEmpty()) {
            checkAndDownloadDb(dbSize, sqliteUrl);
        } else {
            saveDbHash();
            startMainActivity();
        }
    }

    protected void checkAndDownloadDb(float dbSizeFixed, String sqliteUrl) {
        Log.d("StartInitActivity", "sqliteUrl: " + sqliteUrl);

        // Checks run in this order: connectivity flag, storage permission on Android 6.0 and
        // later, non-empty URL, URL probe, free space. The first one that fails opens the main
        // screen.
        if (noInternet) {
            Log.d("StartInitActivity", "Skip downloading, bad internet connection");
            startMainActivity();
            return;
        }

        // Runtime permission checks exist only from API 23; earlier versions grant the permission
        // at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // check writable permission
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // start main, no permission to write the db
                startMainActivity();
                return;
            }
        }

        if (sqliteUrl != null && !sqliteUrl.equals("")) {

        // check file URL if exists
        new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                boolean result;
                // Requests the database URL off the UI thread and reports only whether the server
                // answered with a success status.
                OkHttpClient client = new OkHttpClient();

                try {
                    com.squareup.okhttp.Response response = client.newCall(new Request.Builder().url(params[0]).build()).execute();
                    result = response.isSuccessful();
                    // Closing the body releases the connection without reading the file.
                    response.body().close();
                } catch (IOException e) {
                    // Network errors count the same as a failed status: the download is skipped.
                    result = false;
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Log.d("StartInitActivity", "onPostExecute");
                // Runs on the UI thread, so registering the receiver and showing a toast are
                // allowed here.
                if (result) {
                    if (helper.isHaveFreeSpaceForDb(preferences)) {
                        // continue download if url is good and there is free space
                        IntentFilter filter = new IntentFilter();
                        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
                        registerReceiver(downloadReceiver, filter);

                        continueDbDownload(dbSizeFixed, sqliteUrl);
                    } else {
                        // send user message about free space issue
                        Toast.makeText(StartInitActivity.this, "Error. No free space. You need: " + (helper.getDbSize(preferences) / 1024L / 1024L) + " Mb.", Toast.LENGTH_LONG).show();

                        startMainActivity();
                        //send data to firebase
                        firebase.logEvent("new_user_db_noFreeSpace", new Bundle());
                    }
                } else {
                    // no DB or no URL and false return
                    startMainActivity();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sqliteUrl);

        } else {
            // start main, no url here
            startMainActivity();
        }
    }

    /**
     * Starts the SQLite download and shows the database progress views; finishing the flow is left
     * to the registered receiver.
     */
    private void continueDbDownload(float dbSizeFixed, String sqliteUrl) {
        Log.d("StartInitActivity", "continueDownload");
        //send start to firebase
        firebase.logEvent("new_user_db_continueDownload", new Bundle());

        try {
            logger.a();
            downloadHelper.startDownloadSQLite(sqliteUrl);
        } catch (IllegalStateException ise) {
            Log.e("StartInitActivity", ise.getMessage());
            startMainActivity();
        }

        dbProgressBar.setVisibility(View.VISIBLE);
        dbProgressText.setVisibility(View.VISIBLE);
        // Same progress call as onResume, made here so the bar is tracked right after it becomes
        // visible.
        progressManager.startProgress(dbProgressBar, dbProgressText, null, 2);
    }

    protected void setStatusText(String text) {
        statusText.setText(text);
    }

    /**
     * Checks the database after a fatal error: throws if the markers table is missing,
     * otherwise starts the main activity when markers exist.
     */
    protected void checkDbState() {
        //send data to firebase
        firebase.logEvent("fatal_error", new Bundle());
        MarkersTable table = new MarkersTable(
                this,
                new Settings().getDbFileName(this, "StartInitActivity")
        );

        // A missing markers table raises an unchecked exception, which propagates out of this
        // method.
        if (!table.isTableExists()) {
            throw new RuntimeException();
        } else {
            // Only the id column is read, because just the row count is used.
            SparseArray<HashMap<String, String>> markers = table.select(new String[]{"id"});
            table.closeDatabase();
            // Empty tables, or a screen that has already launched, leave the activity where it is.
            if (markers.size() > 0 && !launched) {
                startMainActivity();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with stopProgress in onPause, so progress tracking runs only while the screen is
        // in the foreground.
        progressManager.startProgress(dbProgressBar, dbProgressText, null, 2);
    }

    @Override
    public void onPause() {
        super.onPause();
        progressManager.stopProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen left during the database download still has the receiver registered; as in
        // startMainActivity, one that was never registered or already released is ignored.
        try {
            unregisterReceiver(downloadReceiver);
        } catch (IllegalArgumentException iae) {
        }
    }
}
