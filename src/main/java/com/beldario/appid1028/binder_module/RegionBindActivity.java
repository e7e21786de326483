/*
 * Adapts MapBinderActivity to this app. It tells the superclass where the binder database and map
 * files are, and supplies location, app id and analytics hooks. A picked region is turned into a
 * launch through BindHelper. onCreate sets the database file, maps folder and mapMode before
 * calling super.onCreate. attachBaseContext, which Android runs earlier still, applies a saved
 * language.
 */
package com.beldario.appid1028.binder_module;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.beldario.appid1028.callbacks.EventTracker;
import com.beldario.appid1028.helper.FirebaseUtil;
import com.beldario.appid1028.helper.FlurryUtil;
import com.beldario.appid1028.helper.Helper;
import com.beldario.appid1028.helper.MyContextWrapper;
import com.beldario.appid1028.helper.MyPreferencesManager;
import com.beldario.appid1028.helper.Settings;
import com.beldario.appid1028.map_module.MyLocationManager;
import com.beldario.appid1028.mode.MapModeResolver;
import com.beldario.mapbinder.MapBinderActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity that handles the region binder map
 */
public class RegionBindActivity extends MapBinderActivity implements EventTracker {

    private MyLocationManager locationManager;
    private MyPreferencesManager prefs;
    private FirebaseUtil firebase;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Resolves the binder database. A filename that Settings.isDbPath accepts is used as is;
        // any other name f becomes the directory holding user_db.sqlite, a slash, then f.
        Helper helper = new Helper(this);
  		String basepath = helper.getMobotexFolder();
  		Settings settings = new Settings();
  		String filename = settings.getDbFileName(RegionBindActivity.this, "binder");
  		File userdb = getDatabasePath("user_db.sqlite");
  		String localpath = userdb.getParent();

  		String databasePath;
  		if (Settings.isDbPath(filename)){
  			databasePath = filename;
  		} else {
  			databasePath = localpath + "/" + filename;
  		}
  		File basedbFile = new File(databasePath);
  		setDatabaseFile(basedbFile);
  		setMapsFolder(basepath);
        this.prefs = new MyPreferencesManager(this);
        mapMode = new MapModeResolver(this).resolve();
        this.firebase = new FirebaseUtil();
        super.onCreate(savedInstanceState);
        // Created only after super.onCreate. Until it exists, getCurrentLocation returns null and
        // the lifecycle methods skip the location calls.
        locationManager = new MyLocationManager(this, "");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so prefs is first set here and later replaced in onCreate. A
        // non-empty user_lang_pref wraps the context in that language; an empty one keeps the
        // system language.
        prefs = new MyPreferencesManager(newBase);
        String lang = prefs.loadStringPreferences("user_lang_pref");
        if (!lang.isEmpty()) {
            super.attachBaseContext(MyContextWrapper.wrap(newBase, lang));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void logFlurryEvent(final String category, final String action, final String label) {
        // A null or empty label is logged as load. The event map holds a single entry keyed by
        // action, and the Flurry call is posted to the UI thread.
        String currentLabel = "load"; //default value for Flurry
        if (label != null && !label.isEmpty()){
            currentLabel = label;
        }
        final Map<String, String> eventData = new HashMap<String, String>();
        eventData.put(action, currentLabel);
        RegionBindActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlurryUtil.logEvent(category, eventData);
            }
        });
    }

    @Override
    protected void logFirebaseEvent(String action) {
        firebase.logEvent(action, new Bundle());
    }

    @Override
    protected Location getCurrentLocation() {
        if (locationManager != null) {
            return locationManager.getLocation();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isRegionEnabled(String regionId) {
        // Every region id is reported as enabled.
        return true;
    }

    @Override
    public String getAppId2() {
        // The app id is read from Settings anew on each call.
        Settings settings = new Settings();
        return settings.getAppId(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // Location updates run only between onResume and onPause. onStop then also forgets the
        // last fix.
        super.onResume();
        if (locationManager != null) {
            locationManager.startPeriodicUpdates();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (locationManager != null) {
            locationManager.stopPeriodicUpdates();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (locationManager != null) {
            locationManager.stopAndForgetLocation();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.d("RegionBindActivity", "home click");
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void openRegion(String appId, String name) {
        // A fresh BindHelper reloads the border preferences. launchRegion then records this as a
        // binder module click without a geo point, with this activity acting as both the event
        // tracker and the caller.
        BindHelper bindHelper = new BindHelper(prefs);
        bindHelper.launchRegion(this, this, appId, name, null,
                BindHelper.ClickSource.BinderModule);
    }

    @Override
    public void sendEvent(String category, String action, String label) {
        // Both EventTracker methods forward to the logging hooks above, so launchRegion's events
        // go to Flurry.
        logFlurryEvent(category, action, label);
    }

    @Override
    public void sendFirebaseEvent(String event) {
        logFirebaseEvent(event);
    }
}
