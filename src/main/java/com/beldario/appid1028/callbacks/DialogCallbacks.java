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

    void hideDialog();

    void hideProgress();

    void reset();

    void clearRoute();

    void setStatus(boolean visible, String status);

    void showCategory(String mapId);

    void openPlace(String serverId);
}
