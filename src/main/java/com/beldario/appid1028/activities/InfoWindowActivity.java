/*
 * Hosts a bottom-sheet info window fragment over the map and drives it from map and marker
 * callbacks. onCreate adds the fragment once under the tag "InfoWindowActivity", and every later
 * method finds it again by that tag, doing nothing or returning false when it is absent.
 * showMarker prepares the map, expands the sheet with the marker and reloads that marker's routes
 * through RouteLoader, which delivers them to addRoutes. The sheet state and marker are saved with
 * the instance state and reopened after restore. editMarker and onActivityResult round-trip a
 * marker through EditPointActivity to rename it in UserTable.
 */
package com.beldario.appid1028.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.widget.Toast;

import com.beldario.appid1028.R;
import com.beldario.appid1028.callbacks.EventTracker;
import com.beldario.appid1028.callbacks.MarkerCallbacks;
import com.beldario.appid1028.database.UserTable;
import com.beldario.appid1028.fragment.InfoWindowFragment;
import com.beldario.appid1028.helper.LogUtils;
import com.beldario.appid1028.map_module.RouteLoader;
import com.beldario.appid1028.objects.Marker;

import java.util.HashMap;

/**
 * Activity that hosts the marker info window fragment over the map.
 */
public abstract class InfoWindowActivity extends PreferenceKeys implements EventTracker, MarkerCallbacks {

    /**
     * Registered in onCreate and unregistered in onDestroy. Every connectivity broadcast just
     * reruns updateAdsContainer.
     */
    private BroadcastReceiver connectivityReceiver;
    /**
     * The Route data.
     */
    protected SparseArray<HashMap<String, String>> routeData;
    /**
     * Loads the saved routes that pass through a place and hands them to addRoutes.
     */
    private RouteLoader routeManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on every onCreate, outside the fragment check, so openInfoWindow has a loader
        // even when the fragment itself was restored rather than newly added.
        routeManager = new RouteLoader(this, this, appId);

