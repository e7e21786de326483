/*
 * Drives region switching end to end. A local database lists two regions; tapping one must save it
 * as the current app id and send StartActivity back to the map with a refresh. AppFlow then
 * follows that intent against a local server until the map screen for region 1029 appears. Storage
 * is mounted, writable and given free space up front, so no storage or space check stops the flow.
 * At the end, the download button must enqueue region 1029's offline map with the download
 * service.
 */
package com.beldario.appid1028.binder_module;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;

import com.beldario.appid1028.AppFlow;
import com.beldario.appid1028.R;
import com.beldario.appid1028.activities.SearchGlActivity;
import com.beldario.appid1028.helper.MyPreferencesManager;
import com.beldario.appid1028.start.AppDataLoader;
import com.beldario.appid1028.start.LocalServer;
import com.beldario.appid1028.start.StartActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RegionBindActivityTest {

    @Test
    public void aTapOnARegionSavesItAppliesItsDataAndStartsItsMap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Mounted storage, write permission and the free space registered below keep every storage
        // check from blocking the download at the end.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // The region list reads map_list from the app's own database file, so the table is written
        // there before the activity starts.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(LocalServer.dbFile(app), null);
        db.execSQL("CREATE TABLE map_list (map_id TEXT, map_name_en TEXT)");
        db.execSQL("INSERT INTO map_list VALUES ('1029', 'Zagreb'), ('1028', 'Ljubljana')");
        db.close();

        RegionBindActivity binder = Robolectric.buildActivity(RegionBindActivity.class).setup().get();
        ViewGroup content = binder.findViewById(android.R.id.content);
        ListView list = (ListView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(2, list.getAdapter().getCount());
        // Zagreb was inserted first yet sits at position 1, so the list does not follow insertion
        // order.
        assertEquals("Zagreb", list.getAdapter().getItem(1));
        // Tapping position 1 chooses region 1029, which every assertion below checks.
        shadowOf(list).performItemClick(1);

        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        // Both extras must be true: the start screen is asked to go on to the map and to refresh
        // it.
        assertTrue(start.getBooleanExtra("is_need_easymap_activity", false) && start.getBooleanExtra("refresh_map", false));
        MyPreferencesManager prefs = new MyPreferencesManager(app);
        // The tap saved the new app id, the region's name under a key ending in its id, the id in
        // the set of clicked regions, and the offline map name built as "offlineMap" plus the id.
        assertEquals("1029", prefs.loadStringPreferences("APP_ID"));
        assertEquals("Zagreb", prefs.loadStringPreferences("region_bind_activity_name_1029"));
        assertTrue(prefs.loadStringSet("region_click_id").contains("1029"));
        assertEquals("offlineMap1029", prefs.loadStringPreferences("offline_map_name"));

        // The server answers each app id with its own configuration; region 1029's database is already here.
        Map<String, String> answers = new HashMap<>();
        // Each answer is the configuration AppDataLoader builds for that id, served under the
        // exact request path with its query.
        for (String appId : new String[]{"1028", "1029"}) {
            answers.put("/api.php?action=getMainMenuV2&lang=en&appId=" + appId, new AppDataLoader(app, prefs, appId).loadAppData().toJSONString());
        }
        // The key ends in 1029, matching the app id the tap saved.
        prefs.saveStringPreferences("sqlite_hash_1029", "a41b7c2d9e0f3a5b6c8d1e2f4a7b9c0d");
        HttpServer server = LocalServer.start(answers);
        try {
            // follow replays the start intent through the screens it launches and returns the last
            // one; the cast requires that to be the map screen.
            SearchGlActivity map = (SearchGlActivity) AppFlow.follow(start, 5000, null);
            // The centre must be region 1029's position, which shows its configuration was applied
            // and not 1028's.
            assertEquals(45.815, map.getMap().getMapPosition().getLatitude(), 1e-4);
            map.findViewById(R.id.open_gl_download_btn).performClick();
            DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
            // The download helper saves the id of the request it enqueued under this key, and that
            // id finds the request in the shadowed download manager.
            long id = prefs.loadLongPreferences("download_helper_enqueue_vector");
            assertTrue(shadowOf(shadowOf(downloads).getRequest(id)).getUri().toString().contains("offlineMap1029"));
        } finally {
            server.stop(0);
        }
    }
}
