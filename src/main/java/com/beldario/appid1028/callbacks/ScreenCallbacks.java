package com.beldario.appid1028.callbacks;

/**
 * Screen event callbacks
 *
 */

public interface ScreenCallbacks {

    /**
     * Only openScreen names a screen. enterScreen and exitScreen take no argument.
     */
    void openScreen(String screenName);

    void enterScreen();

    void exitScreen();
}
