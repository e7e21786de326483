package com.beldario.appid1028.binder_module;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;

import com.beldario.appid1028.helper.MyPreferencesManager;
import com.beldario.appid1028.start.LocalServer;
import com.beldario.appid1028.start.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegionBindActivityTest {

    @Test
    public void aTapOnARegionSavesItAppliesItsDataAndStartsItsMap() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(LocalServer.dbFile(app), null);
        db.execSQL("CREATE TABLE map_list (map_id TEXT, map_name_en TEXT)");
        db.execSQL("INSERT INTO map_list VALUES ('1029', 'Zagreb'), ('1028', 'Ljubljana')");
        db.close();

        RegionBindActivity binder = Robolectric.buildActivity(RegionBindActivity.class).setup().get();
        ViewGroup content = binder.findViewById(android.R.id.content);
        ListView list = (ListView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Zagreb", list.getAdapter().getItem(1));
        shadowOf(list).performItemClick(1);

        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getBooleanExtra("is_need_easymap_activity", false) && start.getBooleanExtra("refresh_map", false));
        MyPreferencesManager prefs = new MyPreferencesManager(app);
        assertEquals("1029", prefs.loadStringPreferences("APP_ID"));
        assertEquals("Zagreb", prefs.loadStringPreferences("region_bind_activity_name_1029"));
        assertTrue(prefs.loadStringSet("region_click_id").contains("1029"));
        assertEquals("offlineMap1029", prefs.loadStringPreferences("offline_map_name"));
    }
}
