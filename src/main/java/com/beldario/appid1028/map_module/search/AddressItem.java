/*
 * Plain holder for one address search result: an address text and coordinates that default to 0.
 */
package com.beldario.appid1028.map_module.search;

/**
 * One geocoder result. Latitude and longitude stay 0 when the result had no usable coordinates.
 */
public class AddressItem {

    private String address;
    private double latitude;
    private double longitude;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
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

    @Override
    public String toString() {
        // Returns the address, so a view that shows an item's toString shows its address. It is
        // null until setAddress runs.
        return address;
    }
}
