/*
 * Robolectric tests of how the start screen fetches the POI database. LocalServer plays the app's
 * API, answering with the server hash and the database size. The shadow DownloadManager records
 * the queued request, which finishDownload completes by writing the file, setting a status and
 * broadcasting ACTION_DOWNLOAD_COMPLETE. Each test starts StartActivity, then checks the next
 * activity started through AppFlow.nextStarted and the hash and update flag left in preferences.
 */
package com.beldario.appid1028.start;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;

import com.beldario.appid1028.AppFlow;
import com.beldario.appid1028.activities.SearchGlActivity;
import com.beldario.appid1028.helper.MyPreferencesManager;
import com.beldario.appid1028.objects.MyGeoPoint;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartDbDownloadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MyPreferencesManager prefs = new MyPreferencesManager(app);
    private final ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService("download"));
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        freeSpace(100);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Map<String, String> answers = new HashMap<>();
        // db_size_server is 2,097,152 bytes, that is 2 MB, which is the size the no-space toast
        // asks for.
        answers.put("/api.php", "{\"sqlite_hash\":\"hash2\",\"db_size_server\":2097152}");
        answers.put("/files/sqliteForAll/1028/main.sqlite", "sqlite");
        server = LocalServer.start(answers);
    }

    @After
    public void tearDown() {
        // Frees port 80 at once, so the next test's LocalServer.start can bind it.
        server.stop(0);
    }

    @Test
    public void newUserDownloadsTheDatabaseSavesItsHashAndOpensTheMap() throws Exception {
        launch(new MyGeoPoint(46.05, 14.5, 15, "Here"));
        long id = awaitDownload();
        DownloadManager.Request request = downloads.getRequest(id);
        assertEquals("http://mt.example/files/sqliteForAll/1028/main.sqlite", shadowOf(request).getUri().toString());
        assertEquals(LocalServer.dbFile(app).getPath(), shadowOf(request).getDestination().getPath());
        // A completion broadcast for another id must be ignored: nothing may start within 300 ms.
        complete(id + 7);
        assertNull(AppFlow.nextStarted(300));
        // After a successful download the map opens at the launch point, the server hash hash2 is
        // saved and the update flag goes back to 0.
        finishDownload(id, DownloadManager.STATUS_SUCCESSFUL);
        Intent map = AppFlow.nextStarted(5000);
        assertEquals(SearchGlActivity.class.getName(), map.getComponent().getClassName());
        assertTrue(map.getBooleanExtra("is_new_from_start", false));
        assertEquals(46.05, map.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(15, map.getIntExtra("zoom", 0));
        assertEquals("hash2", prefs.loadStringPreferences("sqlite_hash_1028"));
        assertEquals(0, prefs.loadIntPreferences("is_db_need_update"));
    }

    @Test
    public void withoutFreeSpaceTheToastTellsTheNeededSizeAndTheMapOpens() throws Exception {
        // 1 MB free is less than the 2 MB needed, so no download is queued, yet the map still
        // opens.
        freeSpace(1);
        launch(null);
        assertEquals(SearchGlActivity.class.getName(), AppFlow.nextStarted(5000).getComponent().getClassName());
        assertEquals("Error. No free space. You need: 2 Mb.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void oldUserDownloadsOnlyWhenAnUpdateIsNeededAndAFailedDownloadStillOpensTheMap() throws Exception {
        // A stored hash marks an old user. Although the server reports hash2, nothing is
        // downloaded until is_db_need_update is 1.
        prefs.saveStringPreferences("sqlite_hash_1028", "hash1");
        launch(null);
        assertTrue(AppFlow.nextStarted(5000).getBooleanExtra("is_old_from_start", false));
        assertEquals(0, downloads.getRequestCount());

        prefs.saveIntPreferences("is_db_need_update", 1);
        launch(null);
        // A failed download still opens the map, keeps hash1 and the update flag at 1, and leaves
        // no request queued.
        finishDownload(awaitDownload(), DownloadManager.STATUS_FAILED);
        assertEquals(SearchGlActivity.class.getName(), AppFlow.nextStarted(5000).getComponent().getClassName());
        assertEquals("hash1", prefs.loadStringPreferences("sqlite_hash_1028"));
        assertEquals(1, prefs.loadIntPreferences("is_db_need_update"));
        assertEquals(0, downloads.getRequestCount());
    }

    private void freeSpace(int megabytes) {
        // ShadowStatFs counts 4096-byte blocks, so 256 blocks make one megabyte: freeSpace(1)
        // gives 1,048,576 free bytes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, megabytes * 256, megabytes * 256);
    }

    private void launch(MyGeoPoint point) {
        Robolectric.buildActivity(StartActivity.class, new Intent(app, StartActivity.class)
                .putExtra("is_need_easymap_activity", true).putExtra("my_geo_point", point)).setup();
    }

    private long awaitDownload() throws InterruptedException {
        LocalServer.await(() -> downloads.getRequestCount() > 0);
        // Returns the id the app saved under download_helper_enqueue_db, whether or not the wait
        // succeeded.
        return prefs.loadLongPreferences("download_helper_enqueue_db");
    }

    /** Plays the system's DownloadManager. */
    private void finishDownload(long id, int status) throws Exception {
        DownloadManager.Request request = downloads.getRequest(id);
        // Writes the destination file and sets the status before broadcasting, so both are in
        // place when the app receives the completion.
        FileUtils.writeStringToFile(new File(shadowOf(request).getDestination().getPath()), "sqlite", "UTF-8");
        shadowOf(request).setStatus(status);
        complete(id);
    }

    private void complete(long id) {
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }
}
