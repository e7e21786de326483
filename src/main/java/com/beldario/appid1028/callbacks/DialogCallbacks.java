package com.beldario.appid1028.callbacks;

/**
 * Dialog control callbacks
 *
 */

public interface DialogCallbacks {

    /**
     * The dismissable flag is passed through with the title, message and hint.
     */
    void showDialog(String title, String message, String hint, boolean dismissable);

    void hideDialog();

    void hideProgress();

    void reset();

    void clearRoute();

    void setStatus(boolean visible, String status);

    void showMessage(String status);

    void showError(String error);
}
