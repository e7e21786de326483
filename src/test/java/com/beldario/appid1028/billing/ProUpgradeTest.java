package com.beldario.appid1028.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.beldario.appid1028.R;
import com.beldario.appid1028.activities.SearchGlActivity;
import com.beldario.appid1028.fragment.PremiumFragment;
import com.beldario.appid1028.helper.Prefs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProUpgradeTest {

    /** The test's own Google Play: a price, owned items, and a buy intent for what the app asks. */
    private static class FakePlay extends IInAppBillingService.Stub {
        volatile String sku;
        volatile String bought;
        boolean owned;

        @Override
        public Bundle getSkuDetails(int v, String pkg, String type, Bundle skus) {
            sku = skus.getStringArrayList("ITEM_ID_LIST").get(0);
            return answer("DETAILS_LIST", "{\"productId\":\"" + sku + "\",\"price\":\"2,99 EUR\"}");
        }

        @Override
        public Bundle getBuyIntent(int v, String pkg, String sku, String type, String payload) {
            Bundle b = answer(null, null);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("play.buy"), PendingIntent.FLAG_IMMUTABLE));
            bought = sku;
            return b;
        }

        @Override
        public Bundle getPurchases(int v, String pkg, String type, String token) {
            Bundle b = answer("INAPP_PURCHASE_ITEM_LIST", owned ? sku : null);
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned ? Arrays.asList("{}") : Arrays.<String>asList()));
            return b;
        }

        private static Bundle answer(String key, String item) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            if (key != null) {
                b.putStringArrayList(key, new ArrayList<>(item == null ? Arrays.<String>asList() : Arrays.asList(item)));
            }
            return b;
        }
    }

    private FakePlay bindPlay() {
        FakePlay play = new FakePlay();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "Billing"), play);
        return play;
    }

    private static SearchGlActivity launch() {
        SearchGlActivity activity = Robolectric.buildActivity(SearchGlActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // the delayed restore
        return activity;
    }

    private static Fragment openProFromDrawer(SearchGlActivity activity) {
        ((NavigationView) activity.findViewById(R.id.open_gl_navigation)).getMenu().performIdentifierAction(R.id.drawer_pro, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("pro_fragment");
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void buyingOnTheProScreenMakesTheUserPremiumAndClosesIt() throws Exception {
        FakePlay play = bindPlay();
        SearchGlActivity activity = launch();
        Fragment pro = openProFromDrawer(activity);

        assertEquals("City Map PRO", ((TextView) pro.getView().findViewById(R.id.premium_title)).getText().toString());
        assertEquals("Buy (2,99 EUR)", ((TextView) pro.getView().findViewById(R.id.premium_buy)).getText().toString());
        ViewPager pager = pro.getView().findViewById(R.id.premium_view_pager);
        Set<String> texts = new HashSet<>();
        for (int page = 0; page < 4; page++) {
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof PremiumFragment && f.getView() != null) {
                    texts.add(((TextView) f.getView().findViewById(R.id.premium_fragment_tv)).getText().toString());
                }
            }
        }
        assertEquals(new HashSet<>(Arrays.asList(activity.getString(R.string.many_articles_about_landmarks_with_photos),
                activity.getString(R.string.offline_routing), activity.getString(R.string.offline_address_search),
                activity.getString(R.string.no_ads))), texts);

        pro.getView().findViewById(R.id.premium_buy).performClick();
        waitFor(() -> play.bought != null);
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + play.bought + "\"}"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Prefs.isPremium());
        assertEquals(activity.getString(R.string.full_version_thanks), latestDialogMessage());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("pro_fragment"));
        assertEquals(View.GONE, activity.findViewById(R.id.open_gl_ads_container).getVisibility());
        assertFalse(((NavigationView) activity.findViewById(R.id.open_gl_navigation)).getMenu().findItem(R.id.drawer_pro).isVisible());
    }

    @Test
    public void withoutPlayOrWithABadResultNothingBecomesPremium() throws Exception {
        SearchGlActivity activity = launch();
        openProFromDrawer(activity).getView().findViewById(R.id.premium_buy).performClick();
        waitFor(() -> latestDialogMessage() != null);
        assertEquals("Billing error: Invalid buy", latestDialogMessage());

        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertEquals("Billing error: data is not valid", latestDialogMessage());
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"another.item\"}"));
        assertEquals("Billing error: data is not valid", latestDialogMessage());
        assertFalse(Prefs.isPremium());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("pro_fragment") != null);
    }

    @Test
    public void aRestoreThatFindsTheProductMakesThePremiumUserWithoutADialog() throws Exception {
        bindPlay().owned = true;
        SearchGlActivity activity = launch();

        assertTrue(Prefs.isPremium());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.GONE, activity.findViewById(R.id.open_gl_ads_container).getVisibility());
        assertFalse(((NavigationView) activity.findViewById(R.id.open_gl_navigation)).getMenu().findItem(R.id.drawer_pro).isVisible());

        activity.showPremiumPrompt(0);
        shadowOf(Looper.getMainLooper()).idle();
        activity.getSupportFragmentManager().findFragmentByTag("pro_fragment").getView().findViewById(R.id.premium_buy).performClick();
        assertEquals(activity.getString(R.string.you_already_premium), latestDialogMessage());
    }
}
