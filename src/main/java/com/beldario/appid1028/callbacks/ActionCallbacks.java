/*
 * Declares download hooks: refreshing the download toolbar, starting a download and cancelling it.
 */
package com.beldario.appid1028.callbacks;

/**
 * Basic action callbacks
 *
 */

public interface ActionCallbacks {

    void updateDownloadToolbar();

    void startDownload();

    void cancelDownload();
}
