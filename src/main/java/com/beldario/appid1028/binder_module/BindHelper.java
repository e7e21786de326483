/*
 * Handles region selection for the map. It loads a bounding box from four saved string preferences
 * and tests points against it. It also finds which region in a JSON file contains a point, and
 * launches StartActivity for a chosen region. launchRegion logs the click source, records the
 * region id in preferences, applies that region's app data and then starts the activity.
 * findRegion reports a match only through the PairCallback given to setCallback, so the callback
 * has to be set first for anything to be reported.
 */
package com.beldario.appid1028.binder_module;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.beldario.appid1028.callbacks.EventTracker;
import com.beldario.appid1028.callbacks.PairCallback;
import com.beldario.appid1028.helper.LogUtils;
import com.beldario.appid1028.helper.MyPreferencesManager;
import com.beldario.appid1028.objects.MyGeoPoint;
import com.beldario.appid1028.start.AppDataLoader;
import com.beldario.appid1028.start.StartActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Class help user to launch new region in map mode from map or drawer (use it from binder module also)
 *
 */
public class BindHelper {

    private MyPreferencesManager prefs;
    /**
     * Box edges: left and right are compared with longitude, bottom and top with latitude. All
     * four stay 0 when unset, and containsPoint then rejects every point, since nothing is both
     * above 0 and below 0.
     */
    private double leftBorder = 0;
    private double bottomBorder = 0;
    private double rightBorder = 0;
    private double topBorder = 0;
    private PairCallback callback;
    /**
     * When non-null, readRegionData returns this object without reading any file, whatever path is
     * passed.
     */
    Object cachedData = null;

    public BindHelper(MyPreferencesManager prefs) {
        this.prefs = prefs;
        loadBorders();
    }

    /**
     * Each border is parsed on its own. A null or empty preference leaves the current value
     * unchanged, while an unparsable one resets it to 0. Example: left "12.5" and right "abc" give
     * leftBorder 12.5 and rightBorder 0.
     */
    public void loadBorders() {
        String mapBorderLeft = prefs.loadStringPreferences("map_border_left");
        String mapBorderBottom = prefs.loadStringPreferences("map_border_bottom");
        String mapBorderRight = prefs.loadStringPreferences("map_border_right");
        String mapBorderTop = prefs.loadStringPreferences("map_border_top");
        if (mapBorderLeft != null && !mapBorderLeft.equals("")) {
            try {
                this.leftBorder = Double.parseDouble(mapBorderLeft);
            } catch (NumberFormatException e) {
                this.leftBorder = 0;
            }
        }
        if (mapBorderBottom != null && !mapBorderBottom.equals("")) {
            try {
                this.bottomBorder = Double.parseDouble(mapBorderBottom);
            } catch (NumberFormatException e) {
                this.bottomBorder = 0;
            }
        }
        if (mapBorderRight != null && !mapBorderRight.equals("")) {
            try {
                this.rightBorder = Double.parseDouble(mapBorderRight);
            } catch (NumberFormatException e) {
                this.rightBorder = 0;
            }
        }
        if (mapBorderTop != null && !mapBorderTop.equals("")) {
            try {
                this.topBorder = Double.parseDouble(mapBorderTop);
            } catch (NumberFormatException e) {
                this.topBorder = 0;
            }
        }
    }

    public enum ClickSource {
        BinderModule,
        MapBinding,
        Drawer,
        Scheme
    }

    public void launchRegion(final EventTracker eventTracker, Activity callerActivity, String appId,
                             String cityName, MyGeoPoint point, ClickSource clickSource) {
        String action;
        // Maps the click source to an analytics action. Drawer is the only enum value not tested
        // explicitly, and it falls through to drawer click.
        if (clickSource.equals(ClickSource.BinderModule)) {
            action = "item click";
        } else if (clickSource.equals(ClickSource.MapBinding)) {
            action = "map click";
        } else if (clickSource.equals(ClickSource.Scheme)) {
            action = "scheme click";
        }
        else {
            action = "drawer click";
        }
        String label = "ID = " + appId;
        eventTracker.sendEvent("region", action, label);

        // The city name is stored under a key per app id. A null name leaves any earlier stored
        // value untouched.
        if (cityName != null) {
            prefs.saveStringPreferences("region_bind_activity_name_" + appId, cityName);
        }
        prefs.saveStringPreferences("APP_ID", appId);

        // Accumulates every clicked region id. A missing set starts empty, and adding an id that
        // is already present changes nothing.
        Set<String> regionIds = prefs.loadStringSet("region_click_id");
        if (regionIds == null) {
            regionIds = new HashSet<>();
        }
        regionIds.add(appId);
        prefs.saveStringSet("region_click_id", regionIds);

        Intent intent = new Intent(callerActivity, StartActivity.class);
        intent.putExtra("is_need_easymap_activity", true);
        intent.putExtra("refresh_map", true);
        if (point != null) {
            intent.putExtra("my_geo_point", point);
        }

        // Region data is loaded and applied before startActivity is called. A null result skips
        // the apply step, but the activity is still started.
        AppDataLoader appDataLoader = new AppDataLoader(callerActivity, prefs, appId);
        JSONObject appsData = appDataLoader.loadAppData();
        if (appsData != null) {
            appDataLoader.applyAppData(appsData);
        }
        callerActivity.startActivity(intent);
    }

