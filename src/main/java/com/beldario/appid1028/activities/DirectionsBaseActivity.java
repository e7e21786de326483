/*
 * Lets the user pick a start and an end point, computes a route between them offline with a
 * GraphHopper graph on disk, draws the route on the map and can hand it to a turn-by-turn
 * navigator that is fed by location updates and spoken prompts. The route flow runs in this order:
 * isMapReady checks both points, generateRoute starts loadGraph and a worker thread that waits for
 * the graph, onRouteReady clears the old route, computePath runs the query on an AsyncTask, and
 * onRouteCalculated and drawRouteResult draw the path and add its length to totalDistance. The
 * graph is closed after every calculation, so each new route loads it again. The start and end
 * points are kept in two Direction objects, saved in preferences under keys suffixed with appId,
 * and saved with the drawn path and instruction list in the instance state, which onCreate reads
 * back.
 */
package com.beldario.appid1028.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Path;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.PathWrapper;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.PointList;
import com.beldario.appid1028.R;
import com.beldario.appid1028.callbacks.MapCallbacks;
import com.beldario.appid1028.callbacks.NavigationListener;
import com.beldario.appid1028.billing.PremiumChecker;
import com.beldario.appid1028.tools.MapPanel;
import com.beldario.appid1028.tools.ToolbarSearch;
import com.beldario.appid1028.fragment.GetDirectionFragment;
import com.beldario.appid1028.fragment.NavigatorFragment;
import com.beldario.appid1028.fragment.ProFragment;
import com.beldario.appid1028.helper.LogUtils;
import com.beldario.appid1028.helper.Prefs;
import com.beldario.appid1028.helper.V4Helper;
import com.beldario.appid1028.map_module.FavoriteListActivity;
import com.beldario.appid1028.map_module.GHAsyncTask;
import com.beldario.appid1028.map_module.MapHelper;
import com.beldario.appid1028.objects.Direction;
import com.beldario.appid1028.objects.MyGeoPoint;
import com.beldario.appid1028.objects.MyInstructionList;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.layers.PathLayer;

/**
 * Subclasses supply initViews, reset, resetMarkers and clearOverlays. The fields used here but not
 * declared here, such as map, mapController, location, preferences, appId, analytics and
 * fragmentManager, are inherited.
 */
public abstract class DirectionsBaseActivity extends UserRecordActivity implements LocationListener, TextToSpeech.OnInitListener, MapCallbacks, NavigationListener {
    /**
     * Request code passed to ActivityCompat.requestPermissions when isLocationAvailable finds
     * neither location permission granted.
     */
    public final int requestCodeBase = 5444;
    final String logTag = "DirectionsActivity";
    public final String editableTag = "Editable";
    protected Menu menu;
    protected ToolbarSearch toolbarSearch;
    protected MapPanel mapPanel;
    protected MyInstructionList instructionList;
    protected ImageView deleteIcon;
    protected LinearLayout routeInfoView;
    private LocationManager locationManager;
    private TextToSpeech textToSpeech;
    private SparseArray<HashMap<String, String>> cache = new SparseArray();
    private GetDirectionFragment directionInputFragment;
    private ProgressBar loader;
    /**
     * Both points start as fresh Direction objects and are replaced by restored or swapped ones.
     * isMapReady treats a latitude or longitude of exactly 0 as a field the user has not filled
     * in.
     */
    private Direction startDirection = null;
    private Direction endDirection = null;
    /**
     * Set to true by showRouteInfo and openDirectionFragment and back to false by deleteRoute.
     */
    protected boolean routeActive = false;
    private TextView routeSizeView;
    /**
     * Length of the drawn route in kilometres. drawRouteResult adds to it and deleteRoute sets it
     * back to 0.
     */
    private double totalDistance = 0;
    /**
     * Each successful GraphHopper response is appended here. deleteRoute empties the list, and
     * showRouteInfo does nothing while it is empty.
     */
    private ArrayList<GHResponse> routeResponses = new ArrayList<>();
    /**
     * Holds the single path layer on the map. onSaveInstanceState and isOnRoute read its points,
     * and deleteRoute empties it but keeps the object.
     */
    private PathLayer routeLayer = null;
    /**
     * Copy of the turn-by-turn preference, read again in onCreate and onResume. With it on, a
     * calculated route opens the navigator and location fixes are forwarded to it.
     */
    private boolean turnEnabled = false;
    /**
     * Written by the loadGraph background task and read by the waiting thread in generateRoute
     * through isHopperReady.
     */
    private boolean hopperLoading;
    /**
     * Created by each loadGraph run. clearHopper closes it and sets it to null once a calculation
     * has finished.
     */
    private GraphHopper graphHopper;
    /**
     * Accuracy limit in metres for onLocationChanged.
     */
    private final int minAccuracy = 40;
    /**
     * Becomes true only when TextToSpeech reports SUCCESS to onInit. Until then announce logs an
     * error and speaks nothing.
     */
    private boolean ttsReady = false;
    /**
     * Counts load attempts across the retries that loadGraph starts for itself, and is reset to 0
     * after a success or after the third failure.
     */
    int loadRetries = 0;
    /**
     * Destination of the last calculateRoute call, used by centerMapOnTarget. 0 means no target,
     * and no centring happens.
     */
    private double targetLatitude;
    private double targetLongitude;
    PremiumChecker premiumChecker;
    /**
     * Set while the search's places are kept on the map beside a route; deleteRoute clears them.
     */
    protected boolean routeSaved = false;
    /**
     * Places of the current search. deleteRoute(true) empties the list only while routeSaved is
     * set.
     */
    protected ArrayList<HashMap<String, String>> searchResults = new ArrayList<>();

    /**
     * Returns at once unless at least one route response is held. Otherwise it moves the toolbar
     * back, closes the search, shows the panel and marks the route active.
     */
    public void showRouteInfo() {
        if ((routeResponses == null) || (routeResponses.size() <= 0)) return;
        resetToolbarTranslation();
        resetRouteViews();
        routeActive = true;
        showRouteLoaded();
        logScreen("showRouteInfo");
    }

