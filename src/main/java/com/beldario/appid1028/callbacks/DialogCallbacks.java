package com.beldario.appid1028.callbacks;

/**
 * Dialog control callbacks
 *
 */

public interface DialogCallbacks {

    /**
     * The from flag is passed through with the latitude, longitude and title.
     */
    void setRoutePoint(String latitude, String longitude, String title, boolean fromFlag);

    void hideKeyboard();

    void hideProgress();

    void reset();

    void clearRoute();

    void setCategoryTitle(boolean visible, String title);

    void showCategory(String mapId);

    void openPlace(String serverId);
}
