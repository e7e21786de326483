package com.beldario.appid1028.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.beldario.appid1028.AppFlow;
import com.beldario.appid1028.activities.SearchGlActivity;
import com.beldario.appid1028.helper.MyPreferencesManager;
import com.beldario.appid1028.objects.MyGeoPoint;
import com.beldario.appid1028.tools.MapStartHelper;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartDbDownloadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MyPreferencesManager prefs = new MyPreferencesManager(app);
    private final File dbFile = new File(new MapStartHelper(app, "1028", prefs) {
        @Override
        public void updateZipStatus(String status) {
        }
    }.getObbDBPath());
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        freeSpace(100);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Map<String, String> answers = new HashMap<>();
        answers.put("/api.php", "{\"sqlite_hash\":\"hash2\",\"db_size_server\":2097152,\"offline_map_name\":\"offlineMap1028\"}");
        answers.put("/files/sqliteForAll/1028/main.sqlite", "sqlite");
        server = LocalServer.start(answers);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void newUserDownloadsTheDatabaseSavesItsHashAndOpensTheMap() throws Exception {
        Intent start = new Intent(app, StartActivity.class).putExtra("is_need_easymap_activity", true)
                .putExtra("my_geo_point", new MyGeoPoint(46.05, 14.5, 15, "Here"));
        Robolectric.buildActivity(StartActivity.class, start).setup();
        long id = awaitDownload();
        DownloadManager.Request request = downloads().getRequest(id);
        assertEquals("http://mt.example/files/sqliteForAll/1028/main.sqlite", shadowOf(request).getUri().toString());
        assertEquals(dbFile.getPath(), shadowOf(request).getDestination().getPath());

        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 7));
        assertNull(AppFlow.nextStarted(300));
        finishDownload(id, DownloadManager.STATUS_SUCCESSFUL);
        Intent map = AppFlow.nextStarted(5000);
        assertEquals(SearchGlActivity.class.getName(), map.getComponent().getClassName());
        assertTrue(map.getBooleanExtra("is_new_from_start", false));
        assertEquals("offline_map", map.getStringExtra("map_trigger"));
        assertEquals(46.05, map.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(15, map.getIntExtra("zoom", 0));
        assertEquals("hash2", prefs.loadStringPreferences("sqlite_hash_1028"));
        assertEquals(0, prefs.loadIntPreferences("is_db_need_update"));
    }

    @Test
    public void withoutFreeSpaceTheToastTellsTheNeededSizeAndTheMapOpens() throws Exception {
        freeSpace(1);
        launch();
        Intent map = AppFlow.nextStarted(5000);
        assertEquals(SearchGlActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("Error. No free space. You need: 2 Mb.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void newUserWithTheDatabaseAtThePatchPathKeepsIt() throws Exception {
        FileUtils.writeStringToFile(dbFile, "sqlite", StandardCharsets.UTF_8);
        launch();
        assertEquals(SearchGlActivity.class.getName(), AppFlow.nextStarted(5000).getComponent().getClassName());
        assertEquals(0, downloads().getRequestCount());
        assertEquals("hash2", prefs.loadStringPreferences("sqlite_hash_1028"));
    }

    @Test
    public void oldUserDownloadsOnlyWhenAnUpdateIsNeededAndAFailedDownloadStillOpensTheMap() throws Exception {
        prefs.saveStringPreferences("sqlite_hash_1028", "hash1");
        launch();
        Intent map = AppFlow.nextStarted(5000);
        assertTrue(map.getBooleanExtra("is_old_from_start", false));
        assertEquals(0, downloads().getRequestCount());

        prefs.saveIntPreferences("is_db_need_update", 1);
        launch();
        finishDownload(awaitDownload(), DownloadManager.STATUS_FAILED);
        assertEquals(SearchGlActivity.class.getName(), AppFlow.nextStarted(5000).getComponent().getClassName());
        assertEquals("hash1", prefs.loadStringPreferences("sqlite_hash_1028"));
        assertEquals(1, prefs.loadIntPreferences("is_db_need_update"));
        assertEquals(0, downloads().getRequestCount());
    }

    private void freeSpace(int megabytes) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, megabytes * 256, megabytes * 256);
    }

    private void launch() {
        Robolectric.buildActivity(StartActivity.class,
                new Intent(app, StartActivity.class).putExtra("is_need_easymap_activity", true)).setup();
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private long awaitDownload() throws InterruptedException {
        for (int i = 0; i < 200 && downloads().getRequestCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return prefs.loadLongPreferences("download_helper_enqueue_db");
    }

    /** Plays the system's DownloadManager: the file, the status, the broadcast. */
    private void finishDownload(long id, int status) throws Exception {
        DownloadManager.Request request = downloads().getRequest(id);
        FileUtils.writeStringToFile(new File(shadowOf(request).getDestination().getPath()), "sqlite", StandardCharsets.UTF_8);
        shadowOf(request).setStatus(status);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }
}
