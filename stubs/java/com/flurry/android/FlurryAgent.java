// Stand-in for the Flurry analytics SDK's FlurryAgent (the service is not available here): events and
// errors are written to the log.
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    /**
     * Only logs; the real SDK records the event.
     */
    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "event " + eventId + " " + parameters);
    }

    public static void onError(String errorId, String message, Throwable exception) {
        Log.e(TAG, "error " + errorId + ": " + message, exception);
    }
}
