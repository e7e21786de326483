package com.beldario.appid1028.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.beldario.appid1028.R;
import com.beldario.appid1028.activities.BaseMapActivity;
import com.beldario.appid1028.activities.SearchGlActivity;
import com.beldario.appid1028.fragment.GetDirectionFragment;
import com.beldario.appid1028.helper.MyPreferencesManager;
import com.beldario.appid1028.start.AppDataLoader;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The paid app used in German, a language other than its default (the bundled configuration's). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de")
public class TrialLimitTest {
    private MyPreferencesManager prefs;

    @Before
    public void bundledConfigurationAndANewProcess() throws Exception {
        prefs = new MyPreferencesManager(RuntimeEnvironment.getApplication());
        AppDataLoader loader = new AppDataLoader(RuntimeEnvironment.getApplication(), prefs, "1028");
        loader.applyAppData(loader.loadAppData());
        Field shown = BaseMapActivity.class.getDeclaredField("triesDialogShown");
        shown.setAccessible(true);
        shown.set(null, false);
    }

    private static SearchGlActivity launch() {
        return Robolectric.buildActivity(SearchGlActivity.class).setup().get();
    }

    /** The route button: true when the directions panel opened. */
    private static boolean routePanelOpens(SearchGlActivity activity) {
        activity.findViewById(R.id.open_gl_circle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof GetDirectionFragment) return true;
        }
        return false;
    }

    @Test
    public void theTrialCountsTriesAndBlocksAtFive() {
        SearchGlActivity activity = launch();
        assertTrue(routePanelOpens(activity));
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Try for free (5)", offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(activity.getString(R.string.buy_premium), offer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        offer.dismiss();

        for (int left = 4; left >= 0; left--) {
            activity.showTriesLeft(); // after each offline route
            assertEquals("You have " + left + (left == 1 ? " try left" : " tries left"), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(new PremiumChecker().shouldShowOfferDialog(activity, prefs, new com.beldario.appid1028.helper.LangHelper(prefs)));

        SearchGlActivity next = launch();
        assertFalse(routePanelOpens(next));
        assertEquals(1, prefs.loadIntPreferences("offline_map_unlocked_1028"));
        assertEquals(offer, ShadowDialog.getLatestDialog()); // the offer only once per process
    }

    @Test
    public void theAlertFileEndsTheTrial() throws Exception {
        File alert = new File(Environment.getExternalStorageDirectory(), "mobotex/alert_1028");
        alert.getParentFile().mkdirs();
        assertTrue(alert.createNewFile());

        assertFalse(routePanelOpens(launch()));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void noTrialInTheDefaultLanguageOrForAnUnpaidApp() {
        prefs.saveIntPreferences("offline_map_show_calculate_counter", 5);
        prefs.saveStringPreferences("def_lang", "de");
        SearchGlActivity activity = launch();
        assertTrue(routePanelOpens(activity));
        activity.showTriesLeft();
        assertNull(ShadowToast.getTextOfLatestToast());

        prefs.saveStringPreferences("def_lang", "en");
        prefs.saveStringPreferences("is_offline_map_paid", "0");
        assertTrue(routePanelOpens(launch()));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(5, prefs.loadIntPreferences("offline_map_show_calculate_counter"));
    }
}
