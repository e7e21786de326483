/*
 * Checks an offline start. Following the activities from the splash screen, with 5 s for each
 * step, must end on SearchGlActivity. The bundled configuration must also have stored the offline
 * map name and a map border box.
 */
package com.beldario.appid1028;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.beldario.appid1028.activities.SearchGlActivity;
import com.beldario.appid1028.activities.SplashActivity;
import com.beldario.appid1028.helper.MyPreferencesManager;
import com.beldario.appid1028.helper.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    @Test
    public void offlineStartReachesTheMapWithTheBundledConfiguration() throws Exception {
        Intent splash = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        Activity last = AppFlow.follow(splash, 5000, null);

        assertTrue(last instanceof SearchGlActivity);
        MyPreferencesManager prefs = new MyPreferencesManager(RuntimeEnvironment.getApplication());
        assertEquals("offlineMap1028", prefs.loadStringPreferences("offline_map_name"));
        // The borders are stored as strings. Left below right and bottom below top mean that the
        // box has a positive width and height.
        assertTrue(Double.parseDouble(Prefs.getLeftBorder()) < Double.parseDouble(Prefs.getRightBorder()));
        assertTrue(Double.parseDouble(Prefs.getBottomBorder()) < Double.parseDouble(Prefs.getTopBorder()));
    }
}
