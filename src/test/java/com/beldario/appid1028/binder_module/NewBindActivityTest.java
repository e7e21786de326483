package com.beldario.appid1028.binder_module;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NewBindActivityTest {
    private static final String LIST = "/appsRelations/api/getlist/lang/en/module/5868/v/2";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, String> answers = Collections.synchronizedMap(new HashMap<String, String>());
    private HttpServer server;

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void theListIsGroupedByCountryAndACityOpensItsStorePage() throws Exception {
        answers.put(LIST, "[{\"country_name\":\"Slovenia\",\"country_array\":[{\"name\":\"Ljubljana\",\"package\":\"com.example.lj\"},"
                + "{\"name\":\"Maribor\",\"package\":\"com.example.mb\"}]},"
                + "{\"country_name\":\"Croatia\",\"country_array\":[{\"name\":\"Zagreb\",\"package\":\"com.example.zg\"}]}]");
        server = LocalServer.start(answers);
        NewBindActivity activity = Robolectric.buildActivity(NewBindActivity.class).setup().get();
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.new_binder_listview);
        for (int i = 0; i < 200 && list.getExpandableListAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        assertEquals(2, adapter.getChildrenCount(0));
        assertEquals("Croatia", text(adapter.getGroupView(1, false, null, list)));
        assertEquals("Zagreb", text(adapter.getChildView(1, 0, true, null, list)));
        assertEquals(View.GONE, activity.findViewById(R.id.new_binder_progress).getVisibility());

        list.expandGroup(1);
        list.performItemClick(null, 2, 0);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.zg&referrer=utm_source%3Dmyapps%26utm_medium%3Dbinder%26utm_term%3Dbinder_list",
                store.getDataString());
    }

    @Test
    public void aFailedRequestSaysNetworkErrorAndABadAnswerJsonError() throws Exception {
        answers.put(LIST, null);
        server = LocalServer.start(answers);
        Robolectric.buildActivity(NewBindActivity.class).setup();
        awaitToast("Network error");
        answers.put(LIST, "{not json");
        Robolectric.buildActivity(NewBindActivity.class).setup();
        awaitToast("Json error");
    }

    private static String text(View item) {
        return ((TextView) item.findViewById(R.id.standart_listview_item_text)).getText().toString();
    }

    private static void awaitToast(String text) throws InterruptedException {
        for (int i = 0; i < 400 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }
}
