/*
 * Picks the map style id from preferences. Saved style 1 gives "low0.10", and saved 2 or any
 * unknown value gives "high0.10". For 0 (auto), the result is "high0.10" when
 * Prefs.isDevicePower() is true. Otherwise it is "low0.10" when the web value is 0 to 2 and
 * "high0.10" for any other value. styleNames lists the labels in saved-value order: Auto, Low,
 * High.
 */
package com.beldario.appid1028.tools;

import com.beldario.appid1028.helper.LogUtils;
import com.beldario.appid1028.helper.Prefs;

public class StylesHelper {

    private static final String[] styleIds = {
            "low0.10",
            "high0.10"
    };

    public static String getStyleId() {

        switch (resolveStyleIndex()) {
            case 0:
                return styleIds[0];
            case 1:
                return styleIds[1];
            default:
                return styleIds[1];

        }
    }

    private static int resolveStyleIndex() {

        int savedStyle = getSavedStyle();

        if (Prefs.isDevicePower() && savedStyle == 0) {
            savedStyle = 2;
        } else if (savedStyle == 0) {
            savedStyle = getStyleFromWeb();
        }

        switch (savedStyle) {
            case 0:
                return 0;
            case 1:
                return 0;
            case 2:
                return 1;

        }

        return 0;
    }

    public static int getSavedStyle() {

        int savedMapStyle = Prefs.getSavedMapStyle();
        LogUtils.debug("StylesHelper", "Saved style: " + savedMapStyle);
        switch (savedMapStyle) {
            case 0:
                return 0;
            case 1:
                return 1;
            default:
                return 2;
        }
    }

    private static int getStyleFromWeb() {
        int mapStyleFromWeb = Prefs.getMapStyleFromWeb();
        if (mapStyleFromWeb >= 0 && mapStyleFromWeb <= 2) {
            return 1;
        } else {
            return 2;
        }
    }



    public static final CharSequence[] styleNames = {
            " Auto ",
            " Low ",
            " High "
    };
}
