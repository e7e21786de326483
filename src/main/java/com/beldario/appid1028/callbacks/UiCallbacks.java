package com.beldario.appid1028.callbacks;

/**
 * Callbacks for UI theme and visibility events
 *
 */

public interface UiCallbacks {

    /**
     * Theme and visibility hooks. None of these methods returns a value.
     */
    void applyTheme();

    void collapse();

    void setHint(String hint);

    void setVisible(boolean isVisible);

    void setLocked(boolean isLocked);

    void showDetails();

    void disableUi();
}
