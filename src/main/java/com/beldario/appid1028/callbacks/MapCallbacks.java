/*
 * Declares map and direction-panel hooks for setting a route end by coordinates and address,
 * opening or closing the direction fragment, and picking start or end points. It also covers
 * swapping directions and resuming the map; isMapReady is its only query.
 */
package com.beldario.appid1028.callbacks;

/**
 * Map control callbacks
 *
 */

public interface MapCallbacks {

    void setRouteEnd(double lat, double lon, String address);

    void openDirectionFragment(boolean isRestore);

    void openPointSearch(boolean isOpenSearch);

    void useMyLocation(boolean isFrom);

    void pickFavorite(boolean forStart);

    void swapDirections();

    void resumeMap();

    void restoreStartPoint();

    void restoreEndPoint();

    void closeDirectionFragment();

    boolean isMapReady();
}
