/*
 * Implements GraphHopper's Translation by looking up Android string resources whose names are
 * derived from the instruction keys. tr fills placeholders in a text using the configuration's
 * locale, and asMap returns the raw texts for a fixed list of keys.
 */
package com.beldario.appid1028.helper;

import android.content.Context;

import com.graphhopper.util.Translation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * GraphHopper's instruction texts from the app's own strings (values/helper.xml), in the app's
 * language: the key "turn_left" is the string "gh_turn_left", "web.car" is "gh_web_car". An
 * unknown key is returned as it is.
 */
public class DirectionsLang implements Translation {

    /**
     * asMap covers only these keys. tr accepts any key, because the lookup is done by name at call
     * time.
     */
    private static final String[] KEYS = {"continue", "continue_onto", "turn_left", "turn_right",
            "turn_slight_left", "turn_slight_right", "turn_sharp_left", "turn_sharp_right", "keep_left",
            "keep_right", "turn_onto", "u_turn", "unknown", "finish", "via", "stopover", "roundabout_enter",
            "roundabout_exit", "roundabout_exit_onto", "pt_start_trip", "pt_end_trip", "pt_transfer_to",
            "web.car", "web.foot"};

    private final Context context;

    public DirectionsLang(Context context) {
        this.context = context;
    }

    @Override
    public String tr(String key, Object... params) {
        // params fill the text's format specifiers, using the configuration's locale for numbers.
        // A text without specifiers is returned with params ignored.
        return String.format(getLocale(), text(key), params);
    }

    /**
     * The unformatted texts of the keys GraphHopper's instructions use.
     */
    @Override
    public Map<String, String> asMap() {
        Map<String, String> map = new HashMap<String, String>();
        for (String key : KEYS) {
            map.put(key, text(key));
        }
        return map;
    }

    private String text(String key) {
        // Resource names cannot contain dots, hence the replace. getIdentifier returns 0 when no
        // such string exists, and the key itself is then used.
        int id = context.getResources().getIdentifier("gh_" + key.replace('.', '_'), "string", context.getPackageName());
        return id == 0 ? key : context.getString(id);
    }

    @Override
    public Locale getLocale() {
        return context.getResources().getConfiguration().locale;
    }

    @Override
    public String getLanguage() {
        return getLocale().getLanguage();
    }
}
