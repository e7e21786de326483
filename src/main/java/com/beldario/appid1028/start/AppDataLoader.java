/*
 * Reads the bundled region configuration and writes any configuration object into preferences.
 * loadAppData picks this app id's object out of the bundled asset. applyAppData stores each key of
 * an object, bundled or from the server, choosing int, float or string by the key sets below.
 */
package com.beldario.appid1028.start;

import android.content.Context;
import android.util.Log;

import com.beldario.appid1028.helper.MyPreferencesManager;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The region configuration: the bundled copy (assets/app_data.json, one object per app id) and
 * storing a configuration object (bundled or from the server) in preferences.
 */
public class AppDataLoader {
    private static final String ASSET = "app_data.json";
    /** Keys read with loadIntPreferences / PrefsIoUtil.getInt. */
    private static final Set<String> INT_KEYS = new HashSet<>(Arrays.asList("is_db_need_update", "style_level"));
    /** Keys read with loadFloatPreferences. */
    private static final Set<String> FLOAT_KEYS = new HashSet<>(Arrays.asList("db_size_server"));

    private final Context context;
    private final MyPreferencesManager prefs;
    private final String appId;

    public AppDataLoader(Context context, MyPreferencesManager prefs, String appId) {
        this.context = context;
        this.prefs = prefs;
        this.appId = appId;
    }

    /**
     * The bundled configuration of this app id, or null when the asset is missing, unreadable or
     * has no object for the id.
     */
    public JSONObject loadAppData() {
        // Try-with-resources closes the reader whether parsing succeeds or not. With an asset of
        // {"a": {...}, "b": {...}} and appId "b", the second object is returned; a top-level array
        // gives null.
        try (Reader reader = new InputStreamReader(context.getAssets().open(ASSET), "UTF-8")) {
            Object all = new JSONParser().parse(reader);
            if (all instanceof JSONObject) {
                Object data = ((JSONObject) all).get(appId);
                if (data instanceof JSONObject) {
                    return (JSONObject) data;
                }
            }
        } catch (IOException | ParseException e) {
            Log.e("AppDataLoader", "" + e);
        }
        return null;
    }

    /**
     * Stores every key of the configuration under its own name, as the type its readers use:
     * int and float keys as numbers (an unparsable value is skipped), all others as strings.
     * is_db_need_update is only ever raised here; clearing it is the database download's job.
     */
    public void applyAppData(JSONObject data) {
        if (data == null) {
            return;
        }
        for (Object o : data.entrySet()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) o;
            String key = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            // A null value is skipped, so the stored value for that key is kept.
            if (value == null) {
                continue;
            }
            try {
                if (INT_KEYS.contains(key)) {
                    // The value is parsed as a double first, so both 2 and 2.0 are accepted; the
                    // cast truncates, so 1.9 becomes 1.
                    int number = (int) Double.parseDouble(value.toString());
                    // For the update flag only 1 is written, so a configuration saying 0 cannot
                    // clear an update that is already pending.
                    if (!key.equals("is_db_need_update") || number == 1) {
                        prefs.saveIntPreferences(key, number);
                    }
                } else if (FLOAT_KEYS.contains(key)) {
                    prefs.saveFloatPreferences(key, Float.parseFloat(value.toString()));
                } else {
                    // Anything else, nested objects and booleans included, is stored as its
                    // toString text.
                    prefs.saveStringPreferences(key, value.toString());
                }
            } catch (NumberFormatException e) {
                Log.e("AppDataLoader", key + ": " + e);
            }
        }
    }
}
