/*
 * Static pass-throughs to FlurryAgent: named events with string parameters, and errors reported
 * with a tag, a message and a throwable.
 */
package com.beldario.appid1028.helper;

import com.flurry.android.FlurryAgent;

import java.util.Map;

/**
 * The app's Flurry events and errors.
 */
public class FlurryUtil {

    public static void logEvent(String event, Map<String, String> params) {
        FlurryAgent.logEvent(event, params);
    }

    public static void onError(String tag, String message, Throwable error) {
        FlurryAgent.onError(tag, message, error);
    }
}
