/*
 * Hosts a VTM vector map on an Android screen and ties it to offline-map storage, billing and
 * analytics helpers. onCreate builds these helpers, wraps the layout's buttons in ControlViews,
 * adds a MapView under the controls, sets up and starts the map controller, and then reads a start
 * point from the launching Intent. onMapReady picks the region .map file or the bundled world map
 * and hands it to loadMap. loadMap swaps the base and label layers and centres the view.
 * checkOfflineLimit and showTriesLeft share a tries counter in preferences, which is measured
 * against a limit of five. Subclasses supply the md5 check, the menu icon and long-press handling.
 */
package com.beldario.appid1028.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid1028.R;
import com.beldario.appid1028.billing.BillingHelper;
import com.beldario.appid1028.billing.PremiumChecker;
import com.beldario.appid1028.binder_module.BindHelper;
import com.beldario.appid1028.callbacks.Dismissable;
import com.beldario.appid1028.helper.FirebaseUtil;
import com.beldario.appid1028.helper.FlurryUtil;
import com.beldario.appid1028.helper.Helper;
import com.beldario.appid1028.helper.LangHelper;
import com.beldario.appid1028.helper.MyPreferencesManager;
import com.beldario.appid1028.helper.Prefs;
import com.beldario.appid1028.helper.Settings;
import com.beldario.appid1028.offline.OfflineMapStore;
import com.beldario.appid1028.mode.MapModeResolver;
import com.beldario.appid1028.controls.ControlViews;
import com.beldario.appid1028.objects.Marker;
import com.beldario.appid1028.tools.MapStartHelper;
import com.beldario.appid1028.tools.StylesHelper;
import com.beldario.appid1028.views.BigCircleView;
import com.beldario.appid1028.views.MapViewController;
import com.beldario.appid1028.views.SmallCircleView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.oscim.android.MapView;
import org.oscim.core.MapPosition;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.theme.internal.VtmThemes;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

public abstract class BaseMapActivity extends AppCompatActivity implements Dismissable {
    public static boolean debugEnabled = false;

    protected FirebaseUtil analytics;
    protected MyPreferencesManager preferences;

    protected LangHelper langHelper;

    /**
     * Pixel sizes for 4, 16, 50, 72, 84 and 100 dp, filled in onCreate through helper.dipToPixel
     * and truncated to int.
     */
    protected int dp4, dp16, dp50, dp72, dp84, dp100;
    protected Helper helper;
    protected MapViewController mapController;
    /**
     * The VTM map and its Android view (drawingView.map()).
     */
    protected org.oscim.map.Map map;
    protected MapView drawingView;
    protected int backgroundColor;
    /**
     * Holds the base tile layer and its label layer from the last loadMap call, so the next call
     * can remove exactly those two from the map before adding new ones.
     */
    private final java.util.List<org.oscim.layers.Layer> baseLayers = new java.util.ArrayList<>();
    protected BindHelper binderModule;
    protected MapStartHelper mapStartHelper;
    /**
     * Result of MapModeResolver.resolve(). It is passed to the map controller, and subclasses use
     * it for button styling.
     */
    protected int mapMode;
    /**
     * Static, so once the tries dialog has shown it stays true for the rest of the process, across
     * every instance of this activity.
     */
    private static boolean triesDialogShown;

    protected TextView statusText;
    protected FragmentManager fragmentManager;
    protected ControlViews controlViews;
    private PremiumChecker offlineTriesChecker;

    // Data from intent
    protected double latitude = 0;
    /**
     * A point of exactly 0,0 counts as no point: hasIntentCoordinates tests for either value being
     * non-zero, and clearIntentExtras sets both back to zero after loadMap has used them.
     */
    protected double longitude = 0;
    /**
     * Zero means no zoom was sent, and loadMap then uses 15.
     */
    protected int zoom = 0;
    /**
     * getStringExtra returns null when the extra is absent, so this can become null after
     * readIntentExtras even though it starts empty.
     */
    protected String label = "";
    protected String appId = "";
    protected String pendingUrl = "";
    protected Location location = null;


