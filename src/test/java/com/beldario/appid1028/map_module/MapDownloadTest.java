/*
 * Drives the offline map download of SearchGlActivity through Robolectric. A click enqueues a
 * DownloadManager request, and the app stores its id under "download_helper_enqueue_vector". The
 * tests end that download by setting the shadow status and broadcasting ACTION_DOWNLOAD_COMPLETE,
 * and after a successful end they run UnZipService by hand. The archive always lives at one path,
 * which the helpers that write it, finish the download and check the map share with the app. The
 * free space reported by ShadowStatFs decides whether a download starts, and the loaded map's
 * bounding box tells the region map (south edge about 45.99) from the world map (north edge above
 * 47).
 */
package com.beldario.appid1028.map_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.beldario.appid1028.R;
import com.beldario.appid1028.activities.SearchGlActivity;
import com.beldario.appid1028.helper.MyPreferencesManager;
import com.beldario.appid1028.helper.ProgressManager;
import com.beldario.appid1028.map.MapFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MapDownloadTest {
    /**
     * Where the app must point the download and where it later reads the archive; a finished
     * unpack is expected to delete it.
     */
    private final File zip = new File(MapFixture.mobotex(), "offlineMap1028.zip");
    private final MyPreferencesManager prefs = new MyPreferencesManager(MapFixture.app());
    /**
     * Shadow of the app's DownloadManager, used to read and change the requests the app enqueued.
     */
    private final ShadowDownloadManager downloads = shadowOf((DownloadManager) MapFixture.app().getSystemService(Context.DOWNLOAD_SERVICE));

    @Before
    public void setUp() {
        MapFixture.configure();
    }

    /** Entries as name, text pairs; a null text is the region map. */
    private void writeZip(String... entries) throws Exception {
        // The folder may not exist yet, and FileOutputStream cannot create it.
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Arguments come in pairs, so an odd count throws ArrayIndexOutOfBoundsException on
            // the last name.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                // A null text writes the fixture's region map bytes, so callers never pass the map
                // themselves.
                out.write(entries[i + 1] == null ? MapFixture.regionMap() : entries[i + 1].getBytes());
            }
        }
    }

    private void writeMapZip() throws Exception {
        // The .md5 entry holds the checksum of the very map bytes written beside it, so the app's
        // checksum check passes and the map loads.
        writeZip("offlineMap1028-gh/offlineMap1028.map", null, "offlineMap1028-gh/offlineMap1028.map.md5", MapFixture.md5(MapFixture.regionMap()));
    }

    private static SearchGlActivity launchAndClickDownload(int freeBlocks) {
        // Reports 100000 total blocks with freeBlocks free and available; 100000 lets the download
        // start, while 1000 is expected to trip the no-space error.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, freeBlocks, freeBlocks);
        SearchGlActivity activity = MapFixture.launch(null);
        activity.findViewById(R.id.open_gl_download_btn).performClick();
        // Runs what the click posted to the main looper, so the request and the button text exist
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void awaitToolbarHidden(SearchGlActivity activity) throws InterruptedException {
        View toolbar = activity.findViewById(R.id.open_gl_download_toolbar);
        // Polls at most 100 times with 50 ms sleeps, about five seconds, and never fails on
        // timeout; the caller's asserts report a toolbar that is still shown.
        for (int i = 0; i < 100 && toolbar.getVisibility() != View.GONE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void assertRegionMapLoaded(SearchGlActivity activity) {
        assertEquals(View.GONE, activity.findViewById(R.id.open_gl_download_toolbar).getVisibility());
        // A south edge within 0.01 of 45.99 marks the region map; the world map fails this check.
        assertEquals(45.99, MapFixture.baseMapBox(activity).getMinLatitude(), 0.01);
    }

    @Test
    public void completedDownloadIsUnpackedAndTheMapLoadsWithTheToolbarHidden() throws Exception {
        SearchGlActivity activity = launchAndClickDownload(100000);
        // The app keeps the id of its enqueued download under this key, which is how the test
        // finds the request.
        long id = prefs.loadLongPreferences("download_helper_enqueue_vector");
        DownloadManager.Request request = downloads.getRequest(id);
        assertEquals("http://mt.example/files/offlineMaps/offlineMap1028-v3.zip", shadowOf(request).getUri().toString());
        assertEquals(zip.getAbsolutePath(), shadowOf(request).getDestination().getPath());
        // While downloading, the button becomes a cancel control showing progress, starting at 0%.
        assertEquals("Cancel 0%", ((TextView) activity.findViewById(R.id.open_gl_download_btn)).getText().toString());

        // The archive must exist before the completion broadcast, since the unpack reads it
        // straight away.
        writeMapZip();
        finishDownload(DownloadManager.STATUS_SUCCESSFUL);

        // A successful unpack removes the archive.
        assertFalse(zip.exists());
        assertRegionMapLoaded(activity);
    }

    /** Ends the current map download with this status; a successful one is unpacked by UnZipService. */
    private void finishDownload(int status) {
        // Reads the id afresh, so the helper ends whichever download is current, including one
        // restarted by a retry click.
        long id = prefs.loadLongPreferences("download_helper_enqueue_vector");
        shadowOf(downloads.getRequest(id)).setStatus(status);
        // Fakes the system's completion broadcast for exactly this id; the app reacts to the
        // status set just above.
        MapFixture.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            // Started-service intents without an explicit component are skipped until the first
            // targeted one, which must be UnZipService.
            Intent unzip = shadowOf(MapFixture.app()).getNextStartedService();
            while (unzip.getComponent() == null) {
                unzip = shadowOf(MapFixture.app()).getNextStartedService();
            }
            assertEquals(UnZipService.class.getName(), unzip.getComponent().getClassName());
            // Calls onHandleIntent directly on the test thread, so unpacking has finished by the
            // next line.
            Robolectric.buildService(UnZipService.class, unzip).create().get().onHandleIntent(unzip);
            // Runs whatever the service posted back to the main thread, such as loading the map or
            // hiding the toolbar.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void assertWorldMapAndDownloadOffered(SearchGlActivity activity) {
        // A north edge above 47 marks the world map, since the region map does not reach that far.
        assertTrue(MapFixture.baseMapBox(activity).getMaxLatitude() > 47);
        assertEquals("Download", ((TextView) activity.findViewById(R.id.open_gl_download_btn)).getText().toString());
    }

    @Test
    public void cancelRemovesTheDownloadAndKeepsTheWorldMap() {
        SearchGlActivity activity = launchAndClickDownload(100000);
        long id = prefs.loadLongPreferences("download_helper_enqueue_vector");

        // A second click on the same button, now a cancel control, must remove the request from
        // DownloadManager.
        activity.findViewById(R.id.open_gl_download_btn).performClick();
        assertNull(downloads.getRequest(id));
        assertWorldMapAndDownloadOffered(activity);
    }

    @Test
    public void tooLittleFreeSpaceStartsNothingAndSaysSo() {
        SearchGlActivity activity = launchAndClickDownload(1000);
        // No request may be enqueued when free space is short; only a toast explains why.
        assertEquals(0, downloads.getRequestCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error. No free space."));
        assertWorldMapAndDownloadOffered(activity);
    }

    @Test
    public void failedDownloadOrUnpackKeepsTheWorldMapAndOffersDownloadAgain() throws Exception {
        SearchGlActivity activity = launchAndClickDownload(100000);
        // A failed status must leave the world map and bring the Download button back.
        finishDownload(DownloadManager.STATUS_FAILED);
        assertWorldMapAndDownloadOffered(activity);

        // Retry: the click enqueues a new request, which finishDownload then finds under the same
        // preference key.
        activity.findViewById(R.id.open_gl_download_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        zip.getParentFile().mkdirs();
        // Bytes that are not a zip make the unpack fail even though the download reports success.
        Files.write(zip.toPath(), "not a zip".getBytes());
        finishDownload(DownloadManager.STATUS_SUCCESSFUL);
        assertWorldMapAndDownloadOffered(activity);
    }

    @Test
    public void progressPollingStopsAtAFailedDownload() throws Exception {
        DownloadManager dm = (DownloadManager) MapFixture.app().getSystemService(Context.DOWNLOAD_SERVICE);
        // Enqueued directly, without the activity, so ProgressManager is the only code watching
        // this request.
        long id = dm.enqueue(new DownloadManager.Request(Uri.parse("http://mt.example/files/offlineMaps/offlineMap1028-v3.zip")));
        shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        // ProgressManager looks the download up by this key, so saving the id points it at the
        // failed request.
        prefs.saveLongPreferences("download_helper_enqueue_vector", id);

        ProgressManager progress = new ProgressManager(Robolectric.buildActivity(Activity.class).setup().get(), prefs);
        // Polling runs on its own; the loop below waits up to 100 times 10 ms, about one second,
        // for downloading to turn false.
        progress.startProgress(null, null, null, 0);
        for (int i = 0; i < 100 && progress.downloading; i++) {
            Thread.sleep(10);
        }
        assertFalse(progress.downloading);
    }

    @Test
    public void mapWithWrongMd5IsNotLoadedAndTheDownloadIsOfferedAgain() throws Exception {
        // Installs the region map with a checksum that does not match its bytes, so the app must
        // reject it.
        MapFixture.installRegionMap("0123456789abcdef0123456789abcdef");
        SearchGlActivity activity = MapFixture.launch(null);

        assertTrue(MapFixture.baseMapBox(activity).getMaxLatitude() > 47);
        // The download toolbar stays shown so the user can fetch the map again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.open_gl_download_toolbar).getVisibility());
    }

    @Test
    public void archiveDownloadedBeforeTheScreenResumesIsUnpackedAndLoaded() throws Exception {
        writeMapZip();
        // Storing the archive's own length as the expected size makes the file already on disk
        // count as a complete download when the screen starts.
        prefs.saveStringPreferences("offline_map_file_size_v3", String.valueOf(zip.length()));
        SearchGlActivity activity = MapFixture.launch(null);

        // Here the app starts the unpack itself, so the test waits for the toolbar instead of
        // calling the service.
        awaitToolbarHidden(activity);
        assertFalse(zip.exists());
        assertRegionMapLoaded(activity);
    }

    @Test
    public void archiveEntryLeavingTheFolderIsRefused() throws Exception {
        File folder = new File(MapFixture.mobotex(), "out");
        // The second entry climbs out of the target folder with ../, after a harmless first entry.
        writeZip("ok.txt", "fine", "../evil.txt", "bad");
        try {
            UnZipService.unzip(zip, folder);
            fail();
        } catch (IOException expected) {
            // The test requires that nothing is extracted, not even the harmless entry that comes
            // first.
            assertFalse(new File(folder, "ok.txt").exists());
            assertFalse(new File(MapFixture.mobotex(), "evil.txt").exists());
        }
    }
}
