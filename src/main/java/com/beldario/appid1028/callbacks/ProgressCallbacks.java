package com.beldario.appid1028.callbacks;

/**
 * Callbacks for progress updates
 *
 */

public interface ProgressCallbacks {

    /**
     * Progress is a plain int, and its scale is left to the implementer. Not named setProgress:
     * an activity host would inherit Activity's final setProgress(int) in its place.
     */
    void setProgressValue(int progress);

    void setLoading(boolean isLoading);
}