    protected OfflineMapStore offlineMapStore;
    protected BillingHelper downloadController;
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = new MyPreferencesManager(this);
        setContentView(R.layout.drawer_n_activity);

        analytics = new FirebaseUtil();
        fragmentManager = getSupportFragmentManager();
        offlineTriesChecker = new PremiumChecker();
        // Purchase helper constructed with false. Its delayed purchase restore starts right away,
        // and onActivityResult forwards request code 1001 to it.
        downloadController = new BillingHelper(this, false);
        downloadController.restorePurchasesDelayed();

        helper = new Helper(this);
        langHelper = new LangHelper(preferences);
        binderModule = new BindHelper(preferences);

        FrameLayout containerControlsView = findViewById(R.id.open_gl_map_container);
        BigCircleView btnZoomPlus = findViewById(R.id.open_gl_plus);
        BigCircleView btnZoomMinus = findViewById(R.id.open_gl_minus);
        BigCircleView btnMarker = findViewById(R.id.open_gl_circle);
        BigCircleView btnMyLocation = findViewById(R.id.open_gl_my_position);
        SmallCircleView btnCompass = findViewById(R.id.open_gl_compass);
        SmallCircleView btn3D = findViewById(R.id.open_gl_3d);
        CardView cvRelations = findViewById(R.id.open_gl_relations_card);
        Button btnRelationsBack = findViewById(R.id.open_gl_relations_btn_back);
        LinearLayout layoutBigCircles = findViewById(R.id.open_gl_big_circles);
        TextView tvLicense = findViewById(R.id.license_text);
        FrameLayout containerCompass = findViewById(R.id.open_gl_compass_container);
        FrameLayout container3D = findViewById(R.id.open_gl_3d_container);
        Toolbar toolbar = findViewById(R.id.open_gl_toolbar);
        CoordinatorLayout coordinatorLayoutView = findViewById(R.id.map_main);
        FrameLayout mapFrameContainer = findViewById(R.id.map_frame_container);
        ListView lv = findViewById(R.id.open_gl_results_container);
        TextView noResults = findViewById(R.id.open_gl_no_search_result);
        FrameLayout adsContainer = findViewById(R.id.open_gl_ads_container);

        controlViews = new ControlViews(btnZoomPlus, btnZoomMinus, btnMarker, btnMyLocation, btnCompass,
                btn3D, cvRelations, btnRelationsBack, layoutBigCircles, tvLicense, containerControlsView,
                containerCompass, container3D, toolbar, coordinatorLayoutView, mapFrameContainer, lv, noResults, adsContainer);

        // Both the mode and the background colour come from MapModeResolver, with a separate
        // resolver instance made for each.
        mapMode = new MapModeResolver(this).resolve();
        backgroundColor = new MapModeResolver(this).getBackgroundColor();
        drawingView = new MapView(this);
        // The map view goes in at index 0 of the frame container, so it is drawn beneath the
        // container's other children.
        mapFrameContainer.addView(drawingView, 0);
        map = drawingView.map();
        mapController = new MapViewController(this, controlViews, mapMode);
        // setup runs before start. The offline store is created after this because it takes
        // mapController.
        mapController.setup();
        controlViews.container.setBackgroundColor(Color.BLACK);
        mapController.start();
        offlineMapStore = new OfflineMapStore(this, mapController);
        // Must run before ensureUuid and before mapStartHelper is built. ensureUuid throws on an
        // empty appId, and the helper receives appId when it is constructed.
        loadAppId();
        ensureUuid();

