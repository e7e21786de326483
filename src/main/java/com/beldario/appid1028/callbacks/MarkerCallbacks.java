/*
 * Declares marker, info-window and route hooks for a map screen. Routes and places are passed as a
 * SparseArray of string-to-string maps, and preferences as one such map. addRoutes, loadRoutes,
 * refreshInfoWindow, setInfoWindowName and showInfoWindowMessage return booleans, as do the state
 * queries isRouteActive, isInitialized, isSupported and isRunning; the rest return nothing.
 */
package com.beldario.appid1028.callbacks;

import android.util.SparseArray;

import com.beldario.appid1028.objects.Marker;

import java.util.HashMap;

/**
 * Marker and navigation callbacks
 *
 */

public interface MarkerCallbacks {

    void clearInfoWindow();

    boolean refreshInfoWindow();

    void showNoConnection();

    void hideInfoWindow();

    void centerOnShownMarker();

    void routeToShownMarker();

    boolean isRouteActive();

    void updateView();

    void editMarker(Marker marker);

    boolean addRoutes(SparseArray<HashMap<String, String>> routes);

    void abort();

    boolean isInitialized();

    void animateCamera();

    void setPreferences(HashMap<String, String> preferences);

    void removeMarker(Marker marker);

    boolean loadRoutes(SparseArray<HashMap<String, String>> places);

    boolean setInfoWindowName(String name);

    void showPremiumPrompt(int position);

    void showMarker(Marker marker);

    boolean showInfoWindowMessage(String message);

    boolean isSupported(String feature);

    boolean isRunning();
}
