/*
 * A start screen that calls loadMainMenu once super.onCreate has run, starting the configuration
 * load on every creation.
 */
package com.beldario.appid1028.start;

import android.os.Bundle;

/**
 * The start screen: loads the region's configuration, then checks the POI database
 * (onMainMenuLoaded -> checkDbUpdate) and opens the map.
 */
public class StartActivity extends StartJsonActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadMainMenu();
    }
}
