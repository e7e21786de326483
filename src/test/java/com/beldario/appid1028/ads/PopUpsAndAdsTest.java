/*
 * Tests the pop-ups and ads of the map screen under Robolectric. Before each test the bundled app
 * data for 1028 is loaded and applied. launch opens SearchGlActivity as the n-th screen by
 * presetting sub_activity_counter, then idles so the delayed pop-ups appear. shown finds a visible
 * fragment of a given type, and controls reads the visibility of the map's button group, which the
 * tests expect to be hidden while a promo is up.
 */
package com.beldario.appid1028.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.*;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.beldario.appid1028.R;
import com.beldario.appid1028.activities.SearchGlActivity;
import com.beldario.appid1028.fragment.*;
import com.beldario.appid1028.helper.*;
import com.beldario.appid1028.preferences.SettingsActivity;
import com.beldario.appid1028.start.AppDataLoader;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PopUpsAndAdsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MyPreferencesManager prefs;

    @Before
    public void bundledConfiguration() {
        prefs = new MyPreferencesManager(app);
        AppDataLoader loader = new AppDataLoader(app, prefs, "1028");
        loader.applyAppData(loader.loadAppData());
    }

    /** Opens the map screen as the n-th screen of the app and waits the pop-ups' 500 ms. */
    private SearchGlActivity launch(int open) {
        // The counter is stored as open minus one, e.g. launch(7) stores 6, so that the activity
        // counts as the seventh screen.
        prefs.saveIntPreferences("sub_activity_counter", open - 1);
        SearchGlActivity activity = Robolectric.buildActivity(SearchGlActivity.class).setup().get();
        // 600 ms covers the 500 ms delay of the pop-ups with some room to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return activity;
    }

    private static <T extends Fragment> View shown(SearchGlActivity activity, Class<T> type) {
        // Idling first lets pending fragment transactions commit before the lookup; null means no
        // visible fragment of the type, which the tests treat as closed.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isVisible()) return f.getView();
        }
        return null;
    }

    /** The zoom, my-position and route buttons of the map. */
    private static int controls(SearchGlActivity activity) {
        return activity.findViewById(R.id.open_gl_big_circles).getVisibility();
    }

    private void installMap() throws Exception {
        // A map file at this path counts as a ready map. Files.copy throws when the target already
        // exists, so each test installs it once at most.
        File map = new File(Environment.getExternalStorageDirectory(), "mobotex/offlineMap1028-gh/offlineMap1028.map");
        map.getParentFile().mkdirs();
        try (InputStream in = app.getAssets().open("world.map")) {
            Files.copy(in, map.toPath());
        }
    }

    @Test
    public void theSeventhOpenAsksForARatingAndFiveStarsOpensTheStorePage() throws Exception {
        installMap();
        SearchGlActivity activity = launch(7);
        // Five stars are expected to open the store page for the app's package and to set
        // is_need_ask_rate_app to 1.
        shown(activity, SetMarkFragment.class).findViewById(R.id.set_mark_5).performClick();
        assertEquals("market://details?id=com.beldario.appid1028", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(1, prefs.loadIntPreferences("is_need_ask_rate_app"));
        assertNull(shown(activity, SetMarkFragment.class));
    }

    @Test
    public void laterAsksAgainLowStarsNeverAndWithoutAReadyMapThePromoComes() throws Exception {
        // With no map installed yet, the seventh open brings the promo instead of the rating.
        SearchGlActivity activity = launch(7);
        assertNull(shown(activity, SetMarkFragment.class));
        assertNotNull(shown(activity, SinglePopUpFragment.class));

        installMap();
        activity = launch(14);
        // The rating comes back seven opens later, at 14, 21 and 28; Later closes it without a
        // store page.
        shown(activity, SetMarkFragment.class).findViewById(R.id.set_mark_later).performClick();
        assertNull(shown(activity, SetMarkFragment.class));
        activity = launch(21);
        shown(activity, SetMarkFragment.class).findViewById(R.id.set_mark_1).performClick();
        assertNull(shown(activity, SetMarkFragment.class));
        // One star opens no store page.
        assertNull(shadowOf(app).getNextStartedActivity());
        // After a low rating, the 28th open shows the promo and never the rating.
        activity = launch(28);
        assertNull(shown(activity, SetMarkFragment.class));
        assertNotNull(shown(activity, SinglePopUpFragment.class));
    }

    @Test
    public void thePromoClosesByBackOrCloseOffersProAndItsCheckboxStopsIt() {
        SearchGlActivity activity = launch(1);
        assertNotNull(shown(activity, SinglePopUpFragment.class));
        assertEquals(View.GONE, controls(activity));
        activity.onBackPressed();
        assertNull(shown(activity, SinglePopUpFragment.class));
        assertEquals(View.VISIBLE, controls(activity));

        activity = launch(2);
        Fragment promo = activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof SinglePopUpFragment).findFirst().get();
        // The promo picks its entry at random each time its view is created, so detaching and
        // reattaching it redraws up to 80 times until the button reads Buy.
        for (int i = 0; i < 80 && !((TextView) promo.getView().findViewById(R.id.new_popup_button)).getText().toString().equals("Buy"); i++) {
            activity.getSupportFragmentManager().beginTransaction().detach(promo).attach(promo).commitNow(); // another random entry
        }
        promo.getView().findViewById(R.id.new_popup_button).performClick();
        assertNull(shown(activity, SinglePopUpFragment.class));
        assertEquals(View.VISIBLE, controls(activity));
        View pro = activity.getSupportFragmentManager().findFragmentByTag("pro_fragment").getView();
        // Buy is expected to open the PRO screen on its fourth page, index 3.
        assertEquals(3, ((ViewPager) pro.findViewById(R.id.premium_view_pager)).getCurrentItem());

        activity = launch(3);
        View view = shown(activity, SinglePopUpFragment.class);
        // Ticking the checkbox does not close the promo, so the controls stay hidden until close
        // is clicked; with the box ticked, the fourth open shows no promo.
        view.findViewById(R.id.new_popup_chk).performClick();
        assertEquals(View.GONE, controls(activity));
        view.findViewById(R.id.new_popup_close).performClick();
        assertNull(shown(activity, SinglePopUpFragment.class));
        assertEquals(View.VISIBLE, controls(activity));
        assertNull(shown(launch(4), SinglePopUpFragment.class));
    }

    @Test
    public void theAdsContainerHoldsThePromoViewWhileOnline() {
        View ads = launch(1).findViewById(R.id.open_gl_ads_container);
        assertEquals(View.VISIBLE, ads.getVisibility());
        String title = ((TextView) ads.findViewById(R.id.ads_my_native_title)).getText().toString();
        assertTrue(Arrays.asList("Trip planner", "City guides", "Offline maps").contains(title));

        // Clearing the active network and broadcasting the connectivity change is expected to hide
        // the ads container.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, ads.getVisibility());
    }

    @Test
    public void everyFifthSubScreenAsksForAnInterstitialUnlessPremium() {
        // Opens the settings screen ten times. The interstitial log line first appears at the
        // fifth open, and setting premium before the sixth keeps the count at 1 through the tenth.
        for (int open = 1; open <= 10; open++) {
            if (open == 6) Prefs.setPremium(1);
            Robolectric.buildActivity(SettingsActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(open < 5 ? 0 : 1, ShadowLog.getLogsForTag("FlurryAgent").stream().filter(l -> l.msg.contains("ad main")).count());
        }
        // As a premium user, the map shows neither the promo nor the ads.
        SearchGlActivity activity = launch(1);
        assertNull(shown(activity, SinglePopUpFragment.class));
        assertEquals(View.GONE, activity.findViewById(R.id.open_gl_ads_container).getVisibility());
    }
}
