/*
 * Shared steps for the routing tests. buildGraph writes the tiny OSM street map and imports it
 * with GraphHopper into the folder the app loads, and launch applies the region's app data and
 * opens SearchGlActivity. The other helpers drive the route picker, feed GPS fixes and wait for a
 * route layer. launch stores its controller in screen, which endFromFavourites later uses to stop
 * and restart the activity, so launch must run first in each test. The main looper is idled after
 * each interaction so posted work runs before the caller checks views.
 */
package com.beldario.appid1028.routing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.beldario.appid1028.R;
import com.beldario.appid1028.activities.PreferenceKeys;
import com.beldario.appid1028.activities.SearchGlActivity;
import com.beldario.appid1028.helper.MyPreferencesManager;
import com.beldario.appid1028.helper.PrefsIoUtil;
import com.beldario.appid1028.start.AppDataLoader;
import com.graphhopper.reader.osm.GraphHopperOSM;
import com.graphhopper.util.CmdArgs;

import org.oscim.layers.Layer;
import org.oscim.layers.PathLayer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

/** Region 1028's map screen over a tiny graph: A east (bent points, kept in the route) to B, left
 * along "Druga ulica" to C; a footway A-C. The streets go on past A, B, C (inside the bounds). */
final class RouteScreen {
    /**
     * Latitude, longitude pairs matching nodes 1, 2 and 3 of the OSM data.
     */
    static final double[] A = {46.05, 14.50}, B = {46.05, 14.51}, C = {46.06, 14.51};
    /**
     * Set by launch; endFromFavourites needs it to drive the lifecycle around the favourites
     * request.
     */
    private static ActivityController<SearchGlActivity> screen;

    /**
     * Nodes 5 to 7 sit 0.00005 degrees north and south of the line A-B, giving the car route its
     * bends. Nodes 8, 9, 4 and 13 extend the streets past A, B and C, and way 12 is the footway
     * A-C.
     */
    private static final String OSM = "<osm><node id='1' lat='46.05' lon='14.50'/>"
            + "<node id='2' lat='46.05' lon='14.51'/><node id='3' lat='46.06' lon='14.51'/><node id='4' lat='46.045' lon='14.51'/>"
            + "<node id='5' lat='46.05005' lon='14.5025'/><node id='6' lat='46.04995' lon='14.505'/><node id='7' lat='46.05005' lon='14.5075'/>"
            + "<node id='8' lat='46.05' lon='14.495'/><node id='9' lat='46.05' lon='14.515'/><node id='13' lat='46.065' lon='14.51'/>"
            + "<way id='10'><nd ref='8'/><nd ref='1'/><nd ref='5'/><nd ref='6'/><nd ref='7'/><nd ref='2'/><nd ref='9'/>"
            + "<tag k='highway' v='residential'/></way><way id='11'><nd ref='4'/><nd ref='2'/>"
            + "<nd ref='3'/><nd ref='13'/><tag k='highway' v='residential'/><tag k='name' v='Druga ulica'/></way>"
            + "<way id='12'><nd ref='1'/><nd ref='3'/><tag k='highway' v='footway'/></way></osm>";

    /** Into mobotex/offlineMap1028-gh, where the app loads it. */
    static void buildGraph() throws Exception {
        // GraphHopper's reader takes a file, so the XML is written to a temporary one first.
        File osm = File.createTempFile("tiny", ".osm");
        try (FileWriter w = new FileWriter(osm)) {
            w.write(OSM);
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "mobotex/offlineMap1028-gh");
        // Both car and foot encoders are needed, the foot one for walking routes over the footway.
        // The fastest weighting is prepared for contraction hierarchies. importOrLoad builds the
        // graph files, and close releases them before the app opens the folder.
        new GraphHopperOSM().init(CmdArgs.read(new String[]{"datareader.file=" + osm, "graph.location=" + dir,
                "graph.flag_encoders=car,foot", "prepare.ch.weightings=fastest", "graph.dataaccess.segment_size=4096"})).importOrLoad().close();
    }

