/*
 * Records offline-map state in the app preferences and reports each change as an analytics event
 * carrying the app id. register and registerUser each store one app id. unlock stores the map id
 * under the app id and tells the map controller. After close() every method returns at once.
 */
package com.beldario.appid1028.offline;

import android.app.Activity;
import android.os.Bundle;

import com.beldario.appid1028.helper.FirebaseUtil;
import com.beldario.appid1028.helper.MyPreferencesManager;
import com.beldario.appid1028.views.MapViewController;

/**
 * Keeps the record of the app's offline maps: the registered app, the user, and the maps
 * unlocked for each app id. Nothing is recorded after close().
 */
public class OfflineMapStore {

    private MyPreferencesManager preferences;
    private MapViewController mapController;
    private final FirebaseUtil analytics = new FirebaseUtil();

    public OfflineMapStore(Activity activity, MapViewController mapController) {
        this.preferences = new MyPreferencesManager(activity);
        this.mapController = mapController;
    }

    public void register(String appId) {
        if (preferences == null) return;
        preferences.saveStringPreferences("offline_store_app_id", appId);
        log("offline_store_register", appId);
    }

    public void registerUser(String appId) {
        if (preferences == null) return;
        preferences.saveStringPreferences("offline_store_user_app_id", appId);
        log("offline_store_user", appId);
    }

    /**
     * Records the unlocked map for this app id and shows it unlocked on the map screen.
     */
    public void unlock(int mapId, String appId) {
        // close() clears preferences and mapController together, so this one check also keeps the
        // controller call below from running after close.
        if (preferences == null) return;
        // There is one key per app id, so unlocking again for the same id overwrites the stored
        // map id.
        preferences.saveIntPreferences("offline_map_unlocked_" + appId, mapId);
        log("offline_store_unlock", appId);
        mapController.unlock(mapId);
    }

    public void close() {
        preferences = null;
        mapController = null;
    }

    private void log(String event, String appId) {
        Bundle bundle = new Bundle();
        bundle.putString("app_id", appId);
        analytics.logEvent(event, bundle);
    }
}
