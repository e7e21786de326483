/*
 * Tests the bottom info sheet of the map screen. Places come through the statically imported PoiDb
 * helpers, and setUp(true) supplies the places database. A place reaches the sheet through a map
 * tap, through showMarker or through openPlace with a server id; idle or idleFor then runs posted
 * work before the sheet is read. Other tests rename a user point through EditPointActivity and its
 * result, list the routes through a place, and follow the sheet's state across activity recreation
 * and saved state.
 */
package com.beldario.appid1028.infosheet;

import static com.beldario.appid1028.search.PoiDb.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import android.support.design.widget.*;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.beldario.appid1028.R;
import com.beldario.appid1028.activities.*;
import com.beldario.appid1028.database.*;
import com.beldario.appid1028.objects.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.input.AndroidMotionEvent;
import org.oscim.event.*;
import org.oscim.map.Map;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class InfoSheetTest {

    @Test
    public void aTappedPlaceOpensItsSheetWithPhotoCreditAndArticle() {
        setUp(true);
        SearchGlActivity activity = launch();
        activity.showCategory("21"); // the category's places on the map, centred on the first (the zoo)
        idle();

        Map map = activity.getMap();
        // A tap at the view's centre lands on the place the map was centred on; handleGesture
        // returns true when a layer took the tap.
        assertTrue(map.handleGesture(Gesture.TAP, new AndroidMotionEvent().wrap(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0))));
        idle();

        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet(activity).getState());
        assertEquals("Zoo Ljubljana", text(activity, R.id.infowindow_title));
        assertEquals(View.GONE, activity.findViewById(R.id.infowindow_edit).getVisibility()); // only user points are renamed
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.infowindow_pager)).getAdapter().getCount());
        assertEquals("Photo: Ana Novak", text(activity, R.id.pic_fragment_owner));
        // Tapping the photo owner line opens a dialog whose message names the licence.
        activity.findViewById(R.id.pic_fragment_owner).performClick();
        assertTrue(ShadowDialog.getLatestDialog()
                .<TextView>findViewById(android.R.id.message).getText().toString().contains("CC BY-SA 4.0"));
        assertEquals("A zoo.", text(activity, R.id.infowindow_fragment_pager_tv));
    }

    @Test
    public void renameThroughEditPointUpdatesTheRowAndTheTitle() {
        setUp(false);
        SearchGlActivity activity = launch();
        // Saves a user point at these coordinates, as a long press there would.
        activity.onMapLongPress(46.05, 14.50);
        UserTable users = new UserTable(activity);
        HashMap<String, String> row = users.select(UserTable.allUserColumns, "user_point=?", new String[]{"1"}).valueAt(0);
        // The marker is built from the stored row, so it carries the server_id used to find the
        // row again.
        activity.showMarker(new Marker(row));
        idle();

        activity.findViewById(R.id.infowindow_edit).performClick();
        // Edit starts EditPointActivity for a result; building the editor from that same intent
        // gives it the point's data.
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        EditPointActivity editor = Robolectric.buildActivity(EditPointActivity.class, edit).setup().get();
        EditText name = editor.findViewById(R.id.edit_point_name);
        name.setText("Home");
        editor.findViewById(R.id.edit_point_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // Handing back the editor's result makes the map screen update the row, refresh the title
        // and show the toast.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        users.initDatabase();
        assertEquals("Home", users.select(new String[]{"name"}, "server_id=?", new String[]{row.get("server_id")}).valueAt(0).get("name"));
        assertEquals("Home", text(activity, R.id.infowindow_title));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    /**
     * add returns the new route's row id, which links each point to its route; coordinates are 0
     * because only the server ids matter here.
     */
    private static void addRoute(String name, String appId, String... serverIds) {
        long id = add(new RouteTable(RuntimeEnvironment.getApplication()), "name", name, "type", "walk", "app_id", appId);
        for (String serverId : serverIds) {
            add(new RoutePointsTable(RuntimeEnvironment.getApplication()), "name", "p", "latitude", 0, "longitude", 0,
                    "server_id", serverId, "route_id", id);
        }
    }

    @Test
    public void routesThroughThePlaceAreListedAndTheSheetSurvivesRecreationUntilBack() {
        setUp(true);
        // This route passes 501 twice, so the list must show it once even with a duplicate point.
        addRoute("Old town walk", "1028", "503", "501", "501");
        // This route passes 501 in region 1029, so it must not be listed for region 1028.
        addRoute("Other region", "1029", "501");
        // This route never passes 501, so it must not be listed.
        addRoute("Castle only", "1028", "503");
        ActivityController<SearchGlActivity> controller = Robolectric.buildActivity(SearchGlActivity.class).setup();
        idle();
        controller.get().openPlace("501"); // the catalogue's way to open a place by server id
        idle();

        LinearLayout routes = controller.get().findViewById(R.id.infowindow_routes);
        // Only "Old town walk" is in region 1028 and passes 501, and its two points there give a
        // single row.
        assertEquals(1, routes.getChildCount());
        assertEquals("Old town walk", ((TextView) routes.getChildAt(0)).getText().toString());

        // recreate rebuilds the activity from its saved state; two seconds of looper time lets
        // delayed reopening of the sheet run.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        SearchGlActivity activity = controller.get();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet(activity).getState());
        assertEquals("Zoo Ljubljana", text(activity, R.id.infowindow_title));

        // Back hides the expanded sheet.
        activity.onBackPressed();
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet(activity).getState());
    }

    @Test
    public void aStateSavedWithoutTheSheetReopensNoPlace() {
        setUp(true);
        // The empty bundle is a saved state holding no place, so even after delayed work the sheet
        // must stay hidden.
        SearchGlActivity activity = Robolectric.buildActivity(SearchGlActivity.class).setup(new Bundle()).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet(activity).getState());
    }
}
