/*
 * Shared setup for map-screen tests. configure applies region 1028's configuration and makes
 * external storage mounted and writable. installRegionMap copies the test resource map into the
 * region's folder under mobotex, next to an .md5 sidecar, and launch starts the map screen and
 * drains the main looper. baseMapBox reports which .map file feeds the base layer, and
 * setLastLocation gives the screen a GPS fix to read when it resumes.
 */
package com.beldario.appid1028.map;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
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
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

/** Region 1028's configuration, writable storage, and the tiny region map of the test resources. */
public final class MapFixture {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void configure() {
        AppDataLoader loader = new AppDataLoader(app(), new MyPreferencesManager(app()), "1028");
        // loadAppData builds region 1028's configuration and applyAppData stores it, so screens
        // launched afterwards read this region.
        loader.applyAppData(loader.loadAppData());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * installRegionMap puts each region's folder inside this directory on external storage.
     */
    public static File mobotex() {
        return new File(Environment.getExternalStorageDirectory(), "mobotex");
    }

    public static byte[] regionMap() throws Exception {
        // Read from the test classpath; a missing resource makes getResourceAsStream return null
        // and this line throw.
        return MapFixture.class.getResourceAsStream("/region.map").readAllBytes();
    }

    public static String md5(byte[] data) throws Exception {
        // Signum 1 keeps the digest unsigned, and %032x pads with leading zeros, so a digest whose
        // first byte is 0x0f gives "0f…" and still 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    /** Installs offlineMap1028-gh/offlineMap1028.map with this .md5 sidecar text (null: the right hash). */
    public static void installRegionMap(String sidecar) throws Exception {
        File folder = new File(mobotex(), "offlineMap1028-gh");
        // mkdirs also creates mobotex if needed; its result is ignored because the folder may
        // already exist.
        folder.mkdirs();
        Files.write(new File(folder, "offlineMap1028.map").toPath(), regionMap());
        // A null sidecar writes the file's real hash; any other text lets a test present a map
        // whose hash does not match.
        Files.write(new File(folder, "offlineMap1028.map.md5").toPath(), (sidecar == null ? md5(regionMap()) : sidecar).getBytes());
    }

    public static SearchGlActivity launch(Intent intent) {
        SearchGlActivity activity = Robolectric.buildActivity(SearchGlActivity.class, intent).setup().get();
        // Runs work the activity posted during setup before the caller asserts on the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The bounding box of the .map file that the map's base layer reads. */
    public static BoundingBox baseMapBox(SearchGlActivity activity) {
        for (Layer layer : activity.getMap().layers()) {
            // Only a vector layer reading a .map file counts; other layers are skipped, and null
            // is returned when no layer reads one.
            if (layer instanceof VectorTileLayer && ((VectorTileLayer) layer).getTileSource() instanceof MapFileTileSource) {
                return ((MapFileTileSource) ((VectorTileLayer) layer).getTileSource()).getMapInfo().boundingBox;
            }
        }
        return null;
    }

    /** Location permission and a last GPS fix, as the screen reads them when it resumes. */
    public static void setLastLocation(double latitude, double longitude) {
        // The permission is granted together with the fix so the screen is allowed to read it.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }
}
