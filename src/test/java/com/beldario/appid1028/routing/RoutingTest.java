package com.beldario.appid1028.routing;

import static com.beldario.appid1028.routing.RouteScreen.A;
import static com.beldario.appid1028.routing.RouteScreen.B;
import static com.beldario.appid1028.routing.RouteScreen.C;
import static com.beldario.appid1028.routing.RouteScreen.awaitRoute;
import static com.beldario.appid1028.routing.RouteScreen.awaitToast;
import static com.beldario.appid1028.routing.RouteScreen.buildGraph;
import static com.beldario.appid1028.routing.RouteScreen.directions;
import static com.beldario.appid1028.routing.RouteScreen.endFromFavourites;
import static com.beldario.appid1028.routing.RouteScreen.fix;
import static com.beldario.appid1028.routing.RouteScreen.generate;
import static com.beldario.appid1028.routing.RouteScreen.idle;
import static com.beldario.appid1028.routing.RouteScreen.launch;
import static com.beldario.appid1028.routing.RouteScreen.openWithMyLocationAsStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid1028.R;
import com.beldario.appid1028.activities.SearchGlActivity;
import com.beldario.appid1028.helper.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.oscim.layers.PathLayer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

    private static void assertAt(double[] expected, GeoPoint actual) {
        assertEquals(expected[0], actual.getLatitude(), 1e-4);
        assertEquals(expected[1], actual.getLongitude(), 1e-4);
    }

    private static String routeSize(SearchGlActivity activity) {
        return ((TextView) activity.findViewById(R.id.map_routing_size)).getText().toString();
    }

    @Test
    public void carRouteFromMyLocationToAFavouriteIsDrawnAlongTheRoads() throws Exception {
        buildGraph();
        SearchGlActivity activity = launch().get();
        openWithMyLocationAsStart(activity, fix(A[0], A[1]));
        endFromFavourites(activity);
        generate(activity);

        PathLayer route = awaitRoute(activity, 20000);
        assertNotNull(route);
        List<GeoPoint> points = route.getPoints();
        assertAt(A, points.get(0));
        assertAt(B, points.get(points.size() - 2));
        assertAt(C, points.get(points.size() - 1));
        assertEquals("1.88 km", routeSize(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.map_routing_info).getVisibility());
        assertEquals(C[0], activity.getMap().getMapPosition().getLatitude(), 1e-4);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertNull(directions(activity));
    }

    @Test
    public void footRouteTakesTheFootwayAndShowsMilesWhenChosen() throws Exception {
        buildGraph();
        Prefs.setIsMiles(true);
        SearchGlActivity activity = launch().get();
        openWithMyLocationAsStart(activity, fix(A[0], A[1]));
        activity.findViewById(R.id.get_directions_drawer_walk).performClick();
        endFromFavourites(activity);
        generate(activity);

        PathLayer route = awaitRoute(activity, 20000);
        assertNotNull(route);
        assertEquals(2, route.getPoints().size());
        assertAt(C, route.getPoints().get(1));
        assertEquals("0.84 mi", routeSize(activity));
        assertTrue(Prefs.isRoteTypeFoot());
    }

    @Test
    public void aMissingEndIsRequiredAndNothingIsRouted() throws Exception {
        buildGraph();
        SearchGlActivity activity = launch().get();
        openWithMyLocationAsStart(activity, fix(A[0], A[1]));
        generate(activity);

        assertEquals("\"To\" - field is required", awaitToast("\"To\" - field is required", 2000));
        assertNull(awaitRoute(activity, 1500));
        assertNotNull(directions(activity));
    }

    @Test
    public void myLocationOutsideTheRegionStartsTheRouteAtTheCentre() throws Exception {
        buildGraph();
        SearchGlActivity activity = launch().get();
        openWithMyLocationAsStart(activity, fix(45.5, 14.0));
        assertEquals("Your location is outside the map; the city centre is used instead", awaitToast("", 0));
        assertEquals("46.0511, 14.5051", ((Button) activity.findViewById(R.id.get_directions_drawer_from)).getText().toString());
        endFromFavourites(activity);
        generate(activity);

        PathLayer route = awaitRoute(activity, 20000);
        assertNotNull(route);
        assertAt(new double[]{46.05, 14.5051}, route.getPoints().get(0));
        assertEquals("1.48 km", routeSize(activity));
    }

    @Test
    public void aRecreatedScreenKeepsTheRouteAndATapOnItsPanelDeletesIt() throws Exception {
        buildGraph();
        ActivityController<SearchGlActivity> controller = launch();
        openWithMyLocationAsStart(controller.get(), fix(A[0], A[1]));
        endFromFavourites(controller.get());
        generate(controller.get());
        assertNotNull(awaitRoute(controller.get(), 20000));

        controller.recreate();
        SearchGlActivity activity = controller.get();
        PathLayer route = awaitRoute(activity, 1000);
        assertNotNull(route);
        assertAt(C, route.getPoints().get(route.getPoints().size() - 1));
        assertEquals("1.88 km", routeSize(activity));

        activity.findViewById(R.id.map_routing_info).performClick();
        idle();
        assertTrue(route.getPoints().isEmpty());
        assertEquals(View.GONE, activity.findViewById(R.id.map_routing_info).getVisibility());
    }

    @Test
    public void withoutAGraphTheUserIsAskedToUpdateTheMap() throws Exception {
        SearchGlActivity activity = launch().get();
        openWithMyLocationAsStart(activity, fix(A[0], A[1]));
        endFromFavourites(activity);
        generate(activity);

        assertEquals("Please update your offline map", awaitToast("Please update your offline map", 20000));
        assertNull(awaitRoute(activity, 100));
    }
}
