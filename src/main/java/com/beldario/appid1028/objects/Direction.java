/*
 * Value object for one end of a route: a name, coordinates and a flag for following the user's
 * position.
 */
package com.beldario.appid1028.objects;

import java.io.Serializable;

/**
 * Start or end of a route. myPosition marks a point that follows the user's location.
 * Latitude or longitude 0 means the point is not chosen yet.
 */
public class Direction implements Serializable {
    /**
     * Kept fixed so that a serialized Direction, for example one stored in a Bundle, still reads
     * back after compatible class changes.
     */
    private static final long serialVersionUID = 1L;

    private String name = "";
    private double latitude;
    private double longitude;
    private boolean myPosition;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isMyPosition() {
        return myPosition;
    }

    public void setMyPosition(boolean myPosition) {
        this.myPosition = myPosition;
    }

    @Override
    public String toString() {
        // Example: name Home at 1.5, 2.5 with myPosition set gives "Home (1.5, 2.5, my position)".
        return name + " (" + latitude + ", " + longitude + (myPosition ? ", my position)" : ")");
    }
}
