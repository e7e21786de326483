/*
 * Reads and writes typed values in the app's default SharedPreferences; every save is written in
 * the background with apply. Objects are stored as JSON strings through Gson and read back into
 * the requested class.
 */
package com.beldario.appid1028.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Instance wrapper over the same default SharedPreferences as PrefsIoUtil. Missing keys read as
 * "", 0, 0L, 0f or null (string sets and serialized objects).
 */
public class MyPreferencesManager {

    private final SharedPreferences preferences;

    public MyPreferencesManager(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String loadStringPreferences(String key) {
        return preferences.getString(key, "");
    }

    public void saveStringPreferences(String key, String value) {
        // apply updates the in-memory value at once and writes it to disk later, so an immediate
        // load sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public int loadIntPreferences(String key) {
        return preferences.getInt(key, 0);
    }

    public void saveIntPreferences(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long loadLongPreferences(String key) {
        return preferences.getLong(key, 0L);
    }

    public void saveLongPreferences(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public float loadFloatPreferences(String key) {
        return preferences.getFloat(key, 0f);
    }

    public void saveFloatPreferences(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    public void saveBooleanPreferences(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * A copy the caller may change (the set SharedPreferences holds must not be modified).
     */
    public Set<String> loadStringSet(String key) {
        Set<String> value = preferences.getStringSet(key, null);
        // Returning a copy lets callers add or remove entries without touching the stored set.
        return value == null ? null : new HashSet<String>(value);
    }

    public void saveStringSet(String key, Set<String> value) {
        preferences.edit().putStringSet(key, value).apply();
    }

    /**
     * Stored as Gson JSON; loadSerializable gives null for a missing or unreadable value.
     */
    public void saveSerializable(String key, Serializable value) {
        // Gson serializes the object's fields, not Java serialization; Serializable only restricts
        // which values are accepted.
        preferences.edit().putString(key, new Gson().toJson(value)).apply();
    }

    public <T> T loadSerializable(String key, Class<T> type) {
        String json = preferences.getString(key, "");
        // A missing key reads as "" and therefore gives null.
        if (json.isEmpty()) {
            return null;
        }
        try {
            return new Gson().fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
