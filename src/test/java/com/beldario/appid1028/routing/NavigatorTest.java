/*
 * Tests turn-by-turn navigation on RouteScreen's tiny graph. startNavigator turns the feature on
 * in Settings, routes from A to C and presses Go; the tests then feed GPS fixes and check the
 * hints, speech, off-route reload and cancel. Fixes are placed on the street through A and B, a
 * given distance west of B, with M_PER_LON converting metres to longitude. For example, 300 m
 * before B leaves 300 m plus about 1112 m up Druga ulica to C, shown as 1.41 km.
 */
package com.beldario.appid1028.routing;

import static com.beldario.appid1028.routing.RouteScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ImageView;

import com.beldario.appid1028.AppFlow;
import com.beldario.appid1028.R;
import com.beldario.appid1028.activities.SearchGlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.oscim.layers.PathLayer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NavigatorTest {
    private static final double M_PER_LON = 77388; // at 46.05 N on WGS84, as Location measures
    private static final String TURN = "Turn left onto Druga ulica";

    /** Turn-by-turn on in Settings (from the drawer), a route A-C, Go. */
    private static ActivityController<SearchGlActivity> startNavigator() throws Exception {
        buildGraph();
        ActivityController<SearchGlActivity> controller = launch();
        SearchGlActivity activity = controller.get();
        ((NavigationView) activity.findViewById(R.id.open_gl_navigation)).getMenu().performIdentifierAction(R.id.drawer_settings, 0);
        // The map screen pauses while Settings is in front, as it does when the drawer opens it.
        controller.pause();
        // Settings is the next started activity; it is launched and its turn-by-turn switch
        // clicked before the map resumes.
        AppFlow.launch(shadowOf(activity).getNextStartedActivity()).findViewById(R.id.settings_turn).performClick();
        controller.resume();
        assertNotNull(routeFromAToC(activity, false));
        // The total runs along the roads: A to B through the bent points, then B to C.
        assertEquals("1.88 km", text(activity, R.id.navigator_total_distance));
        activity.findViewById(R.id.navigator_go).performClick();
        idle();
        return controller;
    }

    /** A fix on "Prva ulica", metres before the turn at B. */
    private static void driveTo(SearchGlActivity activity, double metresBeforeTurn) {
        // Latitude stays on A-B while longitude moves west of B; for example, 300 m gives 14.51 -
        // 300 / 77388 ≈ 14.50612.
        activity.onLocationChanged(fix(46.05, 14.51 - metresBeforeTurn / M_PER_LON));
        idle();
    }

    @Test
    public void fixesAlongTheRouteShowTheTurnAndAnnounceItTwiceAndBackClosesIt() throws Exception {
        SearchGlActivity activity = startNavigator().get();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Completes the speech engine's start so that spoken hints reach the shadow's list.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);

        driveTo(activity, 300);
        assertEquals(TURN, text(activity, R.id.navigator_next_hint_text));
        // Distance left to the turn, in whole metres.
        assertEquals("300 m", text(activity, R.id.navigator_next_hint_dist));
        assertEquals("1.41 km", text(activity, R.id.navigator_info_distance));
        ImageView icon = activity.findViewById(R.id.navigator_hint_iv);
        assertEquals(R.drawable.left, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Fixes at 290, 50 and 40 m close in on the turn; with the two TURN entries checked below,
        // the hint is spoken exactly twice over the four fixes.
        driveTo(activity, 290);
        driveTo(activity, 50);
        driveTo(activity, 40);
        assertEquals("40 m", text(activity, R.id.navigator_next_hint_dist));
        // The map centre follows the latest fix to within 1e-6 degrees.
        assertEquals(14.51 - 40 / M_PER_LON, activity.getMap().getMapPosition().getLongitude(), 1e-6);
        Location rough = fix(46.05, 14.51 - 20 / M_PER_LON);
        // A fix with 40 m accuracy is expected to be ignored: the hint still reads 40 m and
        // nothing more is spoken.
        rough.setAccuracy(40);
        activity.onLocationChanged(rough);
        assertEquals("40 m", text(activity, R.id.navigator_next_hint_dist));
        assertEquals(Arrays.asList(TURN, TURN), tts.getSpokenTextList());
        // Back must close the navigator fragment.
        activity.onBackPressed();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("navigator_fragment"));
    }

    @Test
    public void aFixOffTheRouteShowsReloadWhichRoutesFromThere() throws Exception {
        SearchGlActivity activity = startNavigator().get();
        // About 0.005 degrees north of the route and off it, so the reload control must appear.
        activity.onLocationChanged(fix(46.055, 14.508));
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navigator_reload_root).getVisibility());

        // A 100 ms wait is enough to pick up the route already drawn.
        PathLayer old = awaitNewRoute(activity, null, 100);
        activity.findViewById(R.id.navigator_reload).performClick();
        // Waits for a layer other than the old route, so the reloaded route is not mistaken for
        // it.
        GeoPoint start = awaitNewRoute(activity, old, 20000).getPoints().get(0);
        assertTrue(old.getPoints().isEmpty());
        assertEquals(46.055, start.getLatitude(), 1e-4);
        // The new route starts on Druga ulica level with the fix, at 46.055 N, 14.51 E.
        assertEquals(14.51, start.getLongitude(), 1e-4);
        idle();
        // From 46.055 up to C at 46.06 is 0.005 degrees of latitude, about 556 m, shown as 0.56
        // km.
        assertEquals("0.56 km", text(activity, R.id.navigator_total_distance));
    }

    @Test
    public void aRecreatedScreenKeepsNavigatingAndCancelRemovesTheRouteAndTheNavigator() throws Exception {
        // recreate rebuilds the activity; the navigator must come back with its hints panel shown.
        SearchGlActivity activity = startNavigator().recreate().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navigator_hints_root).getVisibility());
        driveTo(activity, 300);
        assertEquals(TURN, text(activity, R.id.navigator_next_hint_text));
        assertEquals("1.41 km", text(activity, R.id.navigator_info_distance));

        PathLayer route = awaitNewRoute(activity, null, 100);
        activity.findViewById(R.id.navigator_cancel).performClick();
        idle();
        // Cancel must empty the drawn route's points and remove the navigator fragment.
        assertTrue(route.getPoints().isEmpty());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("navigator_fragment"));
    }
}
