/*
 * Tracks the device position for one activity. startPeriodicUpdates registers this listener with
 * the chosen providers, and onLocationChanged stores each fix. getLocation returns that fix or,
 * before any fix arrives, the newest last known one. stopAndForgetLocation also clears the stored
 * fix, so the next read falls back to last known locations.
 */
package com.beldario.appid1028.map_module;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

/**
 * Keeps the latest location fix. The provider "" (or one that does not exist) means every enabled
 * provider. Updates run only while the location permission is granted.
 */
public class MyLocationManager implements LocationListener {

    private static final String TAG = "MyLocationManager";
    /**
     * These are passed to requestLocationUpdates as the minimum time (5 s) and minimum distance
     * (10 m) between updates.
     */
    private static final long UPDATE_INTERVAL_MS = 5000;
    private static final float MIN_DISTANCE_M = 10;

    private Activity activity;
    private LocationManager manager;
    private String provider;
    private Location location;

    public MyLocationManager(Activity activity, String provider) {
        this.activity = activity;
        this.provider = provider;
        manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private Iterable<String> providers() {
        // A null or unknown provider name falls back to every enabled provider. A known name is
        // used alone, even when that provider is disabled.
        if (provider != null && manager.getAllProviders().contains(provider)) {
            return java.util.Collections.singletonList(provider);
        }
        return manager.getProviders(true);
    }

    /**
     * The latest fix from the updates, else the newest last known location; null when there is
     * none or no permission.
     */
    @SuppressWarnings("MissingPermission")
    public Location getLocation() {
        // Last known locations are read only while no fix is stored. The loop keeps the one with
        // the latest time, so a network fix from a minute ago wins over a GPS fix from an hour
        // ago.
        if (location == null && manager != null && hasPermission()) {
            for (String p : providers()) {
                Location last = manager.getLastKnownLocation(p);
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
            }
        }
        return location;
    }

    @SuppressWarnings("MissingPermission")
    public void startPeriodicUpdates() {
        if (manager == null || !hasPermission()) {
            Log.d(TAG, "No location permission");
            return;
        }
        for (String p : providers()) {
            manager.requestLocationUpdates(p, UPDATE_INTERVAL_MS, MIN_DISTANCE_M, this);
        }
    }

    public void stopPeriodicUpdates() {
        if (manager != null) {
            // removeUpdates drops this listener from every provider at once.
            manager.removeUpdates(this);
        }
    }

    /**
     * Stops the updates and forgets the last fix.
     */
    public void stopAndForgetLocation() {
        stopPeriodicUpdates();
        location = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each new fix replaces the stored one, whichever provider sent it.
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
