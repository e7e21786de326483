/*
 * Declares two analytics hooks: a category/action/label event and a named Firebase event.
 */
package com.beldario.appid1028.callbacks;

/**
 * Analytics tracking callbacks
 *
 */

public interface EventTracker {

    void sendEvent(String category, String action, String label);

    void sendFirebaseEvent(String event);
}
