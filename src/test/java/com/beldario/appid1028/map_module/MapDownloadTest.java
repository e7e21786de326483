package com.beldario.appid1028.map_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.beldario.appid1028.R;
import com.beldario.appid1028.activities.SearchGlActivity;
import com.beldario.appid1028.helper.MyPreferencesManager;
import com.beldario.appid1028.map.MapFixture;
import com.beldario.appid1028.menu.DownloadButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.BoundingBox;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MapDownloadTest {
    private final File zip = new File(MapFixture.mobotex(), "offlineMap1028.zip");

    @Before
    public void setUp() {
        MapFixture.configure();
    }

    private static void writeZip(File file, String... namesAndTexts) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1] == null ? MapFixture.regionMap() : namesAndTexts[i + 1].getBytes("UTF-8"));
            }
        }
    }

    private void writeMapZip() throws Exception {
        writeZip(zip, "offlineMap1028-gh/offlineMap1028.map", null,
                "offlineMap1028-gh/offlineMap1028.map.md5", MapFixture.md5(MapFixture.regionMap()));
    }

    private static long enqueued() {
        return new MyPreferencesManager(MapFixture.app()).loadLongPreferences("download_helper_enqueue_vector");
    }

    private static ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) MapFixture.app().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private static SearchGlActivity launchAndClickDownload() {
        SearchGlActivity activity = MapFixture.launch(null);
        activity.findViewById(R.id.open_gl_download_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void completedDownloadIsUnpackedAndTheMapLoadsWithTheToolbarHidden() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        SearchGlActivity activity = launchAndClickDownload();

        long id = enqueued();
        DownloadManager.Request request = downloads().getRequest(id);
        assertEquals("http://mt.example/files/offlineMaps/offlineMap1028-v3.zip", shadowOf(request).getUri().toString());
        assertEquals(zip.getAbsolutePath(), shadowOf(request).getDestination().getPath());
        assertEquals(DownloadButton.CANCEL, ((DownloadButton) activity.findViewById(R.id.open_gl_download_btn)).getType());

        writeMapZip();
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        MapFixture.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        Intent unzip = shadowOf(MapFixture.app()).getNextStartedService();
        while (unzip.getComponent() == null) {
            unzip = shadowOf(MapFixture.app()).getNextStartedService();
        }
        assertEquals(UnZipService.class.getName(), unzip.getComponent().getClassName());
        Robolectric.buildService(UnZipService.class, unzip).create().get().onHandleIntent(unzip);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(zip.exists());
        assertEquals(View.GONE, activity.findViewById(R.id.open_gl_download_toolbar).getVisibility());
        assertEquals(45.99, MapFixture.baseMapBox(activity).getMinLatitude(), 0.01);
    }

    @Test
    public void cancelRemovesTheDownload() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        SearchGlActivity activity = launchAndClickDownload();
        long id = enqueued();

        activity.findViewById(R.id.open_gl_download_btn).performClick();
        assertNull(downloads().getRequest(id));
        assertEquals(DownloadButton.START_DOWNLOAD, ((DownloadButton) activity.findViewById(R.id.open_gl_download_btn)).getType());
    }

    @Test
    public void tooLittleFreeSpaceStartsNothingAndSaysSo() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 1000, 1000);
        launchAndClickDownload();

        assertEquals(0, downloads().getRequestCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error. No free space."));
    }

    @Test
    public void mapWithWrongMd5IsNotLoadedAndTheDownloadIsOfferedAgain() throws Exception {
        MapFixture.installRegionMap("0123456789abcdef0123456789abcdef");
        SearchGlActivity activity = MapFixture.launch(null);

        BoundingBox box = MapFixture.baseMapBox(activity);
        assertTrue(box.getMaxLatitude() - box.getMinLatitude() > 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.open_gl_download_toolbar).getVisibility());
    }

    @Test
    public void archiveDownloadedBeforeTheScreenResumesIsUnpackedAndLoaded() throws Exception {
        writeMapZip();
        new MyPreferencesManager(MapFixture.app()).saveStringPreferences("offline_map_file_size_v3", String.valueOf(zip.length()));
        SearchGlActivity activity = MapFixture.launch(null);

        View toolbar = activity.findViewById(R.id.open_gl_download_toolbar);
        for (int i = 0; i < 100 && toolbar.getVisibility() != View.GONE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(zip.exists());
        assertEquals(View.GONE, activity.findViewById(R.id.open_gl_download_toolbar).getVisibility());
        assertEquals(45.99, MapFixture.baseMapBox(activity).getMinLatitude(), 0.01);
    }

    @Test
    public void archiveEntryLeavingTheFolderIsRefused() throws Exception {
        File folder = new File(MapFixture.mobotex(), "out");
        writeZip(zip, "ok.txt", "fine", "../evil.txt", "bad");
        try {
            UnZipService.unzip(zip, folder);
            fail();
        } catch (IOException expected) {
            assertFalse(new File(folder, "ok.txt").exists());
            assertFalse(new File(MapFixture.mobotex(), "evil.txt").exists());
        }
    }
}
