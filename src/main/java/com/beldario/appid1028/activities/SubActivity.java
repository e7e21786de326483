/*
 * Base for secondary screens: it sets the action bar title and colour, counts how often such
 * screens are created, and on every fifth creation may load an interstitial ad that is shown as
 * soon as it loads. The counters live in preferences through MyPreferencesManager and are read and
 * written back in onCreate. Analytics go to Flurry through sendEvent and to Firebase through
 * sendFirebaseEvent. Subclasses supply setTag and setActionBarTitle.
 */
package com.beldario.appid1028.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.beldario.appid1028.callbacks.EventTracker;
import com.beldario.appid1028.helper.AdmobUtil;
import com.beldario.appid1028.helper.FirebaseUtil;
import com.beldario.appid1028.helper.FlurryUtil;
import com.beldario.appid1028.helper.MyPreferencesManager;
import com.beldario.appid1028.helper.Settings;
import com.beldario.appid1028.helper.SubInterface;
import com.beldario.appid1028.mode.MapModeResolver;

import java.util.HashMap;
import java.util.Map;

/**
 * The type Sub activity.
 */
public abstract class SubActivity extends AppCompatActivity implements EventTracker, SubInterface {

    final String LOG_TAG = "SubActivity";
    /**
     * The Shared preferences manager.
     */
    public MyPreferencesManager myPreferencesManager;
    /**
     * The Interstitial.
     */
    private InterstitialAd interstitial;
    /**
     * The Activity counter.
     */
    private int activityCounter = 0;
    /**
     * The Tmp admob id.
     */
    private String tempAdmobNumber = "ca-app-pub-0000000000000000/0000000001";

    /**
     * The Admob number for single guide.
     */
    private String admobNumberForSingleGuide = "ca-app-pub-0000000000000000/0000000002";

    /**
     * The Ad counter.
     */
    private int adsCounter;
    /**
     * Check if popup must showed
     */
    private int isNeedAskRateApp;

    public String TAG = "SubActivity";

    private HashMap<Integer, Object> otherCities = new HashMap<>();

    private FirebaseUtil firebaseUtil;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        firebaseUtil = new FirebaseUtil();

        myPreferencesManager = new MyPreferencesManager(this);
        // setTag is a subclass hook called before any preference is read.
        setTag();

        String isShowAds = myPreferencesManager.loadStringPreferences("is_show_ads");
        String admobId = myPreferencesManager.loadStringPreferences("admob_number");
        int offlineMapAccess = myPreferencesManager.loadIntPreferences("offline_map_access");


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                // A "title" extra in the starting intent wins; otherwise the subclass sets the
                // title.
                String title = getIntent().getStringExtra("title");
                if (title != null) {
                    bar.setTitle(title);
                } else {
                    setActionBarTitle();
                }
            }
        }

        activityCounter = myPreferencesManager.loadIntPreferences("sub_activity_counter");
        isNeedAskRateApp = myPreferencesManager.loadIntPreferences("is_need_ask_rate_app");

        activityCounter++;
        // Each creation adds one to "sub_activity_counter" and stores it straight back.
        myPreferencesManager.saveIntPreferences("sub_activity_counter", activityCounter);

        adsCounter = myPreferencesManager.loadIntPreferences("ads_counter");
        // A stored 0 is treated as 1, so the counter cycles from 1 to 5.
        if(adsCounter == 0){
            adsCounter = 1;
        }

        // Example: stored values go 1→2, 2→3, 3→4, 4→5 on four creations; the fifth reads 5, may
        // request an ad and stores 1, so an attempt comes on every fifth creation.
        if(adsCounter == 5) {
            // An ad is requested only when "is_show_ads" is "1" and "offline_map_access" is 0.
            if (isShowAds.equals("1") && offlineMapAccess == 0) {
                Log.d(LOG_TAG, "Показ рекламы включен");
                interstitial = new InterstitialAd(this);
                interstitial.setAdUnitId(admobId);
                AdRequest adRequest = AdmobUtil.getRequest();
                interstitial.loadAd(adRequest);

                interstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // The ad is shown the moment it loads, over whatever this screen is
                        // showing then.
                        displayInterstitial();
                    }

                    @Override
                    public void onAdFailedToLoad(int error) {
                        String appId = new Settings().getAppId(SubActivity.this);
                        // Failures are logged under "errors" with the app id and the error code.
                        sendEvent("errors", "ad main", appId + ": " + String.valueOf(error));
                    }
                });
            }

            // Reset to 1 even when the ad conditions failed, so a skipped slot is not retried on
            // the next creation.
            adsCounter = 1;

        } else {
            adsCounter++;

        }

        myPreferencesManager.saveIntPreferences("ads_counter", adsCounter);

    }


    /**
     * Display interstitial.
     */
    public void displayInterstitial() {
        // show is only called once the ad has finished loading.
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                MapModeResolver resolver = new MapModeResolver(this);
                // The colour from MapModeResolver is reapplied on every resume, not just once at
                // creation.
                bar.setBackgroundDrawable(new ColorDrawable(resolver.getBackgroundColor()));
                bar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Only the home button is handled here; it closes the screen instead of navigating up.
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        Log.d(LOG_TAG, "home click");
        finish();
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public abstract void setActionBarTitle();

    @Override
    public void loadLeftMenu() {
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public abstract void setTag();

    @Override
    public void sendEvent(final String category, String action, String label) {
        // A null or empty label becomes "load", so the one-entry event map is never empty.
        if (label == null || label.isEmpty()) {
            label = "load";
        }

        final Map<String, String> event = new HashMap<>();
        event.put(action, label);
        // Posted to the UI thread so the Flurry call runs there whatever thread called sendEvent.
        runOnUiThread(new Runnable() {
            public void run() {
                FlurryUtil.logEvent(category, event);
            }});
    }

    @Override
    public void sendFirebaseEvent(String event) {
        firebaseUtil.logEvent(event, new Bundle());
    }

    /**
     * Send analytic event
     *
     * @param category the category
     * @param action   the action
     */
    public void sendEvent(String category, String action) {
        // Passing null makes the label "load".
        sendEvent(category, action, null);
    }
}
