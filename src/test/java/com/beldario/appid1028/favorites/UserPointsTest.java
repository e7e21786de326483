/*
 * Tests user points: saving a point with a long press on the map or on the my-position button, and
 * choosing a favourite as a route end. Before each test, MapFixture applies region 1028's
 * configuration and installs the region map with a correct hash. userPoints reads back every
 * UserTable row whose user_point is 1. The favourites test builds FavoriteListActivity from the
 * intent the map screen started, then hands its result back to the map screen.
 */
package com.beldario.appid1028.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.beldario.appid1028.R;
import com.beldario.appid1028.activities.SearchGlActivity;
import com.beldario.appid1028.database.UserTable;
import com.beldario.appid1028.helper.MyPreferencesManager;
import com.beldario.appid1028.map.MapFixture;
import com.beldario.appid1028.map_module.FavoriteListActivity;
import com.beldario.appid1028.objects.Direction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.ItemizedLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class UserPointsTest {

    @Before
    public void setUp() throws Exception {
        MapFixture.configure();
        MapFixture.installRegionMap(null);
    }

    /**
     * Creates the table if no test has written it yet, reads the user points, then closes the
     * database before returning the rows.
     */
    private static SparseArray<HashMap<String, String>> userPoints() {
        UserTable table = new UserTable(MapFixture.app());
        table.createTableIfNotExists();
        // Rows come back keyed by int; callers take the first with valueAt(0).
        SparseArray<HashMap<String, String>> rows = table.select(UserTable.allUserColumns, "user_point=?", new String[]{"1"});
        table.closeDatabase();
        return rows;
    }

    @Test
    public void longPressOnTheMapStoresAPointAtThePressedPlace() {
        SearchGlActivity activity = MapFixture.launch(null);
        View map = ((ViewGroup) activity.findViewById(R.id.map_frame_container)).getChildAt(0);
        // Lays the map out at 480 by 800 pixels so the touch coordinates fall on a known place on
        // the map.
        map.layout(0, 0, 480, 800);
        // Down at 1000 and up at 1800 hold one spot for 800 ms, which the test relies on being
        // read as a long press rather than a tap.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_DOWN, 340, 400, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 1800, MotionEvent.ACTION_UP, 340, 400, 0));
        // The gesture's effects are posted to the main looper; idle runs them before the table is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        HashMap<String, String> point = userPoints().valueAt(0);
        // The press at 340,400 is right of the view's centre at 240,400 on the same row, so the
        // latitude stays at the centre's 46.0511 and the longitude lies east of it.
        assertEquals(46.0511, Double.parseDouble(point.get("latitude")), 1e-3);
        double longitude = Double.parseDouble(point.get("longitude"));
        assertTrue(longitude > 14.51 && longitude < 14.60);
        // The point's name is made from its coordinates, so it starts with the latitude's digits.
        assertTrue(point.get("name").startsWith("46.05"));
        int shown = 0;
        for (Layer layer : activity.getMap().layers()) {
            shown += layer instanceof ItemizedLayer ? ((ItemizedLayer) layer).size() : 0;
        }
        // Exactly one marker across all itemized layers: the point just saved.
        assertEquals(1, shown);
    }

    @Test
    public void longPressOnMyPositionSavesTheCurrentPlaceOrSaysItIsNotFound() {
        // No location is known yet, so the long click only shows a toast and stores no row.
        MapFixture.launch(null).findViewById(R.id.open_gl_my_position).performLongClick();
        assertEquals(MapFixture.app().getString(R.string.map_my_position_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(0, userPoints().size());

        MapFixture.setLastLocation(46.03, 14.52);
        // The screen reads the fix when it resumes, so a new launch is needed after
        // setLastLocation.
        MapFixture.launch(null).findViewById(R.id.open_gl_my_position).performLongClick();
        // The latitude is stored as text exactly as the fix gave it, "46.03".
        assertEquals("46.03", userPoints().valueAt(0).get("latitude"));
    }

    @Test
    public void favouriteListedAndChosenBecomesTheRouteEnd() {
        SearchGlActivity activity = MapFixture.launch(null);
        // Inserts a favourite directly, without going through a long press.
        activity.insertUserRecord(null, "Castle", null, "46.0490", "14.5080");
        ((NavigationView) activity.findViewById(R.id.open_gl_navigation)).getMenu().performIdentifierAction(R.id.drawer_favorites, 0);
        // The favorites menu item starts FavoriteListActivity for a result; the same intent builds
        // that activity below.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();

        FavoriteListActivity list = Robolectric.buildActivity(FavoriteListActivity.class, request.intent).setup().get();
        ListView listView = list.findViewById(R.id.favorite_list_lv);
        assertEquals(1, listView.getAdapter().getCount());
        shadowOf(listView).performItemClick(0);
        // Tapping the only row finishes the list with RESULT_OK and the chosen point in the result
        // intent.
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent result = shadowOf(list).getResultIntent();

        // Delivering the result makes the map screen save the point as the route end under a key
        // ending in region id 1028.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        Direction end = new MyPreferencesManager(activity).loadSerializable("to_direction_saved1028", Direction.class);
        assertEquals("Castle", end.getName());
        assertEquals(46.049, end.getLatitude(), 1e-6);
        assertEquals(14.508, end.getLongitude(), 1e-6);
    }

    @Test
    public void emptyFavouritesListSaysSo() {
        // Built with no intent and no saved points, the list shows its empty view.
        FavoriteListActivity list = Robolectric.buildActivity(FavoriteListActivity.class).setup().get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.favorite_list_empty).getVisibility());
    }
}
