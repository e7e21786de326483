/*
 * Forwards the launch straight to StartActivity with the flag asking it to open the map, then
 * finishes, so back never returns here.
 */
package com.beldario.appid1028.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.beldario.appid1028.start.StartActivity;

/**
 * The launcher: hands over to the start screen, asking it to open the map afterwards.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, StartActivity.class);
        intent.putExtra("is_need_easymap_activity", true);
        startActivity(intent);
        finish();
    }
}
