package com.beldario.appid1028.callbacks;

/**
 * Map control callbacks
 *
 */

public interface MapCallbacks {

    /**
     * Latitude comes before longitude, and an address string travels with the point.
     */
    void moveCamera(double lat, double lon, String address);

    void setCompassVisible(boolean isVisible);

    void setTrafficVisible(boolean isVisible);

    void setSatellite(boolean isVisible);

    void setFollowMode(boolean isVisible);

    void pauseMap();

    void resumeMap();

    void startTracking();

    void stopTracking();

    void refreshMap();

    /**
     * Lets callers check map readiness before using the other map methods.
     */
    boolean isMapReady();
}
