/*
 * Reads the app mode from preferences and maps it to a colour.
 */
package com.beldario.appid1028.mode;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.beldario.appid1028.R;
import com.beldario.appid1028.helper.MyPreferencesManager;
import com.beldario.appid1028.helper.Settings;

/**
 * Which way the app runs: as the offline map (MODE_MAP, the value the start screen stores in
 * map_setting_type_user) or as the city guide (MODE_GUIDE). The mode sets the screens' colour.
 */
public class MapModeResolver {
    public static final int MODE_GUIDE = 1;
    public static final int MODE_MAP = 2;

    private final Context context;

    public MapModeResolver(Context context) {
        this.context = context;
    }

    /**
     * The stored mode; before the start screen has stored one, the build's default.
     */
    public int resolve() {
        // Any value other than 1 or 2, such as an unset preference, falls back to
        // Settings.isEasyMap: true gives MODE_MAP and false gives MODE_GUIDE.
        int mode = new MyPreferencesManager(context).loadIntPreferences("map_setting_type_user");
        if (mode == MODE_GUIDE || mode == MODE_MAP) {
            return mode;
        }
        return Settings.isEasyMap ? MODE_MAP : MODE_GUIDE;
    }

    /**
     * The colour of the mode, for action bars, panels and the map buttons.
     */
    public int getBackgroundColor() {
        // The mode is resolved on every call, so a change in preferences shows up the next time a
        // colour is asked for.
        return ContextCompat.getColor(context,
                resolve() == MODE_MAP ? R.color.colorPrimary : R.color.map_mode_guide);
    }
}
