/*
 * Saves a user-created point as a new row in the user table and returns its server id. Missing
 * values get defaults: an empty server id gets a random integer, an empty name falls back to the
 * address, and a null address or coordinate becomes an empty string.
 */
package com.beldario.appid1028.activities;

import android.content.ContentValues;

import com.beldario.appid1028.database.DbManager;
import com.beldario.appid1028.database.UserTable;

import java.util.Random;

public abstract class UserRecordActivity extends DownloadMapActivity {

    /**
     * Opens UserTable, creating it if absent, inserts one row and closes the database. It returns
     * the id actually stored, which is the generated one when none was given.
     */
    public String insertUserRecord(String serverId, String name, String address, String latitude, String longitude) {
        DbManager db = new UserTable(this);
        db.createTableIfNotExists();

        // Creation of a new value
        ContentValues initialValues = new ContentValues();
        if (serverId == null || serverId.equals("")) {
            // nextInt() spans the whole int range, so a generated id can be negative, such as
            // "-1203". It is not checked against existing rows.
            serverId = String.valueOf(new Random().nextInt());
            initialValues.put("server_id", serverId);
        } else {
            initialValues.put("server_id", serverId);
        }
        if (name == null || name.equals("")) {
            if (address != null) {
                initialValues.put("name", address);
            } else {
                initialValues.put("name", "");
            }
        } else {
            initialValues.put("name", name);
        }
        initialValues.put("country", "");
        initialValues.put("city", "");

        if (address != null) {
            initialValues.put("address", address);
        } else {
            initialValues.put("address", "");
        }
        initialValues.put("icon_url", "");
        if (latitude != null) {
            initialValues.put("latitude", latitude);
        } else {
            initialValues.put("latitude", "");
        }
        if (longitude != null) {
            initialValues.put("longitude", longitude);
        } else {
            initialValues.put("longitude", "");
        }
        initialValues.put("more_info_url", "");
        // New points start as not favourite and are flagged as user points.
        initialValues.put("favorite", 0);
        initialValues.put("user_point", 1);
        initialValues.put("description", "");

        // Insert it into the database.
        db.insert(initialValues);

        db.closeDatabase();
        return serverId;
    }

}
