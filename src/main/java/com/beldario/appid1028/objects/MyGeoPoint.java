/*
 * Holds a latitude and longitude with an optional zoom and label, carried as a Serializable value
 * between screens. The four-argument constructor chains to the two-argument one and then sets zoom
 * and label, so a point built from coordinates alone reports zoom 0 and a null label.
 */
package com.beldario.appid1028.objects;

import java.io.Serializable;

/**
 * A map point handed between screens (route points kept over recreation, a point to open the map
 * at). zoom 0 and a null label mean "not given".
 */
public class MyGeoPoint implements Serializable {
    private static final long serialVersionUID = 1L;

    private final double latitude;
    private final double longitude;
    private int zoom;
    private String label;

    public MyGeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public MyGeoPoint(double latitude, double longitude, int zoom, String label) {
        this(latitude, longitude);
        this.zoom = zoom;
        this.label = label;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getZoom() {
        return zoom;
    }

    public String getLabel() {
        return label;
    }
}
