package com.beldario.appid1028.activities;

import android.os.Bundle;

/**
 * The type Pref keys activity.
 */
public abstract class PrefKeysActivity extends DirectionsBaseActivity {

    /**
     * The constant savedPathJsonKey.
     */
    public static String savedPathJsonKey = "saved_path_json";
    /**
     * The constant isTlkitOnKey.
     */
    public static String isTlkitOnKey = "is_tlkit_on";
    /**
     * The constant isTrackerNewAbCheckedKey.
     */
    public static String isTrackerNewAbCheckedKey = "is_tracker_new_ab_checked";
    /**
     * The constant isTrackerFirstOnKey.
     */
    public static String isTrackerFirstOnKey = "is_tracker_first_on";

    /**
     * Adds nothing to DirectionsBaseActivity.onCreate. The key names above are public and non-final, so any
     * code can reassign them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The user rated the app low: the event is logged and the screen goes on.
     */
    public void rateLow() {
        sendEvent("rate_app", "rate", "low");
    }

}