        // The anonymous subclass sends zip status text to statusText through runOnUiThread, so the
        // view is only touched on the UI thread. This class never sets statusText; a subclass
        // does, hence the null check.
        mapStartHelper = new MapStartHelper(this, appId, preferences) {
            @Override
            public void updateZipStatus(final String status) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (statusText != null)
                        statusText.setText(status);
                    }
                });

            }
        };

        // Computed after helper exists. A subclass's onCreate, which continues after its super
        // call, can rely on these sizes.
        dp4 = (int) helper.dipToPixel(4);
        dp16 = (int) helper.dipToPixel(16);
        dp50 = (int) helper.dipToPixel(50);
        dp72 = (int) helper.dipToPixel(72);
        dp84 = (int) helper.dipToPixel(84);
        dp100 = (int) helper.dipToPixel(100);

        // Fills latitude, longitude, zoom and label. loadMap uses them once and then clears them.
        readIntentExtras();
    }

    /**
     * Also reached from the tries dialog's premium button, after the controls have been reset.
     */
    public void startDownloadFor(int mapId) {
        downloadController.purchase(false, mapId);
    }

    /**
     * Registers this install's appId with the offline store. appId is only filled after loadAppId
     * has run in onCreate.
     */
    public void registerApp() {
        offlineMapStore.register(appId);
    }

    /**
     * Acts only when no UUID is stored. A random UUID is made, the user is registered with the
     * offline store under appId, and only then is the UUID saved. If anything before the save
     * throws, nothing is stored and the next start tries again.
     */
    private void ensureUuid() {
        String uuidValue = Prefs.getUUID();
        if (uuidValue.isEmpty()) {
            uuidValue = UUID.randomUUID().toString();
            // Checked after the UUID is generated but before anything is stored, so an empty appId
            // leaves preferences unchanged.
            if (appId.isEmpty()) {
                throw new RuntimeException("Can't create UUID. AppId is empty.");
            }
            offlineMapStore.registerUser(appId);
            Prefs.setUUID(uuidValue);
        }
    }


    protected void loadAppId() {
        analytics.logEvent("appId", new Bundle());
        Settings utils = new Settings();
        appId = utils.getAppId(this);
    }


    /**
     * Builds a marker at the last known location, with a random id and the current local time
     * (day.month.year hours:minutes:seconds) as its name. Returns null while location is null.
     */
    protected Marker createMarkerAtLocation() {
        if (this.location != null) {
            Marker marker = new Marker();
            marker.setLatitude(this.location.getLatitude());
            marker.setLongitude(this.location.getLongitude());
            marker.generateRandomId();
            marker.setName(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(new Date()));
            return marker;
        }
        return null;
    }

    /**
     * Each extra is removed from the Intent right after it is read. Reading the same Intent again
     * then yields the defaults 0 and null rather than the same point a second time.
     */
    protected void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            latitude = intent.getDoubleExtra("latitude", 0);
            Log.d("ControlGlActivity", "sentLatitude = " + latitude);
            intent.removeExtra("latitude");

            longitude = intent.getDoubleExtra("longitude", 0);
            Log.d("ControlGlActivity", "sentLongitude = " + longitude);
            intent.removeExtra("longitude");

            zoom = intent.getIntExtra("zoom", 0);
            intent.removeExtra("zoom");

            label = intent.getStringExtra("label");
            intent.removeExtra("label");
        }
    }

    /**
     * Called by loadMap after it has centred on the intent point, so later loadMap calls fall back
     * to the stored region centre.
     */
    protected void clearIntentExtras() {
        latitude = 0;
        longitude = 0;
        zoom = 0;
        label = "";
    }

    /**
     * Example: latitude 0 with longitude 12.5 counts as a point; 0 with 0 does not.
     */
    protected boolean hasIntentCoordinates() {
        return (latitude != 0 || longitude != 0);
    }

    /**
     * Returns true when the prompt check does not apply. It also returns true when the counter is
     * under five and no warning file exists; the dialog then shows at most once per process. With
     * five or more tries, or a warning file present, it unlocks the map and returns false.
     * Example: a counter of 3 with no file shows a dialog whose free-try button reads "(2)".
     */
    protected boolean checkOfflineLimit(String message, int mapId) {
        if (offlineTriesChecker.shouldShowLanguagePrompt(langHelper)) {
            int tries = preferences.loadIntPreferences("offline_map_show_calculate_counter");
            boolean alertFilePresent = offlineTriesChecker.hasWarningFile(this);
            if ((tries < 5) && !alertFilePresent) {
                // The dialog is shown only once per process
                if (!triesDialogShown) {
                    triesDialogShown = true;
                    showTriesDialog(tries, true, message, mapId);
                }
                return true;
            } else {
                unlockMap(mapId);
            }
            return false;
        }
        return true;

    }

    /**
     * Unlocks the map in the controller and records the unlock in the offline store under appId.
     */
    public void unlockMap(int mapId) {
        mapController.unlock(mapId);
        offlineMapStore.unlock(mapId, appId);
    }

    /**
     * Increments the shared tries counter and saves it after the toast, so each call uses up one
     * try. The number shown is 5 minus the new count. A stored 0 becomes 1 and shows 4; a stored 3
     * becomes 4, switches to the alternate strings and shows 1.
     */
    public void showTriesLeft() {
        if (!offlineTriesChecker.shouldShowLanguagePrompt(langHelper)) {
            return;
        }
        int tries = preferences.loadIntPreferences("offline_map_show_calculate_counter");
        tries++;

        String firstPart = getString(R.string.you_have_x_tries_left_1);
        String secondPart = getString(R.string.you_have_x_tries_left_2);
        String toastText = firstPart + " " + (5 - tries) + " " + secondPart;

        if (tries == 4) {
            firstPart = getString(R.string.you_have_x_tries_left_1a);
            secondPart = getString(R.string.you_have_x_tries_left_2a);
            toastText = firstPart + " " + (5 - tries) + " " + secondPart;
        }
        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        preferences.saveIntPreferences("offline_map_show_calculate_counter", tries);
    }


    /**
     * showTipBuyPremium picks the negative button's text: either the free-try label with the 5 -
     * tries remainder, or a plain cancel label. Only the positive button acts; the negative one
     * just closes the dialog.
     */
    private void showTriesDialog(int tries, boolean showTipBuyPremium, final String message, final int mapId) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(getString(R.string.buy_premium),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mapController.resetControls();
                        startDownloadFor(mapId);
                    }
                });

        String template = showTipBuyPremium
                ? (getString(R.string.try_for_free) + " (" + (5 - tries) + ")")
                : getString(R.string.default_cancel);

        alertDialogBuilder.setNegativeButton(template,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        //do nothing!
                    }
                });
        alertDialogBuilder.show();
    }


    public void sendFirebaseEvent(String event) {
        analytics.logEvent(event, new Bundle());
    }

    /**
     * A null or empty value is sent as "load", so every event carries a non-empty parameter value.
     * The map is built before the Flurry call is posted to the UI thread and is not changed
     * afterwards.
     */
    public void sendEvent(final String eventName, final String paramKey, final String paramValue) {
        final String value = (paramValue == null || paramValue.isEmpty()) ? "load" : paramValue;
        final Map<String, String> params = new HashMap<>();
        params.put(paramKey, value);
        // Flurry analytics events
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlurryUtil.logEvent(eventName, params);
            }
        });
    }

    /**
     * Example: a stored name "region.zip" gives the folder followed by "region-gh/region.map". No
     * separator is added between the folder string and the name.
     */
    public String getOfflineMapPath() {
        String offlineMapNameStr = getOfflineMapName();
        return helper.getMobotexFolder() + offlineMapNameStr + "-gh/" + offlineMapNameStr + ".map";
    }
    protected String getOfflineMapName() {
        String offlineMapCode = preferences.loadStringPreferences("offline_map_name");
        // Every ".zip" in the stored name is removed, so one base name serves both the zip file
        // and the unpacked folder.
        offlineMapCode = offlineMapCode.replace(".zip", "");
        return offlineMapCode;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1001 is handled, by passing the result to the purchase helper; other
        // codes are ignored.
        switch (requestCode) {
            case 1001:
                downloadController.onPurchaseResult(resultCode, data);
                break;
        }
    }

    /**
     * Checks only that the .map file is on disk; getMapStatus adds the md5 check.
     */
    protected boolean offlineMapExists() {
        String mapPath = getOfflineMapPath();
        File file = new File(mapPath);
        return file.exists();
    }

    public org.oscim.map.Map getMap() {
        return map;
    }

    /**
     * Package-private abstract member; DownloadMapActivity returns null for it.
     */
    abstract SparseArray<HashMap<String, String>> getEntries();

    /**
     * True when the installed map's files pass their md5 check.
     */
    public abstract boolean hasValidMapFiles();

    /**
     * Puts the drawer's menu icon on the action bar.
     */
    public abstract void setMenuIcon();

    /**
     * A long press on the map (or on my position) at this place.
     */
    public abstract void onMapLongPress(double latitude, double longitude);

    /**
     * True when the region's offline map is installed and its files pass the md5 check.
     */
    public boolean getMapStatus() {
        return offlineMapExists() && hasValidMapFiles();
    }

    /**
     * Stores readiness in the controller. onMapReady reads it back to choose the region map over
     * the world map.
     */
    public void updateMapStatus(boolean mapReady) {
        mapController.setMapReady(mapReady);
    }

    /**
     * Shows the region map when it is ready, else the bundled world map (copied out of the assets
     * the first time).
     */
    public void onMapReady() {
        if (mapController.isMapReady()) {
            loadMap(getOfflineMapPath());
            return;
        }
        if (!mapStartHelper.checkIsWorldMapExists()) {
            mapStartHelper.copyWorldMap();
        }
        loadMap(getFilesDir() + File.separator + "world.map");
    }

    /**
     * Opens a mapsforge .map file as the base map with the style StylesHelper picks, then centres
     * the map on the intent's point (used once) or on the region centre.
     */
    public void loadMap(String path) {
        Log.d("BaseMapActivity", "loadMap: " + path);
        if (map.layers().isEmpty()) {
            // The map was destroyed (layers cleared): a new map view takes its place.
            controlViews.mapFrameContainer.removeView(drawingView);
            drawingView = new MapView(this);
            controlViews.mapFrameContainer.addView(drawingView, 0);
            map = drawingView.map();
        }
        // Only the two layers from the previous call are removed, and other layers stay.
        // baseLayers is then emptied, so index 0 becomes the new tile layer and index 1 its label
        // layer.
        map.layers().removeAll(baseLayers);
        baseLayers.clear();
        MapFileTileSource tileSource = new MapFileTileSource();
        // A file that fails to open is only logged; the base map is still set from this tile
        // source.
        if (!tileSource.setMapFile(path)) {
            Log.e("BaseMapActivity", "Map file can't be opened: " + path);
        }
        VectorTileLayer baseLayer = map.setBaseMap(tileSource);
        baseLayers.add(baseLayer);
        baseLayers.add(new LabelLayer(map, baseLayer));
        // The label layer is inserted at index 2 of the map's layer list rather than appended.
        map.layers().add(2, baseLayers.get(1));
        try {
            // A style id starting with "low" selects the gray theme, and any other id selects the
            // default. A RuntimeException from setTheme is logged, and positioning goes on.
            map.setTheme(StylesHelper.getStyleId().startsWith("low") ? VtmThemes.OSMAGRAY : VtmThemes.DEFAULT);
        } catch (RuntimeException e) {
            Log.e("BaseMapActivity", "Theme error: " + e.getMessage());
        }
        MapPosition position = map.getMapPosition();
        // The intent point is used once. Example: latitude 48.1, longitude 11.5 and zoom 0 gives
        // zoom level 15, then the fields are cleared. Otherwise the stored centre is used at zoom
        // 12, with an empty preference read as 0.
        if (hasIntentCoordinates()) {
            position.setPosition(latitude, longitude);
            position.setZoomLevel(zoom > 0 ? zoom : 15);
            clearIntentExtras();
        } else {
            String lat = preferences.loadStringPreferences("latitude_center");
            String lon = preferences.loadStringPreferences("longitude_center");
            position.setPosition(lat.isEmpty() ? 0 : Double.parseDouble(lat), lon.isEmpty() ? 0 : Double.parseDouble(lon));
            position.setZoomLevel(12);
        }
        map.setMapPosition(position);
        // The controller is told the map is loaded before updateMap(true) redraws it.
        mapController.onMapLoaded();
        map.updateMap(true);
    }

    @Override
    public void onDestroy() {
        // After the framework's own onDestroy, releases the billing binding, closes the offline
        // store and destroys the map view.
        super.onDestroy();
        this.downloadController.unbind();
        this.offlineMapStore.close();
        drawingView.onDestroy();
    }

    protected boolean hasStoragePermission() {
        // Below Android 6.0 the permission is granted at install time, so only newer versions
        // check it at run time.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

}
