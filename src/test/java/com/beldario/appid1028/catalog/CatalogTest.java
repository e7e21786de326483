package com.beldario.appid1028.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.beldario.appid1028.R;
import com.beldario.appid1028.activities.BaseMapActivity;
import com.beldario.appid1028.activities.SearchGlActivity;
import com.beldario.appid1028.database.EasySearchHistoryTable;
import com.beldario.appid1028.fragment.InfoWindowFragment;
import com.beldario.appid1028.helper.MyPreferencesManager;
import com.beldario.appid1028.helper.Prefs;
import com.beldario.appid1028.objects.Direction;
import com.beldario.appid1028.search.PoiDb;
import com.beldario.appid1028.start.StartActivity;
import com.beldario.appid1028.views.MapViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    private static ListView openCatalog(SearchGlActivity activity) {
        NavigationView drawer = activity.findViewById(R.id.open_gl_navigation);
        drawer.getMenu().performIdentifierAction(R.id.drawer_catalog, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.catalog_fragment_listView);
    }

    private static List<String> rows(ListView list) {
        shadowOf(list).populateItems();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.standart_listview_item_text);
            rows.add(text == null ? ((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString()
                    : text.getText().toString());
        }
        return rows;
    }

    private static void tap(ListView list, int position) {
        list.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void addHistory(String name, String serverId, String mapId) {
        EasySearchHistoryTable history = new EasySearchHistoryTable(RuntimeEnvironment.getApplication());
        history.createTableIfNotExists();
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("address", "");
        values.put("server_id", serverId);
        values.put("latitude", "46.0490");
        values.put("longitude", "14.5080");
        values.put("map_id", mapId);
        history.insert(values);
        history.closeDatabase();
    }

    @Test
    public void directoryTwoLevelsThenACategoryShowsItsPlacesAndName() throws Exception {
        PoiDb.setUp(true);
        SearchGlActivity activity = PoiDb.launch();

        ListView list = openCatalog(activity);
        assertEquals(List.of("Food", "Sights"), rows(list));
        tap(list, 1);
        assertEquals(List.of("Museums", "Parks"), rows(list));
        activity.findViewById(R.id.catalog_fragment_up_button_layout).performClick();
        assertEquals(List.of("Food", "Sights"), rows(list));
        tap(list, 1);
        tap(list, 0);

        Field field = BaseMapActivity.class.getDeclaredField("mapController");
        field.setAccessible(true);
        assertEquals(2, ((MapViewController) field.get(activity)).getPlacesCount());
        assertEquals("Museums", activity.getSupportActionBar().getTitle().toString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("catalog_fragment"));
    }

    @Test
    public void historyEntriesOpenTheirPlaceOrBecomeTheRouteEndWhenPicking() throws Exception {
        PoiDb.setUp(true);
        addHistory("Zoom Cafe", "502", "");
        addHistory("Castle", "503", "");
        SearchGlActivity activity = PoiDb.launch();

        ListView list = openCatalog(activity);
        ((Switch) activity.findViewById(R.id.catalog_fragment_switch)).setChecked(true);
        assertEquals(List.of("Castle", "Zoom Cafe"), rows(list));
        tap(list, 0);
        InfoWindowFragment sheet = (InfoWindowFragment) activity.getSupportFragmentManager().findFragmentByTag("InfoWindowActivity");
        assertEquals("Castle", sheet.getMarker().getName());

        // The directions picker's search row: the catalogue in server mode lists the history.
        Prefs.setPremium(1);
        activity.onBackPressed();
        activity.findViewById(R.id.open_gl_circle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.setTrafficVisible(false);
        shadowOf(Looper.getMainLooper()).idle();
        list = activity.findViewById(R.id.catalog_fragment_listView);
        tap(list, 1);
        Direction end = new MyPreferencesManager(activity).loadSerializable("to_direction_saved1028", Direction.class);
        assertEquals("Zoom Cafe", end.getName());
        assertEquals(46.0490, end.getLatitude(), 1e-6);
    }

    @Test
    public void withoutADatabaseTheFooterAsksForOneWhenThereIsSpace() throws Exception {
        PoiDb.setUp(false);
        SearchGlActivity activity = PoiDb.launch();
        shadowOf(openCatalog(activity)).populateItems();

        activity.findViewById(R.id.download_data_btn).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("No free space"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("You need: 2 Mb"));
        assertEquals(0, new MyPreferencesManager(activity).loadIntPreferences("is_db_need_update"));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        activity.findViewById(R.id.download_data_btn).performClick();
        assertEquals(1, new MyPreferencesManager(activity).loadIntPreferences("is_db_need_update"));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
    }
}
