package com.beldario.appid1028.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.beldario.appid1028.AppFlow;
import com.beldario.appid1028.R;
import com.beldario.appid1028.activities.SearchGlActivity;
import com.beldario.appid1028.activities.SplashActivity;
import com.beldario.appid1028.helper.Helper;
import com.beldario.appid1028.helper.MyPreferencesManager;
import com.beldario.appid1028.start.StartActivity;
import com.beldario.appid1028.tools.StylesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theMilesSwitchTurnsTheMapScreensRouteDistanceIntoMiles() throws Exception {
        SearchGlActivity map = (SearchGlActivity) AppFlow.follow(new Intent(app, SplashActivity.class), 5000, null);
        TextView distance = (TextView) map.findViewById(R.id.map_routing_size);
        map.showDistance(16.0934);
        assertEquals("16.09 km", distance.getText().toString());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_miles).performClick();
        map.showDistance(16.0934);
        assertEquals("10.00 mi", distance.getText().toString());
    }

    @Test
    public void theStyleChoiceIsSavedAndADatabaseUpdateNeedsFreeSpace() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 0, 0);
        MyPreferencesManager prefs = new MyPreferencesManager(app);
        prefs.saveFloatPreferences("db_size_server", 3 << 20);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        settings.findViewById(R.id.settings_style).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        assertEquals(2, StylesHelper.getSavedStyle());
        assertEquals("High", ((TextView) settings.findViewById(R.id.settings_style_value)).getText().toString());

        settings.findViewById(R.id.settings_update_db).performClick();
        assertEquals("Error. No free space. You have: 0 Mb. You need: 3 Mb.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 5000, 5000);
        settings.findViewById(R.id.settings_update_db).performClick();
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(1, prefs.loadIntPreferences("is_db_need_update"));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aMapUpdateRemovesTheInstalledMapAndOpensTheMapScreen() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new MyPreferencesManager(app).saveStringPreferences("offline_map_name", "offlineMap1028");
        File installed = new File(new Helper(app).getMobotexFolder() + "offlineMap1028-gh/offlineMap1028.map");
        installed.getParentFile().mkdirs();
        installed.createNewFile();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra("is_from_service", true)).setup().get();

        settings.findViewById(R.id.settings_update_map).performClick();
        assertFalse(installed.getParentFile().exists());
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(SearchGlActivity.class.getName(), map.getComponent().getClassName());
        assertTrue(map.getBooleanExtra("refresh_map", false));
    }
}
