package com.beldario.appid1028.callbacks;

/**
 * Callbacks of the promo pop-up
 *
 */

public interface ProgressCallbacks {

    /**
     * Opens the premium prompt at the given position once the calling pop-up has closed.
     */
    void showPremiumPromptLater(int position);

    void closePopUp(boolean logClose);
}
