/*
 * Exercises the catalogue on the map screen, using the statically imported PoiDb helpers setUp,
 * launch, idle, add and sheet. openCatalog opens the catalogue from the navigation drawer. tap
 * clicks a row, drains the main looper and returns the visible rows' texts, so each assertion sees
 * the list after the click was handled. The tests walk the two-level directory into a category,
 * list history newest first, and check the download footer shown when the places database is
 * missing.
 */
package com.beldario.appid1028.catalog;

import static com.beldario.appid1028.search.PoiDb.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.*;
import android.support.design.widget.*;
import android.widget.*;

import com.beldario.appid1028.R;
import com.beldario.appid1028.activities.*;
import com.beldario.appid1028.database.*;
import com.beldario.appid1028.helper.*;
import com.beldario.appid1028.start.StartActivity;

import org.junit.Test;
import org.oscim.layers.marker.ItemizedLayer;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    private static ListView openCatalog(SearchGlActivity activity) {
        ((NavigationView) activity.findViewById(R.id.open_gl_navigation)).getMenu().performIdentifierAction(R.id.drawer_catalog, 0);
        // Opening runs through posted main-looper work, so idle finishes it before the list is
        // looked up.
        idle();
        ListView list = activity.findViewById(R.id.catalog_fragment_listView);
        // populateItems lays out the adapter's rows so getChildAt can return them.
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * A negative position reads the current rows without clicking.
     */
    private static List<String> tap(ListView list, int position) {
        if (position >= 0) list.performItemClick(null, position, 0);
        idle();
        shadowOf(list).populateItems();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.standart_listview_item_text);
            // Rows without the app's item text view fall back to the platform's text1 view.
            rows.add((text != null ? text : (TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }

    @Test
    public void directoryTwoLevelsThenACategoryShowsItsPlacesAndName() throws Exception {
        setUp(true);
        SearchGlActivity activity = launch();

        ListView list = openCatalog(activity);
        assertEquals(List.of("Food", "Sights"), tap(list, -1));
        // Row 1 is Sights, and tapping it shows its subcategories instead of places.
        assertEquals(List.of("Museums", "Parks"), tap(list, 1));
        activity.findViewById(R.id.catalog_fragment_up_button_layout).performClick();
        assertEquals(List.of("Food", "Sights"), tap(list, -1));
        tap(list, 1);
        // Row 0 of the Sights level is Museums; choosing it puts that category's places on the
        // map.
        tap(list, 0);

        // Sums markers over every itemized layer, so the count holds however the places are spread
        // across layers.
        assertEquals(2, activity.getMap().layers().stream().filter(l -> l instanceof ItemizedLayer).mapToInt(l -> ((ItemizedLayer) l).size()).sum());
        assertEquals("Museums", activity.getSupportActionBar().getTitle().toString());
        // No fragment under this tag remains: choosing a category closes the catalogue.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("catalog_fragment"));
    }

    @Test
    public void historyNewestFirstAndAnEntryOpensItsPlace() throws Exception {
        setUp(true);
        // Zoom Cafe is added before Castle, so insertion order and alphabetical order agree, while
        // newest first reverses them.
        for (String[] entry : new String[][]{{"Zoom Cafe", "502"}, {"Castle", "503"}}) {
            add(new EasySearchHistoryTable(RuntimeEnvironment.getApplication()), "name", entry[0], "server_id", entry[1],
                    "address", "", "latitude", 46.049, "longitude", 14.508, "map_id", "");
        }
        SearchGlActivity activity = launch();

        ListView list = openCatalog(activity);
        ((Switch) activity.findViewById(R.id.catalog_fragment_switch)).setChecked(true);
        // Castle, added last, is on top, which shows the history is ordered by recency.
        assertEquals(List.of("Castle", "Zoom Cafe"), tap(list, -1));
        tap(list, 0);
        assertEquals("Castle", sheet(activity).getMarker().getName());
    }

    @Test
    public void withoutADatabaseTheFooterAsksForOneWhenThereIsSpace() throws Exception {
        setUp(false);
        SearchGlActivity activity = launch();
        ListView list = openCatalog(activity);
        MyPreferencesManager prefs = new MyPreferencesManager(activity);

        activity.findViewById(R.id.download_data_btn).performClick();
        // No free space is registered yet, so the check reports 0 Mb against the 2 Mb needed and
        // leaves the update flag unset.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("No free space. You have: 0 Mb. You need: 2 Mb."));
        assertEquals(0, prefs.loadIntPreferences("is_db_need_update"));

        // After free blocks are registered, the same click passes the space check, sets the update
        // flag and starts StartActivity.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        activity.findViewById(R.id.download_data_btn).performClick();
        assertEquals(1, prefs.loadIntPreferences("is_db_need_update"));
        assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        setUp(true); // the database is there and the catalogue, still open, is reloaded
        Switch history = activity.findViewById(R.id.catalog_fragment_switch);
        // Switching to history and back makes the still-open list reload, now from the database
        // that setUp(true) supplied.
        history.setChecked(true);
        history.setChecked(false);
        list.performItemClick(null, 2, 0); // the footer's row, after Food and Sights
        idle();
        // The catalogue fragment is still shown after the footer row is tapped.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("catalog_fragment"));
    }
}
