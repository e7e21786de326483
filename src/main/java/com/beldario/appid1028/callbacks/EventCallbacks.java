/*
 * Declares a broad callback set: building a URL from protocol, server, port, service name and
 * type, sending events, and showing alerts, subtitles, text and labels. It also covers reporting
 * results and attendee counts and starting, ending, resetting or querying a session. Only
 * buildUrl, getSessionId and isEnabled return values.
 */
package com.beldario.appid1028.callbacks;

/**
 * Event callbacks
 *
 */

public interface EventCallbacks {

    String buildUrl(String protocol, String server, String portNumber, String serviceName, String type);

    void sendEvent(String category, String action, String value);

    void showAlert(String title, String message, String instruction, boolean isSpeakable);

    void setResult(boolean success, String status);

    void showSubtitle(String message);

    void showText(String message);

    void showLabel(String message);

    void refresh();

    void setTitle(String title);

    void setCount(int attendees);

    void sendResult(boolean isVisible, String info);

    void endSession();

    void startSession();

    void resetSession();

    String getSessionId();

    boolean isEnabled();

    void hideAll();

    void dismissAll();
}
