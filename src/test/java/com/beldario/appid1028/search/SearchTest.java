/*
 * Robolectric tests of the search screen: each test builds the POI fixture, starts the activity,
 * types a query and reads the result list, then picks a row and checks where it leads. The online
 * test points the app's Bing Maps URL at a local HttpServer that records each request and answers
 * with one fixed Locations JSON, so both the listed results and the request sent can be checked.
 * The offline test cuts the network and shows that database addresses are listed only once premium
 * is set.
 */
package com.beldario.appid1028.search;

import static com.beldario.appid1028.search.PoiDb.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.*;
import android.view.View;
import android.widget.*;

import com.beldario.appid1028.R;
import com.beldario.appid1028.activities.*;
import com.beldario.appid1028.database.*;
import com.beldario.appid1028.helper.*;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.net.InetSocketAddress;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private HttpServer server;
    private final List<String> requests = new ArrayList<>();

    @After
    public void stopServer() {
        // The server is null when the test never called serve, as in the offline test.
        if (server != null) server.stop(0);
    }

    private void serve(String answer) throws Exception {
        // Port 0 lets the system pick a free port; the bing_url preference set below sends the
        // app's requests to it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(200, answer.length());
            exchange.getResponseBody().write(answer.getBytes());
            exchange.close();
        });
        server.start();
        PrefsIoUtil.setString("bing_url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static List<String> type(SearchGlActivity activity, String query, int rows) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_bar_search);
        ((EditText) activity.findViewById(R.id.open_gl_search_input)).setText(query);
        ListView list = activity.findViewById(R.id.open_gl_results_container);
        // Polls up to 100 times, 50 ms apart, until at least the given number of rows show. With
        // rows 0 it stops as soon as any adapter is set, and it waits the full five seconds if
        // none ever is. The sleep gives work off the main thread time to finish, and idle runs
        // what that work posted.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() < rows); i++) {
            Thread.sleep(50);
            idle();
        }
        List<String> names = new ArrayList<>();
        // Rows are read through the items' string form; with no adapter the list comes back empty.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return names;
    }

    private static void choose(SearchGlActivity activity, int position) {
        ((ListView) activity.findViewById(R.id.open_gl_results_container)).performItemClick(null, position, 0);
        idle();
    }

    @Test
    public void queryListsPlacesThenAddressesInsideTheRegionAndChoosingOpensTheSheet() throws Exception {
        setUp(true);
        // Zagreb at 45.81, 15.98 lies outside the region's bounds (latitude from 45.99, longitude
        // up to 14.60). So only the first geocode result should follow the two database places.
        serve("{\"resourceSets\":[{\"resources\":[{\"name\":\"Zaloska 1\",\"geocodePoints\":[{\"coordinates\":[46.06,14.53]}]},"
                + "{\"name\":\"Zagreb\",\"geocodePoints\":[{\"coordinates\":[45.81,15.98]}]}]}]}");
        SearchGlActivity activity = launch();

        assertEquals(List.of("Zoo Ljubljana", "Zoom Cafe", "Zaloska 1"), type(activity, "Zo", 3));
        assertTrue(requests.get(0), requests.get(0).startsWith("/REST/v1/Locations?query=Zo&key="));
        choose(activity, 0);

        EasySearchHistoryTable history = new EasySearchHistoryTable(activity);
        // The chosen row is saved to history under the zoo's server_id, 501.
        assertEquals("501", history.select(history.ALL_COLUMNS).valueAt(0).get("server_id"));
        history.closeDatabase();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet(activity).getState());
        assertEquals("Zoo Ljubljana", text(activity, R.id.infowindow_title));
        assertEquals("Vecna pot 70", text(activity, R.id.infowindow_address));
        assertEquals(View.GONE, activity.findViewById(R.id.open_gl_search_bar).getVisibility());
    }

    @Test
    public void offlineAddressesArePremiumOnlyAndAChosenAddressCentresTheMap() throws Exception {
        setUp(true);
        setOffline();
        SearchGlActivity activity = launch();

        // Offline and not premium, the database address does not show. Because rows is 0, type
        // returns as soon as the list has an adapter.
        assertEquals(List.of(), type(activity, "Zois", 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.open_gl_no_search_result).getVisibility());
        activity.findViewById(R.id.open_gl_search_clear).performClick();
        assertEquals("", text(activity, R.id.open_gl_search_input));

        Prefs.setPremium(1);
        assertEquals(List.of("Zoisova cesta 12"), type(activity, "Zois", 1));
        choose(activity, 0);
        // An address row centres the map on its own coordinates and leaves the place sheet hidden.
        assertEquals(46.045, activity.getMap().getMapPosition().getLatitude(), 1e-4);
        assertEquals(14.5, activity.getMap().getMapPosition().getLongitude(), 1e-4);
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet(activity).getState());
    }
}
