/*
 * Supplies the menu json that the parent's database step needs. loadMainMenu fetches it over HTTP
 * on a background thread and falls back to AppDataLoader when the fetch fails. The result is
 * stored in the inherited json field, applied, and followed by onMainMenuLoaded, which continues
 * into checkDbUpdate. A failed fetch also sets noInternet, so the later database download is
 * skipped.
 */
package com.beldario.appid1028.start;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.beldario.appid1028.helper.Settings;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Class for loading menu for app.
 * It tries to download json from web, else it uses saved json.
 */
public class StartJsonActivity extends StartInitActivity {
    private AppDataLoader appDataLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created after super.onCreate, because the loader needs the preferences and appId set
        // there.
        appDataLoader = new AppDataLoader(this, preferences, appId);
    }

    protected void loadMainMenu() {
        Log.d("StartJsonActivity", "loadMainMenu");
        //send data to firebase
        if (oldHash.equals("")) {
            firebase.logEvent("start_loadMainMenu", new Bundle());
        } else {
            firebase.logEvent("start_old_loadMainMenu", new Bundle());
        }

        // Background result is the parsed json value, or null on a bad status, a network error or
        // a parse error.
        AsyncTask<String, Void, Object> task = new AsyncTask<String, Void, Object>() {
            @Override
            protected Object doInBackground(String... params) {
                Object response = null;
                // Connect, read and write each give up after 10 seconds, so a slow network falls
                // back quickly.
                OkHttpClient httpClient = new OkHttpClient.Builder()
                        .connectTimeout(10L, TimeUnit.SECONDS)
                        .readTimeout(10L, TimeUnit.SECONDS)
                        .writeTimeout(10L, TimeUnit.SECONDS)
                        .build();

                Response serverResponse;

                try {
                    Request request = new Request.Builder()
                            .url(params[0])
                            .build();
                    serverResponse = httpClient.newCall(request).execute();
                    if (serverResponse.isSuccessful()) {
                        // string() reads the whole body and closes it; the unsuccessful branch
                        // closes the response explicitly instead.
                        String body = serverResponse.body().string();
                        JSONParser parser = new JSONParser();
                        response = parser.parse(body);
                    } else {
                        Log.e("StartJsonActivity", "Response is NOT successful");
                        serverResponse.close();
                    }
                } catch (IOException e) {
                    Log.e("StartJsonActivity", ""+e);
                } catch (ParseException pe) {
                    Log.e("StartJsonActivity", ""+pe);
                }
                // in success this is json, else null
                return response;
            }

            @Override
            protected void onPostExecute(Object response) {
                Log.d("StartJsonActivity", "onPostExecute");
                // get json object from web or asset
                if (response == null) {
                    Log.d("StartJsonActivity", "No main json in web, try getting from asset");
                    // bad internet connection: skip other downloads too
                    noInternet = true;

                    //check db status
                    if (hasDbBuildDate()) {
                        Log.d("StartJsonActivity", "Json inside");
                        onMainMenuLoaded();
                        return;
                    } else {
                        Log.d("StartJsonActivity", "No json inside");
                        // Fallback to data from AppDataLoader. If that is also null, checkDbState
                        // may throw or open the main screen, and execution then carries on below.
                        response = appDataLoader.loadAppData();
                        if (response == null) {
                            Log.d("StartJsonActivity", "obj == null");
                            checkDbState();
                        }
                    }
                }

                Log.d("StartJsonActivity", "Got json from network");
                // for using json from asset, if no web menu exists
                json = (JSONObject) response;

                appDataLoader.applyAppData(json);
                onMainMenuLoaded();
            }
        };
        // The menu URL is derived from the app id.
        String jsonUrl = new Settings().getCenterMenuUrl(appId);
        Log.d("StartJsonActivity", "jsonUrl: " + jsonUrl);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonUrl);
    }

    /**
     * Check db update date via preferences.
     */
    private boolean hasDbBuildDate() {
        // if any problem with IO, check db_build_date_server in preferences
        String dbBuildDate = preferences.loadStringPreferences("db_build_date_server_"+appId);
        // A non-empty date means a server build date was stored on an earlier launch.
        return !dbBuildDate.isEmpty();
    }
}
