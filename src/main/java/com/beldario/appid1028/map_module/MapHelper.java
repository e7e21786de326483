/*
 * Tells whether a point lies strictly inside the rectangle given by four stored border strings.
 */
package com.beldario.appid1028.map_module;

import com.beldario.appid1028.helper.Prefs;

/**
 * Checks points against the region borders stored in preferences.
 */
public class MapHelper {

    /**
     * The bounds are strict, like BindHelper.containsPoint. A missing or unparsable border counts
     * as 0, so with no borders stored no point is inside.
     */
    public static boolean isPointInMap(double lat, double lon) {
        // Example: with borders left 10, right 20, bottom 40 and top 50, the point at lat 45, lon
        // 15 is inside. The point at lon 10 lies on the border and is not.
        return parse(Prefs.getLeftBorder()) < lon && lon < parse(Prefs.getRightBorder())
                && parse(Prefs.getBottomBorder()) < lat && lat < parse(Prefs.getTopBorder());
    }

    private static double parse(String border) {
        try {
            return Double.parseDouble(border);
        } catch (Exception e) {
            return 0;
        }
    }
}
