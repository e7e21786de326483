/*
 * Tests NewBindActivity against a local HTTP server that LocalServer.start builds from the shared
 * answers map, keyed by request path. Each test puts in the answer for the list request, starts
 * the server and builds the activity. It then polls with LocalServer.await until the asynchronous
 * request has landed, and only then asserts. The first test checks the country-grouped list and
 * the store intent a city row starts; the second checks the toast for a missing answer and for
 * unparsable text.
 */
package com.beldario.appid1028.binder_module;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.beldario.appid1028.R;
import com.beldario.appid1028.start.LocalServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class NewBindActivityTest {
    private static final String LIST = "/appsRelations/api/getlist/lang/en/module/5868/v/2";
    /**
     * Synchronized because the server reads answers on its own threads while the test thread
     * changes entries between cases.
     */
    private final Map<String, String> answers = Collections.synchronizedMap(new HashMap<String, String>());
    private HttpServer server;

    @After
    public void tearDown() {
        // A delay of 0 makes stop return without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void theListIsGroupedByCountryAndACityOpensItsStorePage() throws Exception {
        answers.put(LIST, "[{'country_name':'Slovenia','country_array':[{'name':'Ljubljana','package':'a.lj'},{'name':'Maribor','package':'a.mb'}]},"
                + "{'country_name':'Croatia','country_array':[{'name':'Zagreb','package':'a.zg'}]}]");
        server = LocalServer.start(answers);
        NewBindActivity activity = Robolectric.buildActivity(NewBindActivity.class).setup().get();
        ExpandableListView list = activity.findViewById(R.id.new_binder_listview);
        // The list arrives from a request off the main thread, so the adapter exists only after it
        // returns; await polls this condition.
        LocalServer.await(() -> list.getExpandableListAdapter() != null);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Groups keep the answer's order: group 0 is Slovenia with its two cities, and Croatia is
        // group 1.
        assertEquals(2, adapter.getChildrenCount(0));
        assertEquals("Croatia", text(adapter.getGroupView(1, false, null, list)));
        assertEquals("Zagreb", text(adapter.getChildView(1, 0, true, null, list)));
        assertEquals(View.GONE, activity.findViewById(R.id.new_binder_progress).getVisibility());

        list.expandGroup(1);
        // Only group 1 is expanded, so the flat positions are Slovenia 0, Croatia 1 and Zagreb 2;
        // position 2 is therefore the Zagreb row.
        list.performItemClick(null, 2, 0);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The package of the tapped city fills the id, and the referrer parameters are URL-encoded
        // once inside the query.
        assertEquals("market://details?id=a.zg&referrer=utm_source%3Dmyapps%26utm_medium%3Dbinder%26utm_term%3Dbinder_list",
                store.getDataString());
    }

    @Test
    public void aFailedRequestSaysNetworkErrorAndABadAnswerJsonError() throws Exception {
        // With a null answer the test expects the request to end in "Network error".
        answers.put(LIST, null);
        server = LocalServer.start(answers);
        // Each pair is an answer and the toast it must produce; a fresh activity per pair repeats
        // the request against the same running server.
        for (String[] answer : new String[][]{{null, "Network error"}, {"{not json", "Json error"}}) {
            answers.put(LIST, answer[0]);
            Robolectric.buildActivity(NewBindActivity.class).setup();
            // The toast follows the asynchronous request, so the test waits for it before the
            // assertion checks its text.
            LocalServer.await(() -> answer[1].equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(answer[1], ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Group and child rows both use the shared item layout, so one lookup reads either.
     */
    private static String text(View item) {
        return ((TextView) item.findViewById(R.id.standart_listview_item_text)).getText().toString();
    }
}
