/*
 * Tests building routes on the map screen over RouteScreen's tiny graph. They cover a car route
 * along the streets, a foot route over the footway shown in miles, and a start outside the region
 * replaced by the city centre. Further cases are a route that survives recreation before being
 * deleted and swapped, and a screen with no graph at all. Every test but the last builds the graph
 * before launching, since the app loads it at start.
 */
package com.beldario.appid1028.routing;

import static com.beldario.appid1028.routing.RouteScreen.*;
import static org.junit.Assert.*;

import android.view.View;
import android.view.WindowManager;

import com.beldario.appid1028.R;
import com.beldario.appid1028.activities.SearchGlActivity;
import com.beldario.appid1028.helper.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.oscim.layers.PathLayer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

    /**
     * Compares to 1e-4 degrees, about 11 m north-south, since the drawn points come from the
     * routing graph.
     */
    private static void assertAt(double[] expected, GeoPoint actual) {
        assertEquals(expected[0], actual.getLatitude(), 1e-4);
        assertEquals(expected[1], actual.getLongitude(), 1e-4);
    }

    @Test
    public void carRouteFromMyLocationToAFavouriteIsDrawnAlongTheRoads() throws Exception {
        buildGraph();
        SearchGlActivity activity = launch().get();
        List<GeoPoint> points = routeFromAToC(activity, false).getPoints();
        assertAt(A, points.get(0));
        // The last two points are B and C, so the car route turns at B instead of taking the
        // footway.
        assertAt(B, points.get(points.size() - 2));
        assertAt(C, points.get(points.size() - 1));
        // A to B with its bends plus B to C gives about 1.88 km.
        assertEquals("1.88 km", text(activity, R.id.map_routing_size));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.map_routing_info).getVisibility());
        // The map recentres on the end point C.
        assertEquals(C[0], activity.getMap().getMapPosition().getLatitude(), 1e-4);
        // The screen is kept on while a route is shown.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The directions drawer must be gone from the layout.
        assertNull(activity.findViewById(R.id.get_directions_drawer_ll));
    }

    @Test
    public void footRouteTakesTheFootwayAndShowsMilesWhenChosen() throws Exception {
        buildGraph();
        // Set before launch so the screen formats distances in miles from the start.
        Prefs.setIsMiles(true);
        SearchGlActivity activity = launch().get();
        PathLayer route = routeFromAToC(activity, true);
        // Exactly two points, because the footway runs straight from A to C.
        assertEquals(2, route.getPoints().size());
        assertAt(C, route.getPoints().get(1));
        // Example: straight A-C is about √(1112² + 774²) ≈ 1355 m, and 1355 / 1609.344 ≈ 0.84 mi.
        assertEquals("0.84 mi", text(activity, R.id.map_routing_size));
    }

    @Test
    public void myLocationOutsideTheRegionIsTheCentreAndTheEndIsRequired() throws Exception {
        buildGraph();
        SearchGlActivity activity = launch().get();
        // 45.5, 14.0 lies outside the graph's area, so the city centre replaces it.
        openWithMyLocationAsStart(activity, fix(45.5, 14.0));
        assertEquals("Your location is outside the map; the city centre is used instead", ShadowToast.getTextOfLatestToast());
        assertEquals("46.0511, 14.5051", text(activity, R.id.get_directions_drawer_from));
        activity.findViewById(R.id.get_directions_drawer_generate).performClick();
        // Without an end, Generate only shows a toast; the short wait below confirms no route is
        // drawn.
        assertEquals("\"To\" - field is required", ShadowToast.getTextOfLatestToast());
        assertNull(awaitNewRoute(activity, null, 1000));

        endFromFavourites(activity);
        activity.findViewById(R.id.get_directions_drawer_generate).performClick();
        // The route starts where the centre's longitude meets the street through A and B, at
        // latitude 46.05.
        assertAt(new double[]{46.05, 14.5051}, awaitNewRoute(activity, null, 20000).getPoints().get(0));
        assertEquals("1.48 km", text(activity, R.id.map_routing_size));
    }

    @Test
    public void aRecreatedScreenKeepsTheRouteATapOnItsPanelDeletesItAndTheEndsAreRestoredAndSwapped() throws Exception {
        buildGraph();
        ActivityController<SearchGlActivity> controller = launch();
        routeFromAToC(controller.get(), false);
        // recreate rebuilds the activity, and the route must be drawn again, hence the short wait
        // for it.
        SearchGlActivity activity = controller.recreate().get();
        PathLayer route = awaitNewRoute(activity, null, 1000);
        assertAt(C, route.getPoints().get(route.getPoints().size() - 1));
        assertEquals("1.88 km", text(activity, R.id.map_routing_size));

        // A tap on the route panel deletes the route and hides the panel.
        activity.findViewById(R.id.map_routing_info).performClick();
        idle();
        assertTrue(route.getPoints().isEmpty());
        assertEquals(View.GONE, activity.findViewById(R.id.map_routing_info).getVisibility());

        activity.findViewById(R.id.open_gl_circle).performClick();
        idle();
        // Reopening the picker restores the last ends, written without trailing zeros.
        assertEquals("46.05, 14.5", text(activity, R.id.get_directions_drawer_from));
        assertEquals("46.06, 14.51", text(activity, R.id.get_directions_drawer_to));
        // Change swaps start and end, so the next route must start at C.
        activity.findViewById(R.id.get_directions_drawer_change).performClick();
        assertEquals("46.06, 14.51", text(activity, R.id.get_directions_drawer_from));
        activity.findViewById(R.id.get_directions_drawer_generate).performClick();
        // Passing the deleted layer as old makes sure a newly drawn route is returned.
        assertAt(C, awaitNewRoute(activity, route, 20000).getPoints().get(0));
    }

    @Test
    public void withoutAGraphTheUserIsAskedToUpdateTheMap() throws Exception {
        SearchGlActivity activity = launch().get();
        // Without buildGraph there is no graph folder, so no route is drawn and the user is asked
        // to update the map.
        assertNull(routeFromAToC(activity, false));
        assertEquals("Please update your offline map", ShadowToast.getTextOfLatestToast());
    }
}
