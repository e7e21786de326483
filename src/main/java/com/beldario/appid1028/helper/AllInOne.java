/*
 * Logs an analytics event that records where the request came from, then opens NewBindActivity
 * from the application context.
 */
package com.beldario.appid1028.helper;

import android.content.Context;
import android.content.Intent;

import com.beldario.appid1028.MyApplication;
import com.beldario.appid1028.binder_module.NewBindActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * The in-app store of all the maker's region maps: the region list screen.
 */
public class AllInOne {

    public static void openInAppStore(String source) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("source", source);
        FlurryUtil.logEvent("in app store", params);
        Context context = MyApplication.getAppContext();
        Intent intent = new Intent(context, NewBindActivity.class);
        // The start comes from the application context, not from an activity, so Android requires
        // a new task; without this flag, startActivity throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
