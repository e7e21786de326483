/*
 * Follows the app from the splash screen to the map screen, flips the miles switch in a separately
 * built SettingsActivity, and checks that the same map screen now formats distances in miles. Both
 * calls pass identical input: 16.0934 km is 16.0934 / 1.609344 = 10.00 mi.
 */
package com.beldario.appid1028.preferences;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.beldario.appid1028.AppFlow;
import com.beldario.appid1028.R;
import com.beldario.appid1028.activities.SearchGlActivity;
import com.beldario.appid1028.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void theMilesSwitchTurnsTheMapScreensRouteDistanceIntoMiles() throws Exception {
        Intent splash = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        SearchGlActivity map = (SearchGlActivity) AppFlow.follow(splash, 5000, null);
        TextView distance = map.findViewById(R.id.map_routing_size);
        map.showDistance(16.0934);
        assertEquals("16.09 km", distance.getText().toString());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The map screen is not recreated, so showDistance must read the unit setting on every
        // call.
        settings.findViewById(R.id.settings_miles).performClick();
        map.showDistance(16.0934);
        assertEquals("10.00 mi", distance.getText().toString());
    }
}
