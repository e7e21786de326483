package com.beldario.appid1028.binder_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;

import com.beldario.appid1028.helper.MyPreferencesManager;
import com.beldario.appid1028.start.StartActivity;
import com.beldario.appid1028.tools.MapStartHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RegionBindActivityTest {

    @Test
    public void aTapOnARegionSavesItAppliesItsDataAndStartsItsMap() {
        Application app = RuntimeEnvironment.getApplication();
        MyPreferencesManager prefs = new MyPreferencesManager(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File db = new File(new MapStartHelper(app, "1028", prefs) {
            @Override
            public void updateZipStatus(String status) {
            }
        }.getObbDBPath());
        db.getParentFile().mkdirs();
        SQLiteDatabase sqlite = SQLiteDatabase.openOrCreateDatabase(db, null);
        sqlite.execSQL("CREATE TABLE map_list (map_id TEXT, map_name_en TEXT)");
        sqlite.execSQL("INSERT INTO map_list VALUES ('1029', 'Zagreb'), ('1028', 'Ljubljana')");
        sqlite.close();

        RegionBindActivity binder = Robolectric.buildActivity(RegionBindActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) binder.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) root.getChildAt(0);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Zagreb", list.getAdapter().getItem(1));
        shadowOf(list).performItemClick(1);

        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getBooleanExtra("is_need_easymap_activity", false));
        assertTrue(start.getBooleanExtra("refresh_map", false));
        assertEquals("1029", prefs.loadStringPreferences("APP_ID"));
        assertEquals("Zagreb", prefs.loadStringPreferences("region_bind_activity_name_1029"));
        assertTrue(prefs.loadStringSet("region_click_id").contains("1029"));
        assertEquals("offlineMap1029", prefs.loadStringPreferences("offline_map_name"));
    }
}
