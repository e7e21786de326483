package com.beldario.appid1028.callbacks;

/**
 * Callbacks for progress updates
 *
 */

public interface ProgressCallbacks {

    /**
     * Progress is a plain int, and its scale is left to the implementer.
     */
    void setProgress(int progress);

    void setLoading(boolean isLoading);
}
