package com.beldario.appid1028.callbacks;

/**
 * Screen event callbacks
 *
 */

public interface ScreenCallbacks {

    /**
     * Only openStorePage takes an argument, a package name. enterScreen and exitScreen take none.
     */
    void openStorePage(String packageName);

    void enterScreen();

    void exitScreen();
}
