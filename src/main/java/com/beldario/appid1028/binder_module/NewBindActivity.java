/*
 * Shows a two-level list of countries and their offline-map apps fetched from a catalog server,
 * and opens the store page of a tapped app. onCreate calls fetchList, which picks a language code
 * from the device locale and enqueues an OkHttp request. The callback returns to the UI thread to
 * hide the progress bar and pass the response body to populateList. populateList parses the JSON
 * into group and child maps, builds the adapter and sets the click listeners, so the list has no
 * adapter until a response arrives.
 */
package com.beldario.appid1028.binder_module;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.beldario.appid1028.R;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * New binder screen activity class
 */
public class NewBindActivity extends AppCompatActivity {

    /**
     * One map per country, holding the key groupName.
     */
    ArrayList<Map<String, String>> groupData;
    /**
     * Holds the children of the last group parsed. It is passed to the adapter together with
     * childData.
     */
    ArrayList<Map<String, String>> currentChild;
    /**
     * One list per country of maps with the keys cityName and packageName. The click handler
     * indexes it by group position, then child position.
     */
    ArrayList<ArrayList<Map<String, String>>> childData;
    ExpandableListView listView;
    ProgressBar progressBar;

    private final OkHttpClient httpClient = new OkHttpClient();
    private final Gson gson = new Gson();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_binder);
        progressBar = (ProgressBar) findViewById(R.id.new_binder_progress);
        // Only exceptions raised while building or enqueueing the request are caught here. Network
        // failures arrive later through the callback's onFailure.
        try {
            fetchList();
        } catch (Exception e) {
            Toast.makeText(this, "Network error", Toast.LENGTH_SHORT).show();
        }

        // Add back button on toolbar
        ActionBar ab = getSupportActionBar();
        if (ab != null){
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getString(R.string.offline_maps));
        }
    }

    /**
     * If region list fetched - this function set informations to adapter
     * @param body
     * @throws JSONException
     */
    public void populateList(String body) throws JSONException {
        if (body != null) {
            // Expects an array of objects, each with country_name and country_array, whose items
            // carry name and package. A missing key throws JSONException, which the caller turns
            // into the Json error toast.
            JSONArray rootArray = new JSONArray(body);
            // Both lists are rebuilt on every call, so a later response replaces the earlier one.
            groupData = new ArrayList<>();
            childData = new ArrayList<>();
            for (int i = 0; i < rootArray.length(); i++) {
                JSONObject object = (JSONObject) rootArray.get(i);

                HashMap<String, String> countryNameHash = new HashMap<>();
                countryNameHash.put("groupName", object.get("country_name").toString());

                groupData.add(countryNameHash);

                JSONArray countryArray = (JSONArray) object.get("country_array");
                currentChild = new ArrayList<>();

                for (int j = 0; j < countryArray.length(); j++) {
                    JSONObject arrayObject = (JSONObject) countryArray.get(j);
                    HashMap<String, String> cityNameHash = new HashMap<>();
                    cityNameHash.put("cityName", arrayObject.get("name").toString());
                    cityNameHash.put("packageName", arrayObject.get("package").toString());
                    currentChild.add(cityNameHash);
                }
                childData.add(currentChild);
            }

            ExpandableCityAdapter adapter = new ExpandableCityAdapter(this, groupData,
                    childData, currentChild);

            listView = (ExpandableListView) findViewById(R.id.new_binder_listview);
            listView.setAdapter(adapter);
            listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                            int childPosition, long id) {
                    // The package is found by group and child position. The referrer query tags
                    // the store visit as coming from the binder list, and the web URL fallback
                    // carries the same query.
                    String appPackage = childData.get(groupPosition).get(childPosition)
                            .get("packageName");
                    try {
                        NewBindActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + appPackage +
                                        "&referrer=utm_source%3Dmyapps%26utm_medium%3Dbinder" +
                                        "%26utm_term%3Dbinder_list")));
                    } catch (ActivityNotFoundException anfe) {
                        NewBindActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" +
                                        appPackage +
                                        "&referrer=utm_source%3Dmyapps%26utm_medium%3Dbinder" +
                                        "%26utm_term%3Dbinder_list")));
                    }

                    // Returning false reports the child click as not consumed.
                    return false;
                }
            });

            listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                                            long id) {

                    // Returning false keeps the default expand and collapse behaviour on group
                    // taps.
                    return false;
                }
            });

        }
    }

    /**
     * Fetch region list http request
     * @throws Exception
     */
    private void fetchList() throws Exception{
        progressBar.setVisibility(View.VISIBLE);
        // The code defaults to en. Each line below overrides it only when the device language
        // equals that code, so at most one applies. Example: a pt device yields pt, while an nl
        // device stays en.
        String currentLang = "en";

        currentLang = Locale.getDefault().getLanguage().equals("de") ? "de" : currentLang; //German
        currentLang = Locale.getDefault().getLanguage().equals("es") ? "es" : currentLang; //Spanish
        currentLang = Locale.getDefault().getLanguage().equals("fr") ? "fr" : currentLang; //French
        currentLang = Locale.getDefault().getLanguage().equals("it") ? "it" : currentLang; //Italian
        currentLang = Locale.getDefault().getLanguage().equals("ja") ? "ja" : currentLang; //Japanese
        currentLang = Locale.getDefault().getLanguage().equals("ko") ? "ko" : currentLang; //Korean
        currentLang = Locale.getDefault().getLanguage().equals("pt") ? "pt" : currentLang; //Portuguese
        currentLang = Locale.getDefault().getLanguage().equals("ru") ? "ru" : currentLang; //Russian
        currentLang = Locale.getDefault().getLanguage().equals("zh") ? "zh" : currentLang; //Chinese

        // The chosen language code is the only variable part of the list URL.
        Request request = new Request.Builder().url("http://mt.catalog.example/appsRelations/api/getlist/lang/" +
                currentLang + "/module/5868/v/2")
                .build();

        httpClient.setConnectTimeout(15, TimeUnit.SECONDS); //Set 15 seconds timeout for http client

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                NewBindActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(NewBindActivity.this, "Network error",
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body is read on OkHttp's background thread, and only view work is posted to
                // the UI thread. Any HTTP status reaches populateList, so a body that is not a
                // JSON array ends in the Json error toast.
                final String body = response.body().string();
                NewBindActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            progressBar.setVisibility(View.GONE);
                            populateList(body);
                        } catch (JSONException e) {
                            Toast.makeText(NewBindActivity.this, "Json error", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up button closes this screen. The event is still passed on to the
            // superclass.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
