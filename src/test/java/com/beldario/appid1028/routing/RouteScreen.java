package com.beldario.appid1028.routing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.beldario.appid1028.R;
import com.beldario.appid1028.activities.PreferenceKeys;
import com.beldario.appid1028.activities.SearchGlActivity;
import com.beldario.appid1028.fragment.GetDirectionFragment;
import com.beldario.appid1028.helper.MyPreferencesManager;
import com.beldario.appid1028.helper.PrefsIoUtil;
import com.beldario.appid1028.map_module.FavoriteListActivity;
import com.beldario.appid1028.start.AppDataLoader;
import com.graphhopper.reader.osm.GraphHopperOSM;
import com.graphhopper.util.CmdArgs;

import org.oscim.layers.Layer;
import org.oscim.layers.PathLayer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

/**
 * The map screen of region 1028 over a tiny road graph: A (46.05, 14.50) east along "Prva ulica"
 * to B (46.05, 14.51) (a slightly bent point every 0.0025 degrees, so the route keeps it), left
 * (north) along "Druga ulica" to C (46.06, 14.51); a footway runs
 * straight from A to C. Both streets go on past these points, so A, B and C lie inside the graph's
 * bounds.
 */
final class RouteScreen {
    static final double[] A = {46.05, 14.50}, B = {46.05, 14.51}, C = {46.06, 14.51};

    private static final String OSM = "<osm version=\"0.6\">"
            + "<node id=\"1\" lat=\"46.05\" lon=\"14.50\"/><node id=\"2\" lat=\"46.05\" lon=\"14.51\"/>"
            + "<node id=\"3\" lat=\"46.06\" lon=\"14.51\"/><node id=\"4\" lat=\"46.045\" lon=\"14.51\"/>"
            + "<node id=\"5\" lat=\"46.05005\" lon=\"14.5025\"/><node id=\"6\" lat=\"46.04995\" lon=\"14.505\"/><node id=\"7\" lat=\"46.05005\" lon=\"14.5075\"/>"
            + "<node id=\"8\" lat=\"46.05\" lon=\"14.495\"/><node id=\"9\" lat=\"46.05\" lon=\"14.515\"/><node id=\"13\" lat=\"46.065\" lon=\"14.51\"/>"
            + "<way id=\"10\"><nd ref=\"8\"/><nd ref=\"1\"/><nd ref=\"5\"/><nd ref=\"6\"/><nd ref=\"7\"/><nd ref=\"2\"/><nd ref=\"9\"/><tag k=\"highway\" v=\"residential\"/><tag k=\"name\" v=\"Prva ulica\"/></way>"
            + "<way id=\"11\"><nd ref=\"4\"/><nd ref=\"2\"/><nd ref=\"3\"/><nd ref=\"13\"/><tag k=\"highway\" v=\"residential\"/><tag k=\"name\" v=\"Druga ulica\"/></way>"
            + "<way id=\"12\"><nd ref=\"1\"/><nd ref=\"3\"/><tag k=\"highway\" v=\"footway\"/></way></osm>";

    private RouteScreen() {
    }

    /** Writes the graph where the app looks for it: mobotex/offlineMap1028-gh. */
    static void buildGraph() throws Exception {
        File osm = File.createTempFile("tiny", ".osm");
        try (FileWriter w = new FileWriter(osm)) {
            w.write(OSM);
        }
        GraphHopperOSM hopper = new GraphHopperOSM();
        CmdArgs args = new CmdArgs();
        args.put("datareader.file", osm.getPath());
        args.put("graph.location", new File(Environment.getExternalStorageDirectory(), "mobotex/offlineMap1028-gh").getPath());
        args.put("graph.flag_encoders", "car,foot");
        args.put("prepare.ch.weightings", "fastest");
        args.put("graph.dataaccess.segment_size", 4096);
        hopper.init(args);
        hopper.importOrLoad();
        hopper.close();
    }

    /**
     * The region's configuration as the start applies it, location allowed, the promo pop-up
     * turned off by its "don't show again" (it would open over the panels), the map screen up.
     */
    static ActivityController<SearchGlActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        PrefsIoUtil.setBoolean(PreferenceKeys.popUpDontShowKey, true);
        AppDataLoader loader = new AppDataLoader(app, new MyPreferencesManager(app), "1028");
        loader.applyAppData(loader.loadAppData());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(SearchGlActivity.class).setup();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Location fix(double lat, double lon) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(10);
        return location;
    }

    static GetDirectionFragment directions(Activity activity) {
        for (Fragment f : ((SearchGlActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f instanceof GetDirectionFragment && f.isAdded()) return (GetDirectionFragment) f;
        }
        return null;
    }

    /** The route button, then the picker's "my location" row for the start. */
    static void openWithMyLocationAsStart(SearchGlActivity activity, Location here) {
        activity.onLocationChanged(here);
        activity.findViewById(R.id.open_gl_circle).performClick();
        idle();
        activity.findViewById(R.id.get_directions_drawer_from).performClick();
        tapRow(activity, 0);
    }

    /** The end from the picker's favourites row: FavoriteListActivity answers with C. */
    static void endFromFavourites(SearchGlActivity activity) {
        activity.findViewById(R.id.get_directions_drawer_to).performClick();
        tapRow(activity, 2);
        Intent request = shadowOf(activity).getNextStartedActivity();
        if (!FavoriteListActivity.class.getName().equals(request.getComponent().getClassName())) {
            throw new AssertionError("favourites not opened: " + request);
        }
        Intent result = new Intent().putExtra("latitude", C[0]).putExtra("longitude", C[1]).putExtra("name", "Cilj");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        idle();
    }

    /** A finger tap on a row of the directions picker. */
    static void tapRow(Activity activity, int position) {
        idle();
        RecyclerView list = activity.findViewById(R.id.get_directions_drawer_rv);
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    static void generate(Activity activity) {
        activity.findViewById(R.id.get_directions_drawer_generate).performClick();
    }

    /** Runs the screen (its clock going with real time) until a route is drawn, or null after the timeout. */
    static PathLayer awaitRoute(SearchGlActivity activity, long timeoutMillis) throws InterruptedException {
        return awaitNewRoute(activity, null, timeoutMillis);
    }

    /** Runs the screen until a route other than the old one is drawn, or null after the timeout. */
    static PathLayer awaitNewRoute(SearchGlActivity activity, PathLayer old, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Layer layer : activity.getMap().layers()) {
                if (layer instanceof PathLayer && layer != old && !((PathLayer) layer).getPoints().isEmpty()) return (PathLayer) layer;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Runs the screen until the given toast shows, or returns the last toast after the timeout. */
    static String awaitToast(String text, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end && !text.equals(ShadowToast.getTextOfLatestToast())) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return ShadowToast.getTextOfLatestToast();
    }
}
