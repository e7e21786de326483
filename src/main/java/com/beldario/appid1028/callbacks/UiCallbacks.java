package com.beldario.appid1028.callbacks;

/**
 * Callbacks for search and visibility events
 *
 */

public interface UiCallbacks {

    /**
     * Search and visibility hooks. None of these methods returns a value.
     */
    void clearResults();

    void collapse();

    void logSearchScreen(String screenName);

    void setSearchVisible(boolean isVisible);

    void setLocked(boolean isLocked);

    void onSearchShown();

    void onSearchClosed();
}
