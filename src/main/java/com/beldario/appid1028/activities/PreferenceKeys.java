package com.beldario.appid1028.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.arch.lifecycle.Lifecycle;

import com.beldario.appid1028.R;
import com.beldario.appid1028.callbacks.ProgressCallbacks;
import com.beldario.appid1028.fragment.SetMarkFragment;
import com.beldario.appid1028.fragment.SinglePopUpFragment;
import com.beldario.appid1028.helper.PrefsIoUtil;
import com.beldario.appid1028.ads.AppPromoHelper;
import com.beldario.appid1028.ads.NativeAdProvider;

import java.io.File;

/**
 * Activity that shows the pop-up and set-mark fragments over the map.
 */
public abstract class PreferenceKeys extends PrefKeysActivity implements ProgressCallbacks,
        com.beldario.appid1028.callbacks.ScreenCallbacks {

    private Fragment popUpFragment;
    private int subActivityCounter;
    private int needAskRateApp;
    private SetMarkFragment setMarkFragment;
    /**
     * The constant popUpDontShowKey.
     */
    public static String popUpDontShowKey = "is_pop_up_dont_show";
    /**
     * Set once a pop-up was shown (or may not be) on this screen.
     */
    protected boolean popUpShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMarkFragment = SetMarkFragment
                .newInstance(backgroundColor);
        popUpFragment = SinglePopUpFragment
                .newInstance(backgroundColor);
        // "sub_activity_counter" is the same key SubActivity increments, so both count toward the
        // every-seventh check below.
        subActivityCounter = PrefsIoUtil.getInt("sub_activity_counter", 0);
        needAskRateApp = PrefsIoUtil.getInt("is_need_ask_rate_app", 0);

        subActivityCounter++;
        PrefsIoUtil.setInt("sub_activity_counter", subActivityCounter);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("PopUpActivity", "onResume");
        // When canShowPopUp() is false, the flag set here makes showPopUpIfEligible return without
        // showing anything on this resume.
        if (!canShowPopUp()) {
            popUpShown = true;
        }

        // The check runs 500 ms later and reads visibility and network again at that moment.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showPopUpIfEligible();
            }
        }, 500);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (popUpFragment != null) {
            if (popUpFragment.isVisible()) {
                closePopUp(false);
            }
        }
    }

    /**
     * Show the set mark fragment or the pop up, if one may be shown.
     */
    private void showPopUpIfEligible() {
        if (popUpShown || !isActivityVisible() || !helper.isInternetAvailable()) {
            return;
        }

        // The set-mark fragment needs is_need_ask_rate_app still 0, a counter that is a multiple
        // of 7 (7, 14, 21…), a connection and a ready map. Otherwise the pop-up is tried.
        if (needAskRateApp == 0 && subActivityCounter % 7 == 0 && helper.isInternetAvailable()
                && mapController.isMapReady()) {
            Log.d("PopUpActivity", "openSetMarkFragment");
            openSetMarkFragment();
        } else {
            // Else try to show the pop up
            showPopUp();
        }

    }

    /**
     * Show pop up activity if pop up dont show is disabled
     */
    private void showPopUp() {
        Log.d("PopUpActivity", "showPopUpActivity");
        // A true value under popUpDontShowKey suppresses the pop-up.
        boolean popUpDontShow = PrefsIoUtil.getBoolean(popUpDontShowKey, false);
        boolean hasConnection = helper.isInternetAvailable();
        // Any non-zero offline_map_access blocks the pop-up. SubActivity skips ads on the same
        // key.
        int offlineMapWasOpened = PrefsIoUtil.getInt("offline_map_access", 0);

        if (!popUpDontShow && !popUpShown && hasConnection && offlineMapWasOpened == 0) {

            // isAdded keeps the same fragment instance from being added twice.
            if (popUpFragment != null && !popUpFragment.isAdded()) {
                popUpShown = true;
                openPopUpFragment();
            }
        }
    }

    /**
     * Open set mark dialog fragment
     */
    private void openSetMarkFragment() {
        analytics.logEvent("openSetMarkFragment", new Bundle());

        if (setMarkFragment != null && !setMarkFragment.isAdded()) {
            try {
                // The flags are set before the commit so a later resume cannot open it again.
                popUpShown = true;
                mapController.setPopUpShown(true);

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.map_frame_container, setMarkFragment);
                fragmentTransaction.addToBackStack(null);

                fragmentTransaction.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                // If the transaction fails, closeRating pops the back stack and rechecks
                // connectivity.
                Log.e("PopUpActivity", e.getMessage() + "");
                closeRating();
            }
        }
    }

    /**
     * Open pop up fragment
     */
    private void openPopUpFragment() {
        analytics.logEvent("popup_open", new Bundle());
        mapController.setPopUpShown(true);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.map_frame_container, popUpFragment);
        // Being on the back stack lets popBackStack in closePopUp and closeRating, or Back, remove
        // it.
        fragmentTransaction.addToBackStack(null);

        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void closePopUp(boolean logClose) {
        // Always pops the back stack. The argument only decides whether popup_close is logged, so
        // the call from onPause closes the pop-up silently.
        clearPopUpState();

        if (logClose) {
            analytics.logEvent("popup_close", new Bundle());
        }

        fragmentManager.popBackStack();
    }

    private void clearPopUpState() {
        // Same steps as closeRating, without the pop.
        handleConnectivityChange();
        mapController.setPopUpShown(false);

        String path = getOfflineMapPath();
        File mapPath = new File(path);
        if (mapPath.exists()) {
            mapController.setPathShown(false);
        }
    }

    @Override
    public void onBackPressed() {
        if (popUpFragment != null && popUpFragment.isVisible()) {
            analytics.logEvent("popup_close", new Bundle());
            clearPopUpState();
        }

        super.onBackPressed();


    }

    @Override
    public void closeRating() {
        handleConnectivityChange();
        mapController.setPopUpShown(false);
        String path = getOfflineMapPath();
        File mapPath = new File(path);
        if (mapPath.exists()) {
            mapController.setPathShown(false);
        }
        fragmentManager.popBackStack();
    }

    @Override
    public void rateLow() {
        closeRating();

        // no need ask rate app
        PrefsIoUtil.setInt("is_need_ask_rate_app", 1);

        super.rateLow();
    }

    @Override
    public void openStorePage(String packageName) {
        closeRating();

        PrefsIoUtil.setInt("is_need_ask_rate_app", 1);

        // Tries the market: scheme first. If no app handles it, the Play web page opens instead.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("http://play.google.com/store/apps/details?id="
                            + packageName)));
        }

    }

    /**
     * Called after the info window has been hidden.
     */
    public abstract void resetInfoWindow();

    /**
     * False while another panel is open over the map (a fragment on the back stack), so no
     * pop-up may be put over it on this resume.
     */
    protected boolean canShowPopUp() {
        return fragmentManager.getBackStackEntryCount() == 0;
    }

    protected boolean isActivityVisible() {
        return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) && !isFinishing();
    }

    /**
     * Fills the ads container with the native ad / promo view when ads may be shown (not premium
     * and online), else hides it.
     */
    protected void updateAdsContainer() {
        controlViews.adsContainer.removeAllViews();
        if (new AppPromoHelper().canShowAds(this)) {
            controlViews.adsContainer.addView(new NativeAdProvider(this).getView(getLayoutInflater(), controlViews.adsContainer));
            controlViews.adsContainer.setVisibility(View.VISIBLE);
        } else {
            controlViews.adsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Handle connectivity change.
     */
    private void handleConnectivityChange() {
        updateAdsContainer();
    }

}
