/*
 * Sends an event with its parameters to Firebase Analytics through the application context, so
 * callers need no context of their own.
 */
package com.beldario.appid1028.helper;

import android.os.Bundle;

import com.beldario.appid1028.MyApplication;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The app's Firebase Analytics events.
 */
public class FirebaseUtil {

    public void logEvent(String event, Bundle params) {
        FirebaseAnalytics.getInstance(MyApplication.getAppContext()).logEvent(event, params);
    }
}
