/*
 * Holds one place row in typed fields. The map constructor parses the coordinates and copies the
 * text columns, turning each missing one into "". The empty constructor leaves all text as "" and
 * the coordinates at 0, for code that fills name and position through setters.
 */
package com.beldario.appid1028.objects;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Random;

/**
 * A place shown on the map and in the info sheet: one row of the markers table (MarkersTable in
 * the POI database, UserTable for user points). Missing text columns read as "".
 */
public class Marker implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Text fields start as "" rather than null, so the getters return null only if setName stores
     * one.
     */
    private String serverId = "";
    private String name = "";
    private double latitude;
    private double longitude;
    private String address = "";
    private String description = "";
    private String gallery = "";
    private String galleryAuthor = "";
    private String author = "";
    private boolean userPoint;

    public Marker() {
    }

    /**
     * Builds the marker from a row keyed by column name. A null row, or one without latitude or
     * longitude, throws NullPointerException.
     */
    public Marker(HashMap<String, String> row) {
        // The coordinates are parsed first, so a bad row fails before any text field is set.
        latitude = Double.parseDouble(row.get("latitude"));
        longitude = Double.parseDouble(row.get("longitude"));
        name = text(row, "name");
        serverId = text(row, "server_id");
        address = text(row, "address");
        description = text(row, "description");
        gallery = text(row, "gallery");
        galleryAuthor = text(row, "gallery_author");
        author = text(row, "author");
        // Only the exact string 1 marks a user point; null, 0 or any other value gives false.
        userPoint = "1".equals(row.get("user_point"));
    }

    private static String text(HashMap<String, String> row, String column) {
        // A missing column (null) becomes "". Present values, empty ones included, pass through
        // unchanged.
        String value = row.get(column);
        return value == null ? "" : value;
    }

    /**
     * Gives a user point a server id the same way UserRecordActivity.insertUserRecord does.
     */
    public void generateRandomId() {
        // nextInt covers the whole int range, so the id may be negative, for example "-42".
        serverId = String.valueOf(new Random().nextInt());
    }

    public String getServerId() {
        return serverId;
    }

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

    public String getAddress() {
        return address;
    }

    public String getDescription() {
        return description;
    }

    /** Photo URLs of the place, as stored in the gallery column. */
    public String getGallery() {
        return gallery;
    }

    public String getGalleryAuthor() {
        return galleryAuthor;
    }

    public String getAuthor() {
        return author;
    }

    /** A point of the user's own (UserTable, user_point 1): only these can be renamed. */
    public boolean isUserPoint() {
        return userPoint;
    }
}