    public void setCallback(PairCallback callback) {
        this.callback = callback;
    }

    /**
     * Finds the region containing the given coordinates and passes its name and id to the callback
     * @param latitude
     * @param longitude
     * @param path
     */
    public void findRegion(double latitude, double longitude, String path) {
        // A missing, unreadable or unparsable file ends the search without calling the callback.
        Object regionData = readRegionData(path);
        if (regionData == null){
            return;
        }

        JSONArray regions = (JSONArray) regionData;
        // Regions are scanned in file order, and the search stops at the first match. coordinate_1
        // and coordinate_3 bound the longitude, and coordinate_2 and coordinate_4 bound the
        // latitude.
        for (int i = 0; i < regions.size(); i++) {
            Object rawRegion = regions.get(i);
            JSONObject region;
            if (rawRegion != null) {
                region = (JSONObject) rawRegion;
                Object coordinate1Obj = region.get("coordinate_1");
                Object coordinate2Obj = region.get("coordinate_2");
                Object coordinate3Obj = region.get("coordinate_3");
                Object coordinate4Obj = region.get("coordinate_4");
                // A region lacking any of the four coordinates is skipped, and the scan continues
                // with the next one.
                if (coordinate1Obj == null || coordinate2Obj == null
                        || coordinate3Obj == null || coordinate4Obj == null) {
                    continue;
                }
                double coordinate1 = Double.valueOf(coordinate1Obj.toString());
                double coordinate2 = Double.valueOf(coordinate2Obj.toString());
                double coordinate3 = Double.valueOf(coordinate3Obj.toString());
                double coordinate4 = Double.valueOf(coordinate4Obj.toString());
                // Strict bounds: a point exactly on an edge does not match. Example: coordinates
                // 10, 40, 20, 50 match latitude 45 with longitude 15, but not longitude 10.
                if (coordinate1 < longitude && coordinate3 > longitude && coordinate2 < latitude
                        && coordinate4 > latitude) {
                    Object nameObj = region.get("name");
                    // A matching region without a name or id ends the whole search; later regions
                    // are not tried.
                    if (nameObj == null){
                        return;
                    }
                    String name = nameObj.toString();

                    Object idObj = region.get("id");
                    if (idObj == null){
                        return;
                    }

                    String id = idObj.toString();
                    if (callback != null) {
                        callback.handlePair(name, id);
                    }
                    return;
                }
            }
        }

    }

    private Object readRegionData(String path) {
        if (cachedData != null) {
            return cachedData;
        }
        // Load data from local database
        File inputFile = new File(path);
        String jsonString;
        try {
            // The whole file is read as text with the platform default charset, then parsed with
            // json-simple. Read errors are logged, and both read and parse errors yield null.
            jsonString = FileUtils.readFileToString(inputFile);
        } catch (IOException e) {
            Log.d("BindHelper", "File read failed: " + e.toString());
            return null;
        }
        JSONParser parser = new JSONParser();
        try {
            return parser.parse(jsonString);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Check if cords contains on our map such region
     * @param latitude
     * @param longitude
     * @return
     */
    public boolean containsPoint(double latitude, double longitude) {
        LogUtils.debug("BindHelper", "leftBorder: " + leftBorder);
        LogUtils.debug("BindHelper", "rightBorder: " + rightBorder);

        LogUtils.debug("BindHelper", "bottomBorder: " + bottomBorder);
        LogUtils.debug("BindHelper", "topBorder: " + topBorder);

        LogUtils.debug("BindHelper", "longitude: " + longitude);
        LogUtils.debug("BindHelper", "latitude: " + latitude);

        // Strict comparisons, so a point on a border counts as outside. Example: borders 10, 40,
        // 20, 50 (left, bottom, right, top) accept longitude 15 with latitude 45, but reject
        // longitude 20.
        return leftBorder < longitude && longitude < rightBorder && latitude > bottomBorder
                && latitude < topBorder;
    }
}
