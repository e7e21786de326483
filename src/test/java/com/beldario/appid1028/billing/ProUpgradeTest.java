/*
 * Tests buying PRO, restoring it, and the offline-routing trial on the map screen. bindPlay
 * registers FakePlay as the service bound for the billing intent, so the app's requests for
 * prices, buy intents and owned products reach the test. Before each test the bundled data for
 * 1028 is applied and a static dialog flag is reset. launch waits for the delayed restore;
 * openPro, waitFor, dialogMessage and purchaseResult drive the screens and read their results.
 */
package com.beldario.appid1028.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.*;
import android.os.*;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.beldario.appid1028.R;
import com.beldario.appid1028.activities.BaseMapActivity;
import com.beldario.appid1028.activities.SearchGlActivity;
import com.beldario.appid1028.fragment.*;
import com.beldario.appid1028.helper.*;
import com.beldario.appid1028.start.AppDataLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ProUpgradeTest {
    private MyPreferencesManager prefs;

    /** The test's own Play: it prices, owns and sells whatever product the app asks about. */
    private static class FakePlay extends IInAppBillingService.Stub {
        /**
         * volatile so that the polling in waitFor sees a write made on another thread.
         */
        volatile String sku, bought;
        boolean owned;

        public Bundle getSkuDetails(int v, String pkg, String type, Bundle skus) {
            // Remembers the first product id asked about, so that getPurchases can later report
            // exactly that product as owned; the price is always 2,99 EUR.
            sku = skus.getStringArrayList("ITEM_ID_LIST").get(0);
            return answer("DETAILS_LIST", "{\"productId\":\"" + sku + "\",\"price\":\"2,99 EUR\"}");
        }

        public Bundle getBuyIntent(int v, String pkg, String sku, String type, String payload) {
            bought = sku;
            Bundle b = answer("-", null);
            // The test never sends this intent; the purchase outcome is fed in through
            // purchaseResult instead.
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        public Bundle getPurchases(int v, String pkg, String type, String token) {
            // When owned, both the item list and the data list hold the bare product id; otherwise
            // both lists are empty.
            Bundle b = answer("INAPP_PURCHASE_ITEM_LIST", owned ? sku : null);
            b.putAll(answer("INAPP_PURCHASE_DATA_LIST", owned ? sku : null));
            return b;
        }

        private static Bundle answer(String key, String item) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            // Response code 0 is the billing API's success code, and a null item gives an empty
            // list rather than a missing key.
            b.putStringArrayList(key, new ArrayList<>(item == null ? Arrays.<String>asList() : Arrays.asList(item)));
            return b;
        }
    }

    @Before
    public void bundledConfigurationInANewProcess() throws Exception {
        prefs = new MyPreferencesManager(RuntimeEnvironment.getApplication());
        AppDataLoader loader = new AppDataLoader(RuntimeEnvironment.getApplication(), prefs, "1028");
        loader.applyAppData(loader.loadAppData());
        // triesDialogShown is static, so it is reset reflectively to start each test as a new
        // process would.
        Field shown = BaseMapActivity.class.getDeclaredField("triesDialogShown");
        shown.setAccessible(true);
        shown.set(null, false);
    }

    private static FakePlay bindPlay() {
        FakePlay play = new FakePlay();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), play);
        return play;
    }

    private static SearchGlActivity launch() {
        SearchGlActivity activity = Robolectric.buildActivity(SearchGlActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // the delayed restore
        return activity;
    }

    /** The drawer's PRO entry, or null when the drawer does not offer it. */
    private static View openPro(SearchGlActivity activity) {
        Menu drawer = ((NavigationView) activity.findViewById(R.id.open_gl_navigation)).getMenu();
        // A hidden PRO item returns null without a click, and the tests use that to check the
        // premium state.
        if (!drawer.findItem(R.id.drawer_pro).isVisible()) return null;
        drawer.performIdentifierAction(R.id.drawer_pro, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment pro = activity.getSupportFragmentManager().findFragmentByTag("pro_fragment");
        return pro == null ? null : pro.getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 100 times 50 ms, about 5 s, and idles the main looper each round so that
        // posted results get handled; the test then fails if the condition still does not hold.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private static void purchaseResult(Activity activity, int code, String product) {
        // Passes request code 1001 and purchase data naming the product; a null product becomes
        // the text null inside the JSON.
        shadowOf(activity).callOnActivityResult(1001, code, new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + product + "\"}"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buyingOnTheProScreenMakesTheUserPremiumAndClosesIt() throws Exception {
        FakePlay play = bindPlay();
        SearchGlActivity activity = launch();
        View pro = openPro(activity);
        assertEquals("City Map PRO", text(pro, R.id.premium_title));
        // The price shown comes from FakePlay's details answer.
        assertEquals("Buy (2,99 EUR)", text(pro, R.id.premium_buy));
        ViewPager pager = pro.findViewById(R.id.premium_view_pager);
        Set<String> pages = new HashSet<>();
        // The pager keeps only pages near the current one as child fragments, so every page is
        // visited and each page's text is added to the set.
        for (int page = 0; page < 4; page++) {
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment f : activity.getSupportFragmentManager().findFragmentByTag("pro_fragment").getChildFragmentManager().getFragments()) {
                if (f instanceof PremiumFragment) pages.add(text(f.getView(), R.id.premium_fragment_tv));
            }
        }
        assertEquals(new HashSet<>(Arrays.asList("Many articles about landmarks, with photos", "Offline routing",
                "Offline address search", "No ads")), pages);

        pro.findViewById(R.id.premium_buy).performClick();
        // Buying runs asynchronously, so the test waits until FakePlay has received getBuyIntent.
        waitFor(() -> play.bought != null);
        purchaseResult(activity, Activity.RESULT_OK, play.bought);

        // A successful result is expected to set premium, thank the user, close the PRO screen,
        // remove the drawer item and hide the ads.
        assertTrue(Prefs.isPremium());
        assertEquals(activity.getString(R.string.full_version_thanks), dialogMessage());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("pro_fragment"));
        assertNull(openPro(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.open_gl_ads_container).getVisibility());
    }

    @Test
    public void withoutPlayOrWithABadResultNothingBecomesPremium() throws Exception {
        // No FakePlay is bound here, so the buy click ends in an invalid-buy dialog.
        SearchGlActivity activity = launch();
        View pro = openPro(activity);
        pro.findViewById(R.id.premium_buy).performClick();
        waitFor(() -> dialogMessage() != null);
        assertEquals("Billing error: Invalid buy", dialogMessage());

        purchaseResult(activity, Activity.RESULT_CANCELED, null);
        assertEquals("Billing error: data is not valid", dialogMessage());
        // The reset makes the next assertion read a dialog raised by the second result, not the
        // earlier one with the same text.
        ShadowAlertDialog.reset();
        purchaseResult(activity, Activity.RESULT_OK, "another.item");
        assertEquals("Billing error: data is not valid", dialogMessage());
        assertFalse(Prefs.isPremium());
        pro.findViewById(R.id.premium_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("pro_fragment"));
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof PremiumFragment)); // pages go with it
    }

    @Test
    public void aRestoreThatFindsTheProductMakesThePremiumUserWithoutADialog() {
        // Marking the product as owned lets the restore that follows launch find it.
        bindPlay().owned = true;
        SearchGlActivity activity = launch();
        assertTrue(Prefs.isPremium());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.GONE, activity.findViewById(R.id.open_gl_ads_container).getVisibility());
        assertNull(openPro(activity)); // the drawer no longer offers PRO

        // Opened directly, the PRO screen answers a buy click with the already-premium message
        // instead of a purchase.
        activity.showPremiumPrompt(0);
        shadowOf(Looper.getMainLooper()).idle();
        activity.getSupportFragmentManager().findFragmentByTag("pro_fragment").getView().findViewById(R.id.premium_buy).performClick();
        assertEquals(activity.getString(R.string.you_already_premium), dialogMessage());
    }

    /** The route button: true when the directions panel opened. */
    private static boolean routePanelOpens(SearchGlActivity activity) {
        activity.findViewById(R.id.open_gl_circle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof GetDirectionFragment);
    }

    @Test
    @Config(qualifiers = "de") // the paid app used in a language other than its default
    public void theTrialCountsTriesAndBlocksAtFive() {
        // Expects five free tries: the offer's negative button shows 5, and each showTriesLeft
        // counts down to 0.
        SearchGlActivity activity = launch();
        assertTrue(routePanelOpens(activity));
        android.support.v7.app.AlertDialog offer = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Try for free (5)", offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        for (int left = 4; left >= 0; left--) {
            activity.showTriesLeft(); // after each offline route
            // With left = 1 the toast reads "You have 1 try left"; every other count uses "tries
            // left".
            assertEquals("You have " + left + (left == 1 ? " try left" : " tries left"), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(new PremiumChecker().shouldShowOfferDialog(activity, prefs, new LangHelper(prefs)));
        // After the fifth try a fresh activity keeps the route panel shut, and
        // offline_map_unlocked_1028 is expected to be 1.
        assertFalse(routePanelOpens(launch()));
        assertEquals(1, prefs.loadIntPreferences("offline_map_unlocked_1028"));
        assertSame(offer, ShadowDialog.getLatestDialog()); // the offer only once per process
    }

    @Test
    @Config(qualifiers = "de")
    public void theAlertFileEndsTheTrialAndItsDefaultLanguageOrAnUnpaidAppHasNone() throws Exception {
        // An empty alert_1028 file under mobotex on external storage is enough to end the trial.
        File alert = new File(Environment.getExternalStorageDirectory(), "mobotex/alert_1028");
        alert.getParentFile().mkdirs();
        assertTrue(alert.createNewFile());
        assertFalse(routePanelOpens(launch()));

        // With the device language de also set as the default language, the trial does not apply:
        // the panel opens and no tries toast is shown.
        prefs.saveStringPreferences("def_lang", "de");
        SearchGlActivity activity = launch();
        assertTrue(routePanelOpens(activity));
        activity.showTriesLeft();
        assertNull(ShadowToast.getTextOfLatestToast());

        prefs.saveStringPreferences("def_lang", "en");
        // With the default back on en but the offline map marked as unpaid, the panel opens and no
        // offer dialog is shown.
        prefs.saveStringPreferences("is_offline_map_paid", "0");
        assertTrue(routePanelOpens(launch()));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