    /** Config as the start applies it, location allowed, promo pop-up off (it covers panels). */
    static ActivityController<SearchGlActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Turns the promo pop-up off before the screen is built, so it cannot cover the panels the
        // tests click.
        PrefsIoUtil.setBoolean(PreferenceKeys.popUpDontShowKey, true);
        AppDataLoader loader = new AppDataLoader(app, new MyPreferencesManager(app), "1028");
        // Loads the region's app data and applies it as app start does.
        loader.applyAppData(loader.loadAppData());
        // Grants fine location before setup, so the screen starts with location allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return screen = Robolectric.buildActivity(SearchGlActivity.class).setup();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Location fix(double lat, double lon) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        // An accuracy of 10 m marks a good fix; NavigatorTest raises it to 40 for a rough one.
        location.setAccuracy(10);
        return location;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Route button, then the picker's "my location" row for the start. */
    static void openWithMyLocationAsStart(SearchGlActivity activity, Location here) {
        activity.onLocationChanged(here);
        activity.findViewById(R.id.open_gl_circle).performClick();
        idle();
        // Opens the picker for the start field; its first row is my location.
        activity.findViewById(R.id.get_directions_drawer_from).performClick();
        tapRow(activity, 0);
    }

    /** End from the picker's favourites: the map stops (P+ order) under FavoriteListActivity; it answers C. */
    static void endFromFavourites(SearchGlActivity activity) {
        activity.findViewById(R.id.get_directions_drawer_to).performClick();
        // Row 2 of the picker is expected to start FavoriteListActivity, which is checked just
        // below.
        tapRow(activity, 2);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assert request.getComponent().getClassName().endsWith("FavoriteListActivity");
        // Stops and restarts the screen with saved state, as happens while another activity is on
        // top, before the result comes back.
        screen.pause().stop().saveInstanceState(new Bundle()).restart();
        // Delivers OK with C's coordinates, as if the user had picked that favourite.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("latitude", C[0]).putExtra("longitude", C[1]));
        screen.resume();
        idle();
    }

    /** My location A to favourite C (on foot if asked), Generate: the drawn route or null. */
    static PathLayer routeFromAToC(SearchGlActivity activity, boolean foot) throws InterruptedException {
        openWithMyLocationAsStart(activity, fix(A[0], A[1]));
        // Walking is chosen before the end is set.
        if (foot) activity.findViewById(R.id.get_directions_drawer_walk).performClick();
        endFromFavourites(activity);
        activity.findViewById(R.id.get_directions_drawer_generate).performClick();
        // Waits up to 20 seconds and returns null when no route is drawn in that time, for example
        // when there is no graph.
        return awaitNewRoute(activity, null, 20000);
    }

    static void tapRow(Activity activity, int position) {
        // Idles first so the list has laid out its rows before findViewByPosition.
        idle();
        RecyclerView list = activity.findViewById(R.id.get_directions_drawer_rv);
        View row = list.getLayoutManager().findViewByPosition(position);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down and an up with the same time, 10 px inside the row's top-left corner, make a
            // tap on that row.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, action, row.getLeft() + 10, row.getTop() + 10, 0));
        }
        idle();
    }

    /** Runs the screen, clock with real time, until a route other than old is drawn. */
    static PathLayer awaitNewRoute(SearchGlActivity activity, PathLayer old, long timeoutMillis) throws InterruptedException {
        // Each pass sleeps 50 ms of real time and also moves the looper's clock by 50 ms, so both
        // delayed main-thread work and work on other threads progress.
        for (long end = System.currentTimeMillis() + timeoutMillis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Layer layer : activity.getMap().layers()) {
                // The first non-empty path layer other than old is returned; an emptied layer
                // never is.
                if (layer instanceof PathLayer && layer != old && !((PathLayer) layer).getPoints().isEmpty()) return (PathLayer) layer;
            }
        }
        return null;
    }
}
