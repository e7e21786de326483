package com.beldario.appid1028.routing;

import static com.beldario.appid1028.routing.RouteScreen.A;
import static com.beldario.appid1028.routing.RouteScreen.awaitRoute;
import static com.beldario.appid1028.routing.RouteScreen.buildGraph;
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
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1028.AppFlow;
import com.beldario.appid1028.R;
import com.beldario.appid1028.activities.SearchGlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.layers.PathLayer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NavigatorTest {
    /** Metres per degree of longitude at 46.05 degrees north (WGS84, as Location measures). */
    private static final double M_PER_LON = 77388;

    /**
     * Turn-by-turn switched on in Settings (opened from the drawer while the map screen is up),
     * then a route from A to C: the navigator opens; Go starts it.
     */
    private static ActivityController<SearchGlActivity> startNavigator() throws Exception {
        buildGraph();
        ActivityController<SearchGlActivity> controller = launch();
        SearchGlActivity activity = controller.get();
        ((NavigationView) activity.findViewById(R.id.open_gl_navigation)).getMenu().performIdentifierAction(R.id.drawer_settings, 0);
        controller.pause();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        AppFlow.launch(settings).findViewById(R.id.settings_turn).performClick();
        controller.resume();

        openWithMyLocationAsStart(activity, fix(A[0], A[1]));
        endFromFavourites(activity);
        generate(activity);
        assertNotNull(awaitRoute(activity, 20000));
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("navigator_fragment"));
        assertEquals("1.88 km", text(activity, R.id.navigator_total_distance));
        activity.findViewById(R.id.navigator_go).performClick();
        idle();
        return controller;
    }

    private static String text(SearchGlActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A fix on "Prva ulica", the given metres before the turn at B. */
    private static void driveTo(SearchGlActivity activity, double metresBeforeTurn) {
        activity.onLocationChanged(fix(46.05, 14.51 - metresBeforeTurn / M_PER_LON));
        idle();
    }

    @Test
    public void fixesAlongTheRouteShowTheTurnItsDistanceAndAnnounceItTwice() throws Exception {
        SearchGlActivity activity = startNavigator().get();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);

        driveTo(activity, 300);
        assertEquals("Turn left onto Druga ulica", text(activity, R.id.navigator_next_hint_text));
        assertEquals("300 m", text(activity, R.id.navigator_next_hint_dist));
        assertEquals("1.41 km", text(activity, R.id.navigator_info_distance));
        ImageView icon = activity.findViewById(R.id.navigator_hint_iv);
        assertEquals(R.drawable.left, shadowOf(icon.getDrawable()).getCreatedFromResId());
        driveTo(activity, 290);
        driveTo(activity, 50);
        driveTo(activity, 40);
        assertEquals("40 m", text(activity, R.id.navigator_next_hint_dist));
        assertEquals(14.51 - 40 / M_PER_LON, activity.getMap().getMapPosition().getLongitude(), 1e-6);
        Location rough = fix(46.05, 14.51 - 20 / M_PER_LON);
        rough.setAccuracy(40);
        activity.onLocationChanged(rough);
        assertEquals("40 m", text(activity, R.id.navigator_next_hint_dist));
        assertEquals(Arrays.asList("Turn left onto Druga ulica", "Turn left onto Druga ulica"), tts.getSpokenTextList());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navigator_hints_root).getVisibility());
    }

    @Test
    public void aFixOffTheRouteShowsReloadWhichRoutesFromThere() throws Exception {
        SearchGlActivity activity = startNavigator().get();
        activity.onLocationChanged(fix(46.055, 14.508));
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navigator_reload_root).getVisibility());

        PathLayer old = awaitRoute(activity, 100);
        activity.findViewById(R.id.navigator_reload).performClick();
        PathLayer route = RouteScreen.awaitNewRoute(activity, old, 20000);
        assertNotNull(route);
        assertTrue(old.getPoints().isEmpty());
        assertEquals(14.51, route.getPoints().get(0).getLongitude(), 1e-4);
        assertEquals(46.055, route.getPoints().get(0).getLatitude(), 1e-4);
        idle();
        assertEquals("0.56 km", text(activity, R.id.navigator_total_distance));
    }

    @Test
    public void aRecreatedScreenKeepsNavigating() throws Exception {
        ActivityController<SearchGlActivity> controller = startNavigator();
        controller.recreate();
        SearchGlActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navigator_hints_root).getVisibility());
        driveTo(activity, 300);
        assertEquals("Turn left onto Druga ulica", text(activity, R.id.navigator_next_hint_text));
        assertEquals("1.41 km", text(activity, R.id.navigator_info_distance));
    }

    @Test
    public void cancelRemovesTheRouteAndTheNavigator() throws Exception {
        SearchGlActivity activity = startNavigator().get();
        PathLayer route = awaitRoute(activity, 100);
        activity.findViewById(R.id.navigator_cancel).performClick();
        idle();
        assertTrue(route.getPoints().isEmpty());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("navigator_fragment"));
    }
}
