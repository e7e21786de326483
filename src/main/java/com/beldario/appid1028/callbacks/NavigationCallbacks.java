/*
 * Declares navigation controls: cancel, pause, zoom level, and showing a banner, voice alert or
 * warning.
 */
package com.beldario.appid1028.callbacks;

/**
 * Navigation event callbacks
 *
 */

public interface NavigationCallbacks {

    void cancel();

    void pause();

    void setZoomLevel(int level);

    void showBanner();

    void showVoiceAlert();

    void showWarning();
}
