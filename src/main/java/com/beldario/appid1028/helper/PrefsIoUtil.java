/*
 * Static access to the application's default SharedPreferences. Each typed read and write comes in
 * two forms: one takes a key string, and one takes a string resource id that getKey turns into the
 * key first. Every call fetches the context from MyApplication.getAppContext(), so the application
 * object must exist before any method here runs. Writes use apply(), which updates the in-memory
 * values at once and saves to disk asynchronously. A read right after a write therefore already
 * sees the new value.
 */
package com.beldario.appid1028.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.beldario.appid1028.MyApplication;

import java.util.Collections;
import java.util.Set;

public final class PrefsIoUtil {
    /**
     * The private constructor keeps this class usable only through its static methods.
     */
    private PrefsIoUtil() { }

    /**
     * The resource-id overloads resolve the key through getKey with no format arguments, then
     * delegate to the key-string overload of the same name.
     */
    public static String getString(int keyId, String defaultValue) {
        return getString(getKey(keyId), defaultValue);
    }

    public static void setString(int keyId, String value) {
        setString(getKey(keyId), value);
    }

    public static Set<String> getStringSet(int keyId, Set<String> defaultValue) {
        return getStringSet(getKey(keyId), defaultValue);
    }

    public static void setStringSet(int keyId, Set<String> value) {
        setStringSet(getKey(keyId), value);
    }

    public static long getLong(int keyId, long defaultValue) {
        return getLong(getKey(keyId), defaultValue);
    }

    public static void setLong(int keyId, long value) {
        setLong(getKey(keyId), value);
    }

    public static int getInt(int keyId, int defaultValue) {
        return getInt(getKey(keyId), defaultValue);
    }

    public static void setInt(int keyId, int value) {
        setInt(getKey(keyId), value);
    }

    public static boolean getBoolean(int keyId, boolean defaultValue) {
        return getBoolean(getKey(keyId), defaultValue);
    }

    public static void setBoolean(int keyId, boolean value) {
        setBoolean(getKey(keyId), value);
    }

    public static String getString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static void setString(String key, String value) {
        edit().putString(key, value).apply();
    }

    public static Set<String> getStringSet(String key, Set<String> defaultValue) {
        // The platform's returned set must not be modified, so it is wrapped read-only and a
        // caller's change throws instead of altering the stored set. A null default with no stored
        // key comes back as null.
        Set<String> value = getPreferences().getStringSet(key, defaultValue);
        return value == null ? null : Collections.unmodifiableSet(value);
    }

    public static void setStringSet(String key, Set<String> value) {
        edit().putStringSet(key, value).apply();
    }

    public static long getLong(String key, long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }

    public static void setLong(String key, long value) {
        edit().putLong(key, value).apply();
    }

    public static int getInt(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public static void setInt(String key, int value) {
        edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public static void setBoolean(String key, boolean value) {
        edit().putBoolean(key, value).apply();
    }

    public static void remove(int keyId) {
        remove(getKey(keyId));
    }

    public static void remove(String key) {
        // The in-memory removal happens at once, so contains returns false right after this call.
        edit().remove(key).apply();
    }

    public static boolean contains(int keyId) {
        return getPreferences().contains(getKey(keyId));
    }

    public static boolean contains(String key) {
        return getPreferences().contains(key);
    }

    /**
     * formatArgs fill placeholders in the resource string. For example, a resource "key_%1$s" with
     * the argument "a" yields the key "key_a".
     */
    public static String getKey(int keyId, Object... formatArgs) {
        return getResources().getString(keyId, formatArgs);
    }

    private static SharedPreferences.Editor edit() {
        return getPreferences().edit();
    }

    private static SharedPreferences getPreferences() {
        // The preferences are looked up on every call rather than kept in a field. The platform
        // caches the instance, so repeated lookups stay cheap.
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    private static Resources getResources() {
        return getContext().getResources();
    }

    private static Context getContext() {
        return MyApplication.getAppContext();
    }
}
