package com.beldario.appid1028.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.widget.DrawerLayout;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1028.R;
import com.beldario.appid1028.activities.SearchGlActivity;
import com.beldario.appid1028.database.EasySearchHistoryTable;
import com.beldario.appid1028.fragment.InfoWindowFragment;
import com.beldario.appid1028.helper.Prefs;
import com.beldario.appid1028.helper.PrefsIoUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.MapPosition;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private HttpServer server;
    private final List<String> requests = new ArrayList<>();

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** Serves one geocoder answer; both geocoder settings point at it. */
    private void serve(final String answer) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        PrefsIoUtil.setString("bing_url", url);
        PrefsIoUtil.setString("yandex_url", url);
    }

    private static List<String> type(SearchGlActivity activity, String query, int expectedRows) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_bar_search);
        ((EditText) activity.findViewById(R.id.open_gl_search_input)).setText(query);
        ListView list = activity.findViewById(R.id.open_gl_results_container);
        for (int i = 0; i < 100 && (list.getAdapter() == null ? 0 : list.getAdapter().getCount()) < expectedRows; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return rows;
    }

    private static void setOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void queryListsMatchingPlacesThenAddressesInsideTheRegionAndChoosingOpensTheSheet() throws Exception {
        PoiDb.setUp(true);
        serve("{\"resourceSets\":[{\"resources\":["
                + "{\"name\":\"Zaloska cesta 1, Ljubljana\",\"geocodePoints\":[{\"coordinates\":[46.06,14.53]}]},"
                + "{\"name\":\"Zagreb\",\"geocodePoints\":[{\"coordinates\":[45.81,15.98]}]}]}]}");
        SearchGlActivity activity = PoiDb.launch();

        List<String> rows = type(activity, "Zo", 3);

        assertEquals(List.of("Zoo Ljubljana", "Zoom Cafe", "Zaloska cesta 1, Ljubljana"), rows);
        assertTrue(requests.get(0), requests.get(0).startsWith("/REST/v1/Locations?query=Zo&key="));

        ListView list = activity.findViewById(R.id.open_gl_results_container);
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        EasySearchHistoryTable history = new EasySearchHistoryTable(activity);
        SparseArray<HashMap<String, String>> saved = history.select(history.ALL_COLUMNS);
        history.closeDatabase();
        assertEquals(1, saved.size());
        assertEquals("501", saved.valueAt(0).get("server_id"));
        InfoWindowFragment sheet = (InfoWindowFragment) activity.getSupportFragmentManager().findFragmentByTag("InfoWindowActivity");
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        assertEquals("Zoo Ljubljana", ((TextView) sheet.getView().findViewById(R.id.infowindow_title)).getText().toString());
        assertEquals("Vecna pot 70", ((TextView) sheet.getView().findViewById(R.id.infowindow_address)).getText().toString());
        // the search closed: bar hidden, drawer unlocked, field empty
        assertEquals(View.GONE, activity.findViewById(R.id.open_gl_search_bar).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).getDrawerLockMode(android.view.Gravity.START));
        assertEquals("", ((EditText) activity.findViewById(R.id.open_gl_search_input)).getText().toString());
    }

    @Test
    public void offlineAddressesArePremiumOnlyAndAChosenAddressCentresTheMap() throws Exception {
        PoiDb.setUp(true);
        setOffline();
        SearchGlActivity activity = PoiDb.launch();

        assertEquals(List.of(), type(activity, "Zois", 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.open_gl_no_search_result).getVisibility());
        activity.findViewById(R.id.open_gl_search_clear).performClick();
        assertEquals("", ((EditText) activity.findViewById(R.id.open_gl_search_input)).getText().toString());

        Prefs.setPremium(1);
        assertEquals(List.of("Zoisova cesta 12"), type(activity, "Zois", 1));
        assertEquals(View.GONE, activity.findViewById(R.id.open_gl_no_search_result).getVisibility());
        ((ListView) activity.findViewById(R.id.open_gl_results_container)).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        MapPosition position = activity.getMap().getMapPosition();
        assertEquals(46.0450, position.getLatitude(), 1e-4);
        assertEquals(14.5000, position.getLongitude(), 1e-4);
        InfoWindowFragment sheet = (InfoWindowFragment) activity.getSupportFragmentManager().findFragmentByTag("InfoWindowActivity");
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());
    }

    @Test
    public void russianAsksTheYandexGeocoder() throws Exception {
        PoiDb.setUp(true);
        PrefsIoUtil.setString("user_lang_pref", "ru");
        serve("{\"response\":{\"GeoObjectCollection\":{\"featureMember\":["
                + "{\"GeoObject\":{\"metaDataProperty\":{\"GeocoderMetaData\":{\"text\":\"Castle street\"}},\"Point\":{\"pos\":\"14.51 46.05\"}}}]}}}");
        SearchGlActivity activity = PoiDb.launch();

        assertEquals(List.of("Castle", "Castle street"), type(activity, "Castle", 2));
        assertTrue(requests.get(0), requests.get(0).startsWith("/1.x/?geocode=Castle&apikey="));
    }
}