        // create info window fragment
        if (getInfoWindowFragment() == null) {
            LogUtils.debug("InfoWindowActivity", "Create fragment");
            InfoWindowFragment infoWindowFragment = InfoWindowFragment
                    .newInstance(
                            backgroundColor,
                            zoom,
                            "",
                            getOfflineMapName(),
                            appId
                    );

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // getInfoWindowFragment searches by this exact tag; if the two strings differ, every
            // lookup returns null and all info window calls become no-ops.
            fragmentTransaction
                    .add(R.id.map_frame_container, infoWindowFragment, "InfoWindowActivity");

            // commitAllowingStateLoss does not throw when the state was already saved, but the add
            // may then be missing after a later restore.
            fragmentTransaction.commitAllowingStateLoss();
        }

        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateAdsContainer();
            }
        };
        // Paired with unregisterReceiver in onDestroy; each connectivity broadcast only refreshes
        // the ads container.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after the superclass restore, so the fragment has already been restored by tag when
        // restoreInfoWindowState looks it up.
        restoreInfoWindowState(savedInstanceState);
    }

    /**
     * Restore info window state.
     *
     * @param savedInstanceState the saved instance state
     */
    private void restoreInfoWindowState(final Bundle savedInstanceState) {
        // The marker is reopened only when the saved sheet state is not STATE_HIDDEN. Both keys
        // are written in onSaveInstanceState only when the fragment exists; a missing state reads
        // as hidden.
        if (savedInstanceState != null
                && savedInstanceState.getInt("infowindow_state", BottomSheetBehavior.STATE_HIDDEN) != BottomSheetBehavior.STATE_HIDDEN) {

            // Without the fragment there is nowhere to show the saved marker, so the restore is
            // dropped.
            if (getInfoWindowFragment() == null) {
                return;
            }

            // The marker is reopened 1000 ms later on this thread's looper rather than during the
            // restore call itself.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The marker is the one onSaveInstanceState stored under "infowindow_marker";
                    // showMarker also runs prepareInfoWindow on the map first.
                    showMarker((Marker) savedInstanceState.getSerializable("infowindow_marker"));
                }
            }, 1000);

        }
    }

    /**
     * Gets the info window fragment.
     *
     * @return the fragment, or null if it is not added
     */
    private InfoWindowFragment getInfoWindowFragment() {
        Fragment fragment = fragmentManager
                .findFragmentByTag("InfoWindowActivity");
        if (fragment == null) {
            return null;
        }

        // The cast relies on nothing but an InfoWindowFragment being added under this tag.
        return (InfoWindowFragment) fragment;
    }

    @Override
    public boolean setInfoWindowName(String actionContext) {
        // Sets both the stored name and the shown title; returns true even when no fragment
        // exists.
        InfoWindowFragment infoWindowFragment = getInfoWindowFragment();
        if (infoWindowFragment != null) {
            infoWindowFragment.setName(actionContext);
            infoWindowFragment.updateTitle(actionContext);
        }
        return true;
    }

    public void showMarker(Marker marker) {
        // The map is prepared before the sheet is filled and expanded.
        mapController.prepareInfoWindow();

        openInfoWindow(marker);
    }

    @Override
    public void clearInfoWindow() {
        InfoWindowFragment infoWindowFragment = getInfoWindowFragment();
        if (infoWindowFragment != null) {
            infoWindowFragment.clear();
        }
    }

    @Override
    public boolean refreshInfoWindow() {
        InfoWindowFragment infoWindowFragment = getInfoWindowFragment();
        if (infoWindowFragment != null) {
            // Returns true whether or not a fragment was found.
            infoWindowFragment.refresh();
        }
        return true;
    }

    /**
     * Show marker.
     *
     * @param data the marker attributes
     */
    protected void showMarkerFromMap(HashMap<String, String> data) {
        Marker marker;
        // A NullPointerException thrown while building the Marker from the attribute map is
        // reported by a toast, and no info window opens.
        try {
            marker = new Marker(data);
        } catch (NullPointerException e) {
            Toast.makeText(this, "Error. Marker is null.", Toast.LENGTH_LONG).show();
            return;
        }
        showMarker(marker);
    }

    /**
     * Opens info window.
     *
     * @param marker the marker
     */

    private void openInfoWindow(Marker marker) {

        // Logged before the fragment check, so the event is recorded even when nothing opens.
        analytics.logEvent("openInfoWindowFragment", new Bundle());

        InfoWindowFragment infoWindowFragment = getInfoWindowFragment();
        if (infoWindowFragment == null) {
            return;
        }
        setInfoWindowEnabled(false);

        // show info window expanded
        infoWindowFragment.setMarker(marker);
        infoWindowFragment.setState(BottomSheetBehavior.STATE_EXPANDED);

        // Routes held for this server id are cleared first, so addRoutes later receives only the
        // freshly loaded set.
        routeManager.clearRoute(marker.getServerId());

        String lang = helper.getPersistLang();
        LogUtils.debug("InfoWindowActivity", "lang: " + lang);

        // Routes are requested for the marker's server id in the language from getPersistLang;
        // results arrive through addRoutes.
        routeManager.loadRoutes(marker.getServerId(), lang);

    }

    @Override
    public boolean addRoutes(SparseArray<HashMap<String, String>> data) {
        InfoWindowFragment infoWindowFragment = getInfoWindowFragment();
        if (infoWindowFragment == null) {
            // Returning false tells the caller that the routes were not delivered to any info
            // window.
            return false;
        }

        infoWindowFragment.setRoutes(data);

        return true;
    }

    @Override
    public boolean showInfoWindowMessage(String messageKey) {
        InfoWindowFragment infoWindowFragment = getInfoWindowFragment();
        if (infoWindowFragment == null) {
            return false;
        }

        infoWindowFragment.showMessage(messageKey);

        return true;
    }

    /**
     * Whether the info window is shown, collapsed or expanded.
     *
     * @return the boolean
     */
    protected boolean isInfoWindowShown() {
        InfoWindowFragment infoWindowFragment = getInfoWindowFragment();
        if (infoWindowFragment == null) {
            return false;
        }
        // Dragging, settling and hidden states all count as not shown.
        return infoWindowFragment.getState() == BottomSheetBehavior.STATE_COLLAPSED
                || infoWindowFragment.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    /**
     * Called after the info window has been hidden.
     */
    @Override
    public abstract void resetInfoWindow();

    @Override
    public void editMarker(Marker marker) {
        Intent intent = new Intent(this, EditPointActivity.class);
        intent.putExtra("marker", marker);
        // Request code 647 is the one onActivityResult matches.
        startActivityForResult(intent, 647);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 647) {
            // A cancelled edit or a result without data changes nothing.
            if (resultCode == Activity.RESULT_OK && data != null) {

                InfoWindowFragment infoWindowFragment = getInfoWindowFragment();
                if (infoWindowFragment == null) {
                    return;
                }

                Marker marker = (Marker) data.getSerializableExtra("marker");

                UserTable db = new UserTable(this);
                ContentValues cv = new ContentValues();
                cv.put("name", marker.getName());
                // Only the name column is written, to the row whose server_id matches the edited
                // marker; the database is closed right after.
                db.update(cv, "server_id=?", new String[]{marker.getServerId()});
                db.closeDatabase();

                infoWindowFragment.setName(marker.getName());

                // Updates the open sheet's name directly, then redraws the user's points so the
                // map shows the new name too.
                refreshMarkers();
                Toast.makeText(this, "Saved", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Redraws the user's own points (UserTable rows with user_point 1) on the map.
     */
    protected void refreshMarkers() {
        UserTable db = new UserTable(this);
        // The table is created first so the select runs against an existing table.
        db.createTableIfNotExists();
        SparseArray<HashMap<String, String>> rows = db.select(UserTable.allUserColumns, "user_point=?", new String[]{"1"});
        db.closeDatabase();
        mapController.showUserPoints(rows);
    }

    @Override
    public void showNoConnection() {
        mapController.showMessage(getString(R.string.no_internet_connection));
    }

    @Override
    public void hideInfoWindow() {
        analytics.logEvent("hideInfoWindow", new Bundle());
        // The map side is hidden even when the fragment is missing; with the fragment, the sheet
        // is hidden, the fragment reset, and only then the subclass resetInfoWindow hook runs.
        mapController.hideInfoWindow();

        InfoWindowFragment infoWindowFragment = getInfoWindowFragment();
        if (infoWindowFragment == null) {
            return;
        }
        infoWindowFragment.setState(BottomSheetBehavior.STATE_HIDDEN);
        infoWindowFragment.reset();
        resetInfoWindow();
    }

    /**
     * Close back stack fragment.
     */
    protected void closeBackStackFragment() {
        InfoWindowFragment infoWindowFragment = getInfoWindowFragment();
        if (infoWindowFragment == null) {
            return;
        }

        if (infoWindowFragment.isAdded()) {
            // onCreate adds the info window without addToBackStack, so this pops whatever entry is
            // topmost, not the info window itself.
            fragmentManager.popBackStack();
        }
    }

    /**
     * Sets info window enabled.
     *
     * @param isEnabled the is enabled
     */
    private void setInfoWindowEnabled(boolean isEnabled) {
        InfoWindowFragment infoWindowFragment = getInfoWindowFragment();
        if (infoWindowFragment != null) {
            infoWindowFragment.setEnabled(isEnabled);
        }
    }

    @Override
    public void onBackPressed() {
        InfoWindowFragment infoWindowFragment = getInfoWindowFragment();
        // Back first closes an open sheet; only when it is hidden or missing does the press go on
        // to the superclass handling.
        if (infoWindowFragment != null
                && (infoWindowFragment.getState() == BottomSheetBehavior.STATE_COLLAPSED ||
                infoWindowFragment.getState() == BottomSheetBehavior.STATE_EXPANDED)) {
            // hide info window
            hideInfoWindow();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver registered in onCreate is released here.
        unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        InfoWindowFragment fragment = getInfoWindowFragment();
        if (fragment != null) {
            // Both keys are written only when the fragment exists; restoreInfoWindowState treats a
            // missing state as hidden.
            savedInstanceState.putInt("infowindow_state", fragment.getState());
            savedInstanceState.putSerializable("infowindow_marker", fragment.getMarker());
        }
    }
}