    /**
     * Final panel state: the delete icon takes the place of the progress bar.
     */
    protected void showRouteLoaded() {
        routeInfoView.setVisibility(View.VISIBLE);
        deleteIcon.setVisibility(View.VISIBLE);
        loader.setVisibility(View.GONE);
    }

    /**
     * Panel state while a route is being calculated: the progress bar shows and the delete icon is
     * hidden, so the route can't be removed mid-calculation.
     */
    protected void showRouteLoading() {
        deleteIcon.setVisibility(View.GONE);
        routeInfoView.setVisibility(View.VISIBLE);
        loader.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both points are created before super.onCreate, so they are non-null from the first line
        // on, super.onCreate included.
        startDirection = new Direction();
        endDirection = new Direction();
        super.onCreate(savedInstanceState);
        CircleClickListener circleClickListener = new CircleClickListener();
        controlViews.routeButton.setOnClickListener(circleClickListener);
        textToSpeech = new TextToSpeech(this, this);
        turnEnabled = Prefs.isTurnEnabled();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        deleteIcon = (ImageView) findViewById(R.id.map_routing_delete_icon);
        loader = (ProgressBar) findViewById(R.id.map_routing_loader);
        routeInfoView = (LinearLayout) findViewById(R.id.map_routing_info);
        // Tapping the route panel hides it and deletes the route along with any saved search
        // (deleteRoute(true)).
        routeInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideRouteInfo();
                DirectionsBaseActivity.this.deleteRoute(true);
            }
        });
        routeSizeView = (TextView) findViewById(R.id.map_routing_size);
        setSupportActionBar(controlViews.toolbar);
        initViews();
        setMenuIcon();
        // The fragment must exist before the restore below, because setFromName and setToName
        // write the restored names into it.
        directionInputFragment = new GetDirectionFragment();
        premiumChecker = new PremiumChecker();
        // Brings back the points, the drawn path and its distance, and the instruction list saved
        // by onSaveInstanceState.
        if (savedInstanceState != null) {
            if (savedInstanceState.getSerializable("startDirection") != null) {
                startDirection = (Direction) savedInstanceState.getSerializable("startDirection");
                setFromName(startDirection.getName());
            }
            if (savedInstanceState.getSerializable("endDirection") != null) {
                endDirection = (Direction) savedInstanceState.getSerializable("endDirection");
                setToName(endDirection.getName());
            }
            Log.d("savedInstanceState", "startDirection = " + startDirection);
            Log.d("savedInstanceState", "endDirection = " + endDirection);
            Serializable serializablePath = savedInstanceState.getSerializable("route_points");
            // The instanceof check guards the unchecked cast. drawRoute is called with setCenter
            // false, so the map keeps its restored position instead of jumping to a target.
            if ((serializablePath != null) && (serializablePath instanceof ArrayList)) {
                ArrayList<MyGeoPoint> points = (ArrayList<MyGeoPoint>) serializablePath;
                resetRouteViews();
                showRouteLoaded();
                totalDistance = savedInstanceState.getDouble("total_distance");
                showDistance(totalDistance);
                Log.d("Test", "drawRoute");
                drawRoute(points, false);
            }

            Serializable serializableInstructionList = savedInstanceState.getSerializable("instructionList");
            if ((serializableInstructionList != null) && (serializableInstructionList instanceof MyInstructionList)) {
                instructionList = (MyInstructionList) serializableInstructionList;
            }
        }
        // Map initialisation runs last, after any restored route layer has been added.
        mapController.initMap();
    }

    /**
     * Builds the search bar (toolbarSearch) and the catalogue panel (mapPanel).
     */
    protected abstract void initViews();

    /**
     * Clears the category/search state of the screen (DialogCallbacks).
     */
    public abstract void reset();

    /**
     * Removes the places shown on the map and any user points overlay is redrawn.
     */
    protected abstract void resetMarkers();

    protected abstract void clearOverlays();

    /**
     * Sends a screen_view analytics event with the given name under the key "screen".
     */
    protected void logScreen(String screenName) {
        Bundle bundle = new Bundle();
        bundle.putString("screen", screenName);
        analytics.logEvent("screen_view", bundle);
    }

    /**
     * Puts the screen in its route state: the toolbar back in place, the search closed and the
     * map controls shown.
     */
    protected void resetRouteViews() {
        resetToolbarTranslation();
        if (isSearchOpened()) {
            closeSearch();
        }
        mapController.resetControls();
    }

    /**
     * Hides the panel and slides the toolbar back. Unlike deleteRoute, it leaves the route on the
     * map.
     */
    protected void hideRouteInfo() {
        hideRouteInfoPanel();
        resetToolbarTranslation();
    }

    /**
     * bringToFront keeps the panel above views added to the same parent later, such as the map
     * layers.
     */
    protected void refreshRouteInfo() {
        routeInfoView.setVisibility(View.VISIBLE);
        routeInfoView.bringToFront();
    }

    /**
     * Counts the offline route against the trial.
     */
    protected void updateRouteSummary() {
        showTriesLeft();
    }

    /**
     * The map follows the current position while the navigator runs.
     */
    protected void centerMapOnLocation() {
        if (location != null) {
            mapController.centerOn(location.getLatitude(), location.getLongitude());
        }
    }

    /**
     * Last-known locations can be null, so null is ignored here instead of being passed to the
     * map.
     */
    protected void updateCurrentLocation(Location newLocation) {
        if (newLocation != null) {
            mapController.updateLocation(newLocation);
        }
    }

    /**
     * True when a location permission is granted; otherwise asks for it and returns false.
     */
    protected boolean isLocationAvailable() {
        // Either permission suffices. When neither is granted, the request is started and false
        // returned at once, so the caller stops and the user has to try again after granting.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, requestCodeBase);
        return false;
    }

    /**
     * Reports true only when the search bar exists and its isSearchEnabled() is false. Callers
     * then close it with closeSearch.
     */
    protected boolean isSearchOpened() {
        return (toolbarSearch != null) && !toolbarSearch.isSearchEnabled();
    }

    /**
     * Clears the keep-open flag that openPointSearch sets, then toggles the search off.
     */
    protected void closeSearch() {
        toolbarSearch.setKeepSearchOpen(false);
        toolbarSearch.toggleSearch(false);
    }

    protected void closeSearchIfOpened() {
        if (isSearchOpened()) {
            closeSearch();
        }
    }

    /**
     * Title of the screen; an empty one restores the app's name.
     */
    protected void setRouteTitle(String title) {
        // title must not be null, because isEmpty is called on it. "" restores the app name, and
        // deleteRoute relies on that.
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(title.isEmpty() ? getString(R.string.app_name) : title);
        }
    }

    /**
     * Opens the PRO screen (ProFragment) on the given page over the map.
     */
    public void showPremiumPrompt(int position) {
        analytics.logEvent("showPremiumPrompt", new Bundle());
        // Returns when a fragment tagged pro_fragment is already present, so repeated calls don't
        // stack copies. commitAllowingStateLoss avoids an exception when the state has already
        // been saved.
        if (fragmentManager.findFragmentByTag("pro_fragment") != null) return;
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.map_frame_container, ProFragment.newInstance(position), "pro_fragment");
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    /**
     * Does nothing before the options menu exists or when it lacks the search item.
     */
    public void setSearchMenuVisible(boolean visible) {
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.action_bar_search);
            if (item != null) {
                item.setVisible(visible);
            }
        }
    }

    @Override
    public void deleteRoute(final boolean deleteSearchActive) {
        Log.d("GetDirectionsActivity", "deleteRoute");
        sendEvent("map", "vector", "delete route");
        routeActive = false;
        totalDistance = 0;
        // clearPath empties the layer in place. Later point counts read 0, so onSaveInstanceState
        // stores no path and onLocationChanged stops feeding the navigator.
        if (routeLayer != null) {
            routeLayer.clearPath();
        }
        routeResponses.clear();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideRouteInfoPanel();
                instructionList = null;
                // Undoes the keep-screen-on flag that drawRouteResult and onResume set.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (routeSaved && deleteSearchActive) {
                    setMenuIcon();
                    setRouteTitle("");
                    closeSearchIfOpened();
                    searchResults.clear();
                    resetMarkers();
                    clearOverlays();

                    routeSaved = false;
                    setSearchMenuVisible(true);
                }
                logScreen("deleteRoute");
                // Redraws the map so the emptied layer disappears at once.
                map.updateMap(true);
            }
        });
    }

    @Override
    public void swapDirections() {
        Direction tempDirection = startDirection;
        startDirection = endDirection;
        setFromName(startDirection.getName());
        preferences.saveSerializable("from_direction_saved" + appId, startDirection);
        endDirection = tempDirection;
        setToName(endDirection.getName());
        // The swapped points are saved under keys suffixed with appId. restoreStartPoint and
        // restoreEndPoint read them back, so they stay per map.
        preferences.saveSerializable("to_direction_saved" + appId, endDirection);
    }

    /**
     * The navigator is found by its tag, navigator_fragment, which openNavigator uses when adding
     * it.
     */
    private boolean isNavigatorShown() {
        return getSupportFragmentManager().findFragmentByTag("navigator_fragment") != null;
    }

    /**
     * length is the route length in kilometres and is passed to the navigator with the background
     * colour and map padding. closeDirectionFragment first pops the top back-stack entry, normally
     * the direction input.
     */
    public void openNavigator(double length) {
        LogUtils.debug("GetDirectionsActivity", "openNavigatorFragment");
        closeDirectionFragment();
        if (!isNavigatorShown()) {
            LogUtils.debug("GetDirectionsActivity", "add NavigatorFragment");
            NavigatorFragment navigator = NavigatorFragment.newInstance(length, backgroundColor, mapController.getMapPadding());
            if (isSearchOpened()) {
                closeSearch();
            }
            mapController.setRouteMode(true);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.map_frame_container, navigator, "navigator_fragment");
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
        } else {
            // A navigator is already attached, so no second one is added.
            Toast.makeText(this, "Error to open navigation", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void openDirectionFragment(boolean isRestore) {
        Log.d("GetDirectionsActivity", "openDirectionFragment 1");
        analytics.logEvent("openDirectionFragment", new Bundle());
        String message = getString(R.string.buy_premium_to_trace_route_offline);
        if ((!directionInputFragment.isAdded()) && checkOfflineLimit(message, 1)) {
            Log.d("GetDirectionsActivity", "openDirectionFragment 2");

            if (isSearchOpened()) {
                closeSearch();
            }
            reset();
            mapController.setRouteMode(true);
            // CircleClickListener passes true and the favourite results in onActivityResult pass
            // false.
            directionInputFragment.setRestoreHistory(isRestore);
            routeActive = true;
            directionInputFragment.setBackgroundColor(backgroundColor);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.map_frame_container, directionInputFragment);
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public boolean hasValidMapFiles() {
        return mapStartHelper.checkIsMapFilesValid();
    }


    /**
     * Going through Double.toString makes the rounding act on the printed decimal digits. For
     * example, 45.123456 at precision 4 rounds half up to 45.1235 before the float conversion.
     */
    private float roundTo(double value, int precision) {
        BigDecimal bigDecimal = new BigDecimal(Double.toString(value));
        return bigDecimal.setScale(precision, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    @Override
    public void restoreStartPoint() {
        Direction fromObject = preferences.loadSerializable("from_direction_saved" + appId, Direction.class);
        Log.d("GetDirectionsActivity", "fromObject: " + fromObject);
        if (fromObject == null) return;
        startDirection = fromObject;
        if (startDirection.isMyPosition()) {
            useMyLocation(true);
        } else {
            setFromName(startDirection.getName());
        }
    }

    private void setFromName(String fromName) {
        // A null or empty name is ignored. Otherwise the name is written into startDirection and
        // both the text field and the label of the input fragment.
        if ((fromName == null) || (fromName.equals(""))) return;
        startDirection.setName(fromName);
        directionInputFragment.setFromText(fromName);
        directionInputFragment.setFromLabel(fromName);
    }

    private void setToName(String toName) {
        // For an empty name, the label shows the end coordinates rounded to 4 places and
        // endDirection's name is left unchanged.
        if ((toName == null) || (toName.equals(""))) {
            String formatLatLng = String.format("%s, %s", roundTo(endDirection.getLatitude(), 4), roundTo(endDirection.getLongitude(), 4));
            directionInputFragment.setToText(formatLatLng);
            directionInputFragment.setToLabel(formatLatLng);
        } else {
            endDirection.setName(toName);
            directionInputFragment.setToText(toName);
            directionInputFragment.setToLabel(toName);
        }
    }

    @Override
    public void restoreEndPoint() {
        Direction toObject = preferences.loadSerializable("to_direction_saved" + appId, Direction.class);
        Log.d("GetDirectionsActivity", "toObject: " + toObject);
        if (toObject == null) return;
        endDirection = toObject;
        if (endDirection.isMyPosition()) {
            useMyLocation(false);
        } else {
            setToName(endDirection.getName());
        }
    }

    /**
     * Hides the route info panel
     */
    public void hideRouteInfoPanel() {
        if (routeInfoView != null) {
            routeInfoView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a distance due to path in a distance display
     */
    public void showDistance(double totalDistance) {
        // The distance comes in kilometres. The miles branch divides by 1.60934 km per mile, so
        // 16.0934 km shows as "10.00" with the mile string. The default locale chooses the decimal
        // separator.
        if (routeSizeView != null) {
            if (Prefs.isMiles()) {
                routeSizeView.setText(String.format(Locale.getDefault(), "%.2f %s", totalDistance / 1.60934, getString(R.string.mile)));
            } else {
                routeSizeView.setText(String.format(Locale.getDefault(), "%.2f %s", totalDistance, getString(R.string.km_abbr)));
            }
        }
    }

    @Override
    public void closeDirectionFragment() {
        LogUtils.debug("GetDirectionsActivity", "closeDirectionFragment");
        LogUtils.debug("MainView", "closeDirectionFragment");
        mapController.setToolbarVisible(false);
        fragmentManager.popBackStack();
    }

    @Override
    public void closeNavigatorFragment() {
        hideRouteInfoPanel();
        LogUtils.debug("MainView", "closeNavigatorFragment");
        mapController.setToolbarVisible(false);
        fragmentManager.popBackStack();
    }

    @Override
    public boolean isMapReady() {
        if (premiumChecker.shouldShowOfferDialog(this, preferences, langHelper)) {
            return true;
        }
        if ((startDirection.getLatitude() == 0) || (startDirection.getLongitude() == 0)) {
            mapController.showMessage("\"" + getString(R.string.routing_from) + "\" - " + getString(R.string.field_is_required));
            return true;
        } else if ((endDirection.getLatitude() == 0) || (endDirection.getLongitude() == 0)) {
            mapController.showMessage("\"" + getString(R.string.routing_to) + "\" - " + getString(R.string.field_is_required));
            return true;
        } else {
            // With turn-by-turn on, the top back-stack entry is popped before a new route is
            // generated.
            if (Prefs.isTurnEnabled()) {
                closeNavigatorFragment();
            }
            Intent intent = new Intent();
            intent.putExtra("startLat", startDirection.getLatitude());
            intent.putExtra("startLng", startDirection.getLongitude());
            intent.putExtra("endLat", endDirection.getLatitude());
            intent.putExtra("endLng", endDirection.getLongitude());
            intent.putExtra("startName", startDirection.getName());
            intent.putExtra("endName", endDirection.getName());

            String type;
            // The vehicle is "car" unless the foot preference is set. The same string is used as
            // the GraphHopper vehicle.
            if (!Prefs.isRouteTypeFoot()) {
                Log.d("DirectionsActivity", "car");
                type = "car";
                sendEvent("routing", "generate", "car");
            } else {
                Log.d("DirectionsActivity", "foot");
                type = "foot";
                sendEvent("routing", "generate", "foot");
            }
            intent.putExtra("routingType", type);
            generateRoute(type,
                    startDirection.getLatitude(),
                    startDirection.getLongitude(),
                    endDirection.getLatitude(),
                    endDirection.getLongitude(),
                    true);

            return false;
        }
    }


    /**
     * loadGraph runs asynchronously, so a plain worker thread polls isHopperReady once a second.
     * After 7 failed checks it gives up waiting and calls onRouteReady anyway. A null graph then
     * makes the query throw, and the route-not-found toast follows.
     */
    public void generateRoute(final String type, final double startLat, final double startLng, final double destLat, final double destLng, final boolean setCenter) {
        analytics.logEvent("route_generate", new Bundle());
        LogUtils.debug("GetDirectionsActivity", "generateRoute for " + type);
        loadGraph(type);
        new Thread() {
            int waitedSeconds = 0;

            @Override
            public void run() {
                // wait up to 7 seconds for the graph to load
                while (true) {
                    // Readiness is checked before each sleep, so a graph that is already loaded
                    // lets the thread go on without delay, and at most 7 sleeps happen.
                    if (isHopperReady() || waitedSeconds >= 7) {
                        break;
                    }
                    // An interrupt is swallowed without increasing the counter, so the wait simply
                    // continues.
                    try {
                        Log.d("GetDirectionsActivity", "x= " + waitedSeconds);
                        Thread.sleep(1000);
                        waitedSeconds++;
                    } catch (InterruptedException e) {
                    }
                }
                // Runs on this worker thread, not on the UI thread.
                onRouteReady(startLat, startLng, destLat, destLng, type, setCenter);
            }
        }.start();
    }

    public void onRouteReady(final double startLat, final double startLng, final double destLat, final double destLng, final String type, final boolean setCenter) {
        // The previous route is removed first (keeping any search), and the loading state is
        // posted to the UI thread before the calculation starts.
        analytics.logEvent("route_ready", new Bundle());
        deleteRoute(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showRouteLoading();
                resetRouteViews();
            }
        });
        calculateRoute(startLat, startLng, destLat, destLng, type, setCenter);
    }

    public void calculateRoute(double startLat, double startLng, double destLat, double destLng, String type, boolean setCenter) {
        // A point outside the map is replaced by the map centre stored in preferences, and
        // fromOutOfMap makes onPostExecute show a toast. With no centre stored the replacement is
        // 0, and computePath then returns no route.
        boolean fromOutOfMap = false;
        if (!MapHelper.isPointInMap(startLat, startLng)) {
            // Start point out of the map: fall back to the map center.
            startLat = getMapCenterLatitude();
            startLng = getMapCenterLongitude();
            fromOutOfMap = true;
        }
        if (!MapHelper.isPointInMap(destLat, destLng)) {
            // Destination point out of the map: fall back to the map center.
            destLat = getMapCenterLatitude();
            destLng = getMapCenterLongitude();
            fromOutOfMap = true;
        }
        // These hold the destination, after any substitution with the map centre. centerMapOnTarget
        // moves the map to this point, not to the start.
        targetLatitude = destLat;
        targetLongitude = destLng;
        computePath(startLat, startLng, destLat, destLng, fromOutOfMap, type, setCenter);
    }

    /**
     * The query runs on the thread pool executor. errorCode records which exception ended it, and
     * onPostExecute picks the message from it.
     */
    private void computePath(final double startLat, final double startLng, final double destLat, final double destLng, final boolean fromOutOfMap, final String type, final boolean setCenter) {
        Log.d("GetDirectionsActivity", "calculating path ..." + startLat + ", " + startLng + "," + destLat + "," + destLng + ", type = " + type);
        sendEvent("map", "vector", "start calc route");
        analytics.logEvent("route_start_calculate", new Bundle());
        new AsyncTask<Void, Void, GHResponse>() {
            int errorCode = 0;

            @Override
            protected GHResponse doInBackground(Void... voids) {
                // A start latitude or longitude of 0 returns null with errorCode 0, which leads to
                // the generic route-not-found toast.
                if ((startLat == 0) || (startLng == 0)) return null;
                GHResponse resp;
                try {
                    // Uses the bidirectional A* algorithm ("astarbi"). The instructions hint makes
                    // the best path carry the instruction list the navigator needs.
                    GHRequest req = new GHRequest(startLat, startLng, destLat, destLng)
                            .setVehicle(type)
                            .setAlgorithm("astarbi");
                    req.getHints().put("instructions", "true");
                    resp = graphHopper.route(req);
                } catch (IllegalStateException e) {
                    errorCode = 1;
                    return null;
                } catch (NullPointerException e) {
                    errorCode = 2;
                    return null;
                } catch (RuntimeException e) {
                    errorCode = 2;
                    return null;
                }
                return resp;
            }

            @Override
            protected void onPostExecute(GHResponse resp) {
                Log.d("GetDirectionsActivity", "onPostExecute");
                if (fromOutOfMap) {
                    Toast.makeText(DirectionsBaseActivity.this, getString(R.string.location_outside_the_map), Toast.LENGTH_LONG).show();
                }
                clearHopper();
                // Every failure path shows a toast and deletes the route, leaving the screen
                // without a half-drawn path.
                if (resp != null && !resp.hasErrors()) {
                    onRouteCalculated(resp, setCenter);
                    resetRouteViews();
                } else {
                    sendEvent("map", "vector", "end calc route with error");
                    if (errorCode == 1) {
                        Toast.makeText(DirectionsBaseActivity.this, getString(R.string.update_your_map), Toast.LENGTH_SHORT).show();
                        deleteRoute(false);
                    } else if (errorCode == 2) {
                        Toast.makeText(DirectionsBaseActivity.this, getString(R.string.routing_route_not_found), Toast.LENGTH_SHORT).show();
                        deleteRoute(false);
                    } else {
                        Toast.makeText(DirectionsBaseActivity.this, getString(R.string.routing_route_not_found), Toast.LENGTH_SHORT).show();
                        deleteRoute(false);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * The response is appended at the end of routeResponses. The panel is shown before drawing,
     * and updateRouteSummary runs after the path is on the map.
     */
    private void onRouteCalculated(GHResponse resp, boolean setCenter) {
        LogUtils.debug("GetDirectionsActivity", "calc success");
        sendEvent("activation", "get directions", "load");

        analytics.logEvent("route_end_calculate", new Bundle());
        sendEvent("map", "vector", "end calc route success");
        routeResponses.add(routeResponses.size(), resp);
        showRouteLoaded();
        logScreen("showRoute");
        refreshRouteInfo();
        drawRouteResult(resp, setCenter);
        updateRouteSummary();
    }

    private void drawRouteResult(GHResponse resp, boolean setCenter) {
        if (!resp.hasErrors()) {
            // Only the best path of the response is drawn and measured.
            PathWrapper path = resp.getBest();
            drawRoute(toGeoPoints(path.getPoints()), setCenter);
            // GraphHopper reports distance in metres, and the two divisions turn that into
            // kilometres, for example 12345.6 m / 100 = 123.456, then / 10.0 = 12.3456 km. Both
            // divisions are on doubles, so nothing is truncated. The sum keeps growing with each
            // route until deleteRoute resets it to 0.
            totalDistance += (path.getDistance() / 100) / 10.0;
            // The navigator opens only when turn-by-turn is on and a current location lies inside
            // the map. In every other case just the distance is shown.
            if (turnEnabled && (location != null) && MapHelper.isPointInMap(location.getLatitude(), location.getLongitude())) {
                // The instruction list exists only while a navigator route is active.
                // getInstructions returns it, and deleteRoute sets it back to null.
                instructionList = new MyInstructionList(path.getInstructions(), null);
                openNavigator(totalDistance);
            } else {
                showDistance(totalDistance);
            }
            // Keeps the screen on while a route is shown.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            Log.d("DirectionsActivity", "calc error:" + resp.getErrors());
        }
    }

    @Override
    public InstructionList getInstructions() {
        // Returns null when no navigator route has been calculated or the route was deleted.
        return instructionList;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    /**
     * A null list (toGeoPoints returns null for no points) leaves the current layer untouched.
     */
    private void drawRoute(ArrayList<MyGeoPoint> points, boolean setCenter) {
        Log.d("DirectionsActivity", "draw calc");
        if (points == null) return;

        // A new layer is built for every route and replaces the previous one. It is drawn in the
        // colour #ff7f50 with a width of 6.
        map.layers().remove(routeLayer);
        routeLayer = new PathLayer(map, Color.parseColor("#ff7f50"), 6);
        for (int i = 0; i < points.size(); i++) {
            GeoPoint p = new GeoPoint(points.get(i).getLatitude(), points.get(i).getLongitude());
            routeLayer.addPoint(p);
        }
        // The map is centred on the destination, not the start, before the new layer is added and
        // the map redrawn.
        if (setCenter) {
            centerMapOnTarget();
        }

        map.layers().add(routeLayer);
        map.updateMap(true);
    }

    /**
     * Only the position in the current MapPosition is changed, so zoom and the other fields stay
     * as they are.
     */
    private void centerMapOnTarget() {
        if ((map != null) && (targetLatitude != 0) && (targetLongitude != 0)) {
            MapPosition position = map.getMapPosition();
            position.setPosition(targetLatitude, targetLongitude);
            map.setMapPosition(position);
        }

    }

    /**
     * Closes the graph and drops the reference, then asks the VM for a collection so the graph's
     * memory can be reclaimed. The next loadGraph builds a new instance.
     */
    private void clearHopper() {
        Log.d("DirectionsActivity", "Clear hopper");
        if (graphHopper != null) {
            graphHopper.close();
        }
        graphHopper = null;
        System.gc();
    }

    private boolean isHopperReady() {
        // Ready means a graph object exists and no load is in progress. Before the first load, or
        // right after clearHopper, graphHopper is null and this is false.
        if ((graphHopper != null) && !hopperLoading) {
            return true;
        } else {
            Log.d("DirectionsActivity", "Prepare finished but hopper not ready. This happens when there was an error while loading the files");
            return false;
        }
    }

    /**
     * The graph folder is the offline map file inside helper.getMobotexFolder() with "-gh" added
     * when missing, so "/maps/city" becomes "/maps/city-gh" and "/maps/city-gh" stays as is.
     * Errors raised in saveDoInBackground show up in onPostExecute through hasError.
     */
    private void loadGraph(final String vehicle) {
        new GHAsyncTask<Void, Void, Path>() {
            @Override
            protected Path saveDoInBackground(Void... v) throws Exception {
                // Each attempt adds one. The first load sets 1; after two failures the retry sets
                // 3, and a third failure finds 3 not below 3, so it resets the count and stops.
                // That makes at most three attempts per chain.
                loadRetries++;
                hopperLoading = true;
                graphHopper = new GraphHopper().forMobile();
                // For maps where V4Helper.isMapMustV4(appId) holds, contraction hierarchies are
                // switched off before the graph loads.
                if (V4Helper.isMapMustV4(appId)) {
                    graphHopper.setCHEnabled(false);
                }
                File toLoad = new File(helper.getMobotexFolder());
                String fileName = getOfflineMapName();

                File file = new File(toLoad, fileName);
                String name = file.getAbsolutePath();
                if (!name.endsWith("-gh")) {
                    name = name + "-gh";
                }
                Log.d("GetDirectionsActivity", "Path: " + name);
                graphHopper.load(name);
                return null;
            }

            @Override
            protected void onPostExecute(Path foundPath) {
                if (hasError()) {
                    Log.d("DirectionsActivity", "An error happend while creating graph: " + getErrorMessage());
                    if (loadRetries < 3) {
                        // The retry is still loading, so hopperLoading stays set.
                        loadGraph(vehicle);
                        return;
                    } else {
                        loadRetries = 0;
                    }
                } else {
                    Log.d("DirectionsActivity", "Finished loading graph.");
                    loadRetries = 0;
                }
                // Cleared only when the chain ends, after success or after the last failed retry,
                // so isHopperReady stays false during retries.
                hopperLoading = false;
            }
        }.execute();
    }


    @Override
    public void openPointSearch(boolean isOpenSearch) {
        if (!Prefs.isPremium()) {
            showPremiumPrompt(544);
            return;
        } else {
            directionInputFragment.hidePicker();
            closeDirectionFragment();
            mapController.hideMenu();
            mapController.showMenu();
            mapController.setRouteMode(true);
            hideRouteInfoPanel();
            resetRouteViews();
            mapPanel.setPanelVisible(true);
            toolbarSearch.setKeepSearchOpen(true);
            toolbarSearch.toggleSearch(true);
            mapController.setCatalogVisible(isOpenSearch);
            showCatalog(true);
            if (isOpenSearch) {
                mapPanel.setPanelExpanded(true);
            } else {
                mapPanel.setPanelExpanded(false);
            }
        }
    }

    /**
     * Puts the map in route mode and expands or collapses the catalogue.
     */
    public void showCatalog(boolean expanded) {
        analytics.logEvent("showCatalog", new Bundle());
        mapController.setRouteMode(true);
        mapController.setCatalogExpanded(expanded);
    }

    /**
     * Returns silently when permission is missing, after the request is started. A location
     * outside the map gives the map centre instead, yet the point stays marked as "my position".
     * The name is the coordinates rounded to 4 places, and the point is saved under the per-app
     * key.
     */
    private void setMyLocationAsStart() {
        Log.d("GetDirectionsActivity", "setMyLocationToFrom");
        if (!isLocationAvailable()) return;
        if (location != null) {
            startDirection.setMyPosition(true);
            if (!MapHelper.isPointInMap(location.getLatitude(), location.getLongitude())) {
                startDirection.setLatitude(getMapCenterLatitude());
                startDirection.setLongitude(getMapCenterLongitude());
                Toast.makeText(this, getString(R.string.location_outside_the_map), Toast.LENGTH_LONG).show();
            } else {
                startDirection.setLatitude(location.getLatitude());
                startDirection.setLongitude(location.getLongitude());
            }
            String name = String.format("%s, %s", roundTo(startDirection.getLatitude(), 4), roundTo(startDirection.getLongitude(), 4));
            Log.d("GetDirectionsActivity", "name = " + name);
            startDirection.setName(name);
            preferences.saveSerializable("from_direction_saved" + appId, startDirection);
            directionInputFragment.setFromText(name);
            directionInputFragment.setFromLabel(name);
        } else {
            sendEvent("routing", "start point", "my location not found");
            Toast.makeText(this, getString(R.string.map_my_position_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same steps as setMyLocationAsStart for the destination, under the to_direction_saved key.
     */
    private void setMyLocationAsEnd() {
        if (!isLocationAvailable()) return;
        if (location != null) {
            endDirection.setMyPosition(true);
            if (!MapHelper.isPointInMap(location.getLatitude(), location.getLongitude())) {
                endDirection.setLatitude(getMapCenterLatitude());
                endDirection.setLongitude(getMapCenterLongitude());
                Toast.makeText(this, getString(R.string.location_outside_the_map), Toast.LENGTH_LONG).show();
            } else {
                endDirection.setLatitude(location.getLatitude());
                endDirection.setLongitude(location.getLongitude());
            }
            String name = String.format("%s, %s", roundTo(endDirection.getLatitude(), 4), roundTo(endDirection.getLongitude(), 4));
            endDirection.setName(name);
            preferences.saveSerializable("to_direction_saved" + appId, endDirection);
            directionInputFragment.setToText(name);
            directionInputFragment.setToLabel(name);
        } else {
            sendEvent("routing", "end point", "my location not found");
            Toast.makeText(this, getString(R.string.map_my_position_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void useMyLocation(boolean isFrom) {
        if (isFrom) {
            setMyLocationAsStart();
        } else {
            setMyLocationAsEnd();
        }
    }

    @Override
    public void pickFavorite(boolean forStart) {
        if (forStart) {
            sendEvent("routing", "start point", "favorite");
            Intent i = new Intent(this, FavoriteListActivity.class);
            startActivityForResult(i, 464);
        } else {
            sendEvent("routing", "end point", "favorite");
            Intent i = new Intent(this, FavoriteListActivity.class);
            startActivityForResult(i, 741);
        }
    }

    /**
     * An empty preference gives 0, which the route code treats as no point. A non-numeric value
     * makes Double.valueOf throw NumberFormatException.
     */
    public double getMapCenterLatitude() {
        String centerLatitudeString = preferences.loadStringPreferences("latitude_center");
        Log.d("DirectionsActivity", "centerLatitudeString= " + centerLatitudeString);
        return centerLatitudeString.equals("") ? 0 : Double.valueOf(centerLatitudeString);
    }

    public double getMapCenterLongitude() {
        String centerLongitudeString = preferences.loadStringPreferences("longitude_center");
        Log.d("DirectionsActivity", "centerLongitudeString= " + centerLongitudeString);
        return centerLongitudeString.equals("") ? 0 : Double.valueOf(centerLongitudeString);
    }

    /**
     * Slides the toolbar back to its resting position over 200 ms, and only when it has been
     * moved.
     */
    public void resetToolbarTranslation() {
        if (controlViews.toolbar.getTranslationY() != 0) {
            controlViews.toolbar.animate().translationY(0).setDuration(200);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("GetDirectionsActivity", "onActivityResult");
        // 464 answers the start-point request and 741 the destination request from pickFavorite.
        // Either result reopens the direction input.
        if (requestCode == 464) {
            if (resultCode == RESULT_OK) {
                double latitude = data.getDoubleExtra("latitude", 0);
                double longitude = data.getDoubleExtra("longitude", 0);
                String placeName = data.getStringExtra("name");
                setStartFromLocation(latitude, longitude, placeName);
                openDirectionFragment(false);
            }
        }
        if (requestCode == 741) {
            if (resultCode == RESULT_OK) {
                double latitude = data.getDoubleExtra("latitude", 0);
                double longitude = data.getDoubleExtra("longitude", 0);
                String placeName = data.getStringExtra("name");
                setRouteEnd(latitude, longitude, placeName);
                openDirectionFragment(false);
            }
        }
    }

    /**
     * Clears the my-position flag, so restoreStartPoint will use these coordinates. A null or
     * empty name becomes the rounded coordinates, such as "45.1235, 7.6543", before it is shown
     * and saved.
     */
    public void setStartFromLocation(double latitude, double longitude, String fromName) {
        startDirection.setLatitude(latitude);
        startDirection.setLongitude(longitude);
        startDirection.setMyPosition(false);

        if (fromName == null || fromName.isEmpty()) {
            fromName = String.format("%s, %s", roundTo(startDirection.getLatitude(), 4), roundTo(startDirection.getLongitude(), 4));
        }
        startDirection.setName(fromName);
        setFromName(fromName);
        preferences.saveSerializable("from_direction_saved" + appId, startDirection);
    }

    @Override
    public void setRouteEnd(double latitude, double longitude, String placeName) {
        endDirection.setLatitude(latitude);
        endDirection.setLongitude(longitude);
        endDirection.setMyPosition(false);

        if (placeName == null || placeName.isEmpty()) {
            placeName = String.format("%s, %s", roundTo(endDirection.getLatitude(), 4), roundTo(endDirection.getLongitude(), 4));
        }
        endDirection.setName(placeName);
        setToName(placeName);
        preferences.saveSerializable("to_direction_saved" + appId, endDirection);
    }

    @Override
    public void setMenuIcon() {
        final android.support.v7.app.ActionBar ab = getSupportActionBar();
        if (ab != null && ab.getThemedContext() != null) {
            ab.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
        }
    }

    @Override
    public void onStop() {
        // From API 28 on the state is saved after onStop, too late for the pop in
        // onSaveInstanceState, so an open direction input is popped here.
        if (directionInputFragment.isAdded()) {
            closeDirectionFragment();
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // An open direction input is recorded and popped before the state is saved (in onStop
        // from API 28 on).
        if (directionInputFragment.isAdded()) {
            outState.putBoolean("is_direction_added", true);
            closeDirectionFragment();
        }
        outState.putSerializable("endDirection", endDirection);
        outState.putSerializable("startDirection", startDirection);

        if ((routeLayer != null) && (routeLayer.getPoints().size() > 0)) {
            ArrayList<MyGeoPoint> list = toGeoPoints(routeLayer.getPoints());
            outState.putSerializable("route_points", list);
            outState.putDouble("total_distance", totalDistance);
        }
        if (instructionList != null) {
            outState.putSerializable("instructionList", instructionList);
        }
        super.onSaveInstanceState(outState);
    }

    private ArrayList<MyGeoPoint> toGeoPoints(PointList points) {
        // Returns null, not an empty list, for a missing or empty point list. drawRoute treats
        // that null as nothing to draw.
        if ((points == null) || (points.getSize() == 0)) return null;
        ArrayList<MyGeoPoint> list = new ArrayList<>();
        for (int i = 0; i < points.getSize(); i++) {
            list.add(new MyGeoPoint(points.getLatitude(i), points.getLongitude(i)));
        }
        return list;
    }

    @Override
    public void onBackPressed() {
        if (directionInputFragment != null && directionInputFragment.isAdded()) {
            closeDirectionFragment();
        } else if (isNavigatorShown()) {
            deleteRoute(false);
            closeNavigatorFragment();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Set on the route button in onCreate. It reacts only to the view with id open_gl_circle: an
     * open input slides its drawer, otherwise the input opens with history restore.
     */
    private class CircleClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.open_gl_circle) {
                if (directionInputFragment.isAdded()) {
                    directionInputFragment.slideOutDrawer();
                } else {
                    openDirectionFragment(true);
                }
            }
        }
    }

    /**
     * Converts the layer's own points back into serializable MyGeoPoint objects for the instance
     * state, returning null when there are none.
     */
    private ArrayList<MyGeoPoint> toGeoPoints(List<GeoPoint> points) {
        if ((points == null) || (points.size() == 0)) return null;
        ArrayList<MyGeoPoint> list = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            list.add(new MyGeoPoint(points.get(i).getLatitude(), points.get(i).getLongitude()));
        }
        return list;
    }

    @Override
    public void onLocationChanged(final Location location) {
        LogUtils.debug("GetDirectionsActivity", "onLocationChanged: " + location.getAccuracy());
        // Fixes without an accuracy value, or with an accuracy of 40 m or worse, are dropped. Such
        // fixes never reach location or the navigator.
        if (!location.hasAccuracy() || location.getAccuracy() >= minAccuracy) return;
        // The map marker is updated before the field, and only fixes that passed the accuracy
        // filter reach either.
        updateCurrentLocation(location);
        this.location = location;
        {
            LogUtils.debug("GetDirectionsActivity", "onLocationChanged isNavigatorAdded: " + isNavigatorShown());
            LogUtils.debug("GetDirectionsActivity", "onLocationChanged pathLayer: " + routeLayer);
            // Fixes reach the navigator only when turn-by-turn is on, a route with points is drawn
            // and the navigator fragment is attached. The map then follows the new position.
            if (turnEnabled && (routeLayer != null) && (routeLayer.getPoints().size() > 0)) {
                if (isNavigatorShown()) {
                    LogUtils.debug("GetDirectionsActivity", "onLocationChanged showInstructions");
                    NavigatorFragment navigator = (NavigatorFragment) getSupportFragmentManager().findFragmentByTag("navigator_fragment");
                    navigator.updateLocation(location);
                    centerMapOnLocation();
                }
            }
        }
    }

    private void requestLocationUpdates() {
        // Without either location permission it returns without registering. isLocationAvailable
        // is where the permission request happens.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            LogUtils.debug("Test", "Return");
            return;
        }
        LogUtils.debug("Test", "lastLocation: " + location);
        // Seeds location from the last GPS fix, then from the last network fix, when no location
        // is held yet. Either can still be null.
        if (location == null) {
            // get last location from GPS
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            LogUtils.debug("Test", "Last location from GPS: " + location);
            updateCurrentLocation(location);
        }
        if (location == null) {
            // get last location from the network
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            LogUtils.debug("Test", "Last location from Network: " + location);
            updateCurrentLocation(location);
        }
        // get location updates
        locationManager.removeUpdates(this);
        List<String> availableProviders = locationManager.getProviders(true);
        for (String provider : availableProviders) {
            if (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {
                LogUtils.debug("Test", "requestLocationUpdates: " + provider);
                locationManager.requestLocationUpdates(provider, 1000L, 5.0F, this);
            }
        }
    }


    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Nothing to do here when the map is resumed.
     */
    @Override
    public void resumeMap() {

    }

    @Override
    public void announce(String text) {
        if (!ttsReady) {
            Log.e("GetDirectionsActivity", "TTS isn't init!");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
        } else {
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    @Override
    public boolean isOnRoute(Location pos) {
        if ((routeLayer != null) && (routeLayer.getPoints() != null)) {
            for (GeoPoint point : routeLayer.getPoints()) {
                Location vertex = new Location("");
                vertex.setLatitude(point.getLatitude());
                vertex.setLongitude(point.getLongitude());
                double distance = vertex.distanceTo(pos);
                if (distance < 100) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            ttsReady = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        locationManager.removeUpdates(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Turn-by-turn may have been switched in Settings meanwhile.
        turnEnabled = Prefs.isTurnEnabled();
        requestLocationUpdates();
        // The screen stays on while a navigator is attached. deleteRoute clears the flag again when
        // the route is removed.
        if (isNavigatorShown()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        textToSpeech.shutdown();
    }
}
