package com.beldario.appid1028.callbacks;

/**
 * Screen event callbacks
 *
 */

public interface ScreenCallbacks {

    /**
     * Only openStorePage takes an argument, a package name. closeRating and rateLow take none.
     */
    void openStorePage(String packageName);

    void closeRating();

    void rateLow();
}
