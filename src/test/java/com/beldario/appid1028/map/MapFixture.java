package com.beldario.appid1028.map;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.beldario.appid1028.activities.SearchGlActivity;
import com.beldario.appid1028.helper.MyPreferencesManager;
import com.beldario.appid1028.start.AppDataLoader;

import org.oscim.core.BoundingBox;
import org.oscim.layers.Layer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

/** Region 1028's configuration, storage with permission, and the tiny region map of the test resources. */
public final class MapFixture {
    private MapFixture() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void configure() {
        AppDataLoader loader = new AppDataLoader(app(), new MyPreferencesManager(app()), "1028");
        loader.applyAppData(loader.loadAppData());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static File mobotex() {
        return new File(Environment.getExternalStorageDirectory(), "mobotex");
    }

    public static byte[] regionMap() throws Exception {
        try (InputStream in = MapFixture.class.getResourceAsStream("/region.map")) {
            return in.readAllBytes();
        }
    }

    public static String md5(byte[] data) throws Exception {
        return String.format("%32s", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)).toString(16)).replace(' ', '0');
    }

    /** Writes offlineMap1028-gh/offlineMap1028.map and its .md5 sidecar (the given text, or the right hash when null). */
    public static void installRegionMap(String sidecar) throws Exception {
        File folder = new File(mobotex(), "offlineMap1028-gh");
        folder.mkdirs();
        byte[] map = regionMap();
        Files.write(new File(folder, "offlineMap1028.map").toPath(), map);
        Files.write(new File(folder, "offlineMap1028.map.md5").toPath(), (sidecar == null ? md5(map) : sidecar).getBytes("UTF-8"));
    }

    public static SearchGlActivity launch(Intent intent) {
        if (intent == null) {
            intent = new Intent(app(), SearchGlActivity.class);
        }
        SearchGlActivity activity = Robolectric.buildActivity(SearchGlActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The bounding box of the .map file that the map's base layer reads, or null. */
    public static BoundingBox baseMapBox(SearchGlActivity activity) {
        for (Layer layer : activity.getMap().layers()) {
            if (layer instanceof VectorTileLayer && ((VectorTileLayer) layer).getTileSource() instanceof MapFileTileSource) {
                MapFileTileSource source = (MapFileTileSource) ((VectorTileLayer) layer).getTileSource();
                return source.getMapInfo() == null ? null : source.getMapInfo().boundingBox;
            }
        }
        return null;
    }
}
