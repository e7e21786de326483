/*
 * Drives the map screen's interactive layer: a drawer and options menu that open other screens,
 * and a toolbar search that queries the region's offline POI database and, for non-premium users,
 * an online geocoder. Rows found by the search live in the inherited searchResults list.
 * choosePlace turns a chosen row into a route point or a marker sheet, depending on pickingPoint.
 * openPointSearch and the drawer and menu set pickingPoint and pickingFrom, showCatalog and
 * choosePlace read them, and reset clears pickingPoint. The remaining overrides answer callbacks
 * from the hosted fragments, mostly by delegating to mapController or redrawing markers.
 */
package com.beldario.appid1028.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.beldario.appid1028.R;
import com.beldario.appid1028.binder_module.NewBindActivity;
import com.beldario.appid1028.binder_module.RegionBindActivity;
import com.beldario.appid1028.callbacks.DialogCallbacks;
import com.beldario.appid1028.callbacks.NavigationCallbacks;
import com.beldario.appid1028.callbacks.UiCallbacks;
import com.beldario.appid1028.database.AddressVirtualTable;
import com.beldario.appid1028.database.EasySearchHistoryTable;
import com.beldario.appid1028.database.MarkersTable;
import com.beldario.appid1028.database.MarkersVirtualTable;
import com.beldario.appid1028.database.UserTable;
import com.beldario.appid1028.fragment.CatalogFragment;
import com.beldario.appid1028.fragment.InfoWindowFragment;
import com.beldario.appid1028.helper.LogUtils;
import com.beldario.appid1028.helper.Prefs;
import com.beldario.appid1028.map_module.FavoriteListActivity;
import com.beldario.appid1028.map_module.search.AddressItem;
import com.beldario.appid1028.network.address_search.AddressSearch;
import com.beldario.appid1028.objects.Marker;
import com.beldario.appid1028.preferences.SettingsActivity;
import com.beldario.appid1028.tools.MapPanel;
import com.beldario.appid1028.tools.ToolbarSearch;
import com.beldario.appid1028.views.MapViewController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The map screen: the concrete end of the map chain. It holds the drawer, the options menu with
 * the search, the catalogue panel, and the callbacks of the fragments it hosts.
 */
public class SearchGlActivity extends InfoWindowActivity implements DialogCallbacks, UiCallbacks, NavigationCallbacks {

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView navigationView;
    private EditText searchInput;
    /**
     * Set while the catalogue or the search picks a route point (from the directions picker).
     */
    private boolean pickingPoint = false;
    /**
     * True when the point being picked is the route start, false for the end. reset does not clear
     * it, and only the next openPointSearch changes it.
     */
    private boolean pickingFrom = false;
    /**
     * Every column of a place row as selectPlaces returns it, unlike the search index, which
     * supplies only name, coordinates and server_id.
     */
    private static final String[] PLACE_COLUMNS = new String[]{"latitude", "longitude", "name", "server_id", "map_id",
            "address", "description", "icon_url", "gallery", "gallery_author", "author"};

    @Override
    protected void initViews() {
        drawerLayout = findViewById(R.id.drawer_layout);
        // Both description strings are app_name. With the indicator disabled, the home button is
        // handled in onOptionsItemSelected rather than by the toggle.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name);
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerLayout.addDrawerListener(drawerToggle);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(getString(R.string.app_name));
        }
        searchInput = findViewById(R.id.open_gl_search_input);
        toolbarSearch = new ToolbarSearch(this, controlViews.toolbar, (LinearLayout) findViewById(R.id.open_gl_search_bar), searchInput,
                (ImageView) findViewById(R.id.open_gl_search_clear), (ProgressBar) findViewById(R.id.open_gl_search_progress),
                drawerLayout, drawerToggle, controlViews.resultsList, controlViews.noResults, mapController);
        // The panel starts hidden; openDrawerItem and showCatalog make it visible.
        mapPanel = new MapPanel(findViewById(R.id.open_gl_catalog_panel), dp100 * 3);
        mapPanel.setPanelVisible(false);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every text change reruns the search, but only while the search bar is open, so
                // text changes while it is closed do nothing.
                if (isSearchOpened()) {
                    search(s.toString());
                }
            }
        });
        controlViews.resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes straight into searchResults because showResults builds the
                // adapter's names in the same order.
                choosePlace(searchResults.get(position));
            }
        });

        navigationView = findViewById(R.id.open_gl_navigation);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // The drawer closes whatever item was tapped; returning false for an unknown id
                // leaves that item unselected.
                drawerLayout.closeDrawer(GravityCompat.START);
                return openDrawerItem(item.getItemId());
            }
        });
        // Hides the PRO entry for premium users; pause and showBanner call this again when premium
        // status may have changed.
        updateDrawerMenu();
        downloadController.setListener(this);
        updateAdsContainer();
        refreshMarkers();
    }

    private void updateDrawerMenu() {
        navigationView.getMenu().findItem(R.id.drawer_pro).setVisible(!Prefs.isPremium());
    }

    /**
     * The drawer's entries open the screens nothing else opens.
     */
    private boolean openDrawerItem(int id) {
        if (id == R.id.drawer_regions) {
            startActivity(new Intent(this, RegionBindActivity.class));
        } else if (id == R.id.drawer_region_list) {
            startActivity(new Intent(this, NewBindActivity.class));
        } else if (id == R.id.drawer_favorites) {
            // The chosen point becomes the route's end, as the directions picker's favourites do.
            startActivityForResult(new Intent(this, FavoriteListActivity.class), 741);
        } else if (id == R.id.drawer_catalog) {
            // Opened from the drawer, the catalogue is for browsing, not picking, so it is not put
            // in server mode.
            pickingPoint = false;
            mapPanel.setPanelVisible(true);
            mapPanel.setPanelExpanded(true);
            showCatalog(true);
        } else if (id == R.id.drawer_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.drawer_pro) {
            showPremiumPrompt(0);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_search, menu);
        // The menu exists only from this callback on, so the search helper gets it here rather
        // than in initViews.
        this.menu = menu;
        toolbarSearch.setMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        if (item.getItemId() == R.id.action_bar_search) {
            // A search opened from the menu centres the map on a result instead of setting a route
            // point.
            pickingPoint = false;
            toolbarSearch.toggleSearch(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes the innermost layer first: the drawer, then the search, then whatever the
        // superclass handles.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (isSearchOpened()) {
            closeSearch();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void openPointSearch(boolean pickFrom) {
        // pickingPoint is true for the whole call to super.openPointSearch. Afterwards it equals
        // Prefs.isPremium(), so only premium users stay in picking mode for choosePlace.
        // pickingFrom stays set.
        pickingPoint = true;
        pickingFrom = pickFrom;
        super.openPointSearch(pickFrom);
        pickingPoint = Prefs.isPremium();
    }

    /**
     * Shows the catalogue (CatalogFragment) in the panel; picking a route point puts it in server
     * mode so a history entry becomes that point.
     */
    @Override
    public void showCatalog(boolean expanded) {
        super.showCatalog(expanded);
        // A new fragment each time, replacing any catalogue already in the panel, so server mode
        // and pickingFrom always reflect the current state.
        CatalogFragment catalog = CatalogFragment.newInstance();
        catalog.setServerMode(pickingPoint);
        catalog.setPickingFrom(pickingFrom);
        mapPanel.setPanelVisible(true);
        // commitAllowingStateLoss does not throw when this runs after onSaveInstanceState;
        // hideCatalog finds the fragment by this tag.
        fragmentManager.beginTransaction().replace(R.id.open_gl_catalog_panel, catalog, "catalog_fragment").commitAllowingStateLoss();
    }

    private void hideCatalog() {
        // With no catalogue fragment present, only the panel is hidden.
        Fragment catalog = fragmentManager.findFragmentByTag("catalog_fragment");
        if (catalog != null) {
            fragmentManager.beginTransaction().remove(catalog).commitAllowingStateLoss();
        }
        mapPanel.setPanelVisible(false);
    }

    private String getPoiDbPath() {
        return mapStartHelper.getObbDBPath();
    }

    /**
     * Places of the region's POI database whose name matches (the FTS4 index, built from markers
     * when it is missing).
     */
    private void search(String query) {
        searchResults.clear();
        // Double quotes are stripped because the text is wrapped in quotes as an FTS phrase below;
        // e.g. Main "St becomes Main St and is matched as "Main St*".
        String text = query.trim().replace("\"", "");
        // Without the region database neither offline search runs, but the online search and
        // showResults below still do.
        if (!text.isEmpty() && new File(getPoiDbPath()).exists()) {
            toolbarSearch.setProgressVisible(View.VISIBLE);
            MarkersVirtualTable table = new MarkersVirtualTable(this, getPoiDbPath());
            // The FTS4 table is built from the markers on the first search against this database
            // file; later searches reuse it.
            if (!table.isTableExistsWithoutCreating()) {
                table.createTable();
                table.insertDataToVirtualTable();
            }
            // A prefix match on the last word, ordered by name, at most 50 rows.
            SparseArray<HashMap<String, String>> rows = table.select(new String[]{"name", "latitude", "longitude", "server_id"},
                    "name MATCH ?", new String[]{"\"" + text + "*\""}, null, null, "name", "50");
            table.closeDatabase();
            // The SparseArray keys are not used; rows are appended in the order select returned
            // them.
            for (int i = 0; i < rows.size(); i++) {
                searchResults.add(rows.valueAt(i));
            }
            // Offline address search is a PRO feature.
            if (Prefs.isPremium()) {
                AddressVirtualTable addresses = new AddressVirtualTable(this, getPoiDbPath());
                rows = addresses.select(new String[]{"address", "latitude", "longitude"},
                        "address MATCH ?", new String[]{"\"" + text + "*\""}, null, null, "address", "50");
                addresses.closeDatabase();
                for (int i = 0; i < rows.size(); i++) {
                    // Address rows get their address as name, because showResults and the history
                    // insert both read name.
                    rows.valueAt(i).put("name", rows.valueAt(i).get("address"));
                    searchResults.add(rows.valueAt(i));
                }
            }
            toolbarSearch.setProgressVisible(View.GONE);
        }
        // Only non-premium users with a connection use the online geocoder; its rows arrive later
        // and are appended.
        if (!text.isEmpty() && !Prefs.isPremium() && helper.isInternetAvailable()) {
            searchAddresses(text);
        }
        // Runs at once with the offline rows, or none, and again when the online rows arrive.
        showResults(text);
    }

    /**
     * Addresses from the online geocoder, listed after the places while the query is unchanged.
     */
    private void searchAddresses(final String text) {
        toolbarSearch.setProgressVisible(View.VISIBLE);
        // Read on the main thread before the task starts.
        final String lang = helper.getPersistLang();
        new AsyncTask<Void, Void, ArrayList<AddressItem>>() {
            @Override
            protected ArrayList<AddressItem> doInBackground(Void... params) {
                try {
                    // Any failure, including a network error, yields null, which onPostExecute
                    // ignores.
                    return new AddressSearch().find(text, lang);
                } catch (Exception e) {
                    LogUtils.debug("SearchGlActivity", "address search: " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ArrayList<AddressItem> items) {
                toolbarSearch.setProgressVisible(View.GONE);
                // Stale answers are dropped. The search must still be open, and the input, cleaned
                // as in search, must equal this task's query. E.g. typing "ca" then "cat" starts
                // two tasks, and the "ca" result is discarded.
                if (items == null || !isSearchOpened() || !text.equals(searchInput.getText().toString().trim().replace("\"", ""))) {
                    return;
                }
                for (AddressItem item : items) {
                    HashMap<String, String> row = new HashMap<>();
                    row.put("name", item.getAddress());
                    row.put("address", item.getAddress());
                    row.put("latitude", String.valueOf(item.getLatitude()));
                    row.put("longitude", String.valueOf(item.getLongitude()));
                    searchResults.add(row);
                }
                // showResults rebuilds the whole list, so the offline rows stay first and the
                // geocoder rows follow.
                showResults(text);
            }
        }.execute();
    }

    private void showResults(String text) {
        ArrayList<String> names = new ArrayList<>();
        for (HashMap<String, String> row : searchResults) {
            names.add(row.get("name"));
        }
        // A new adapter each time, built from the names, so the list must be rebuilt whenever
        // searchResults changes.
        controlViews.resultsList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        // An empty query hides both the list and the no-results text; a non-empty query shows
        // exactly one of them.
        controlViews.resultsList.setVisibility(text.isEmpty() || names.isEmpty() ? View.GONE : View.VISIBLE);
        controlViews.noResults.setVisibility(!text.isEmpty() && names.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * A chosen result goes to the search history; it then becomes the route point being picked,
     * or its sheet opens and the map centres on it.
     */
    private void choosePlace(HashMap<String, String> row) {
        // Every chosen row is saved before the search closes, with missing fields stored as empty
        // strings.
        EasySearchHistoryTable history = new EasySearchHistoryTable(this);
        history.createTableIfNotExists();
        ContentValues values = new ContentValues();
        values.put("name", nonNull(row.get("name")));
        values.put("address", nonNull(row.get("address")));
        values.put("server_id", nonNull(row.get("server_id")));
        values.put("latitude", nonNull(row.get("latitude")));
        values.put("longitude", nonNull(row.get("longitude")));
        values.put("map_id", nonNull(row.get("map_id")));
        history.insert(values);
        history.closeDatabase();

        // The search closes in both outcomes, before the route point is set or the sheet opens.
        closeSearch();
        if (pickingPoint) {
            // The coordinates are passed as strings and parsed by setRoutePoint, which also ends
            // picking through reset.
            setRoutePoint(row.get("latitude"), row.get("longitude"), row.get("name"), pickingFrom);
            return;
        }
        // Offline and geocoder rows all carry latitude and longitude, so this parse expects every
        // result to have them.
        mapController.centerOn(Double.parseDouble(row.get("latitude")), Double.parseDouble(row.get("longitude")));
        String serverId = row.get("server_id");
        if (serverId == null || serverId.isEmpty()) {
            // an address: the map centres there
            return;
        }
        // The search index holds only names; the sheet needs the whole row.
        SparseArray<HashMap<String, String>> one = selectPlaces("server_id=?", serverId);
        // If the database has no such row, the search row itself, with only name and coordinates,
        // is shown.
        if (one.size() == 0) {
            one.put(0, row);
        }
        mapController.showPlaces(one);
        // Set whenever places are drawn on the map, as in showCategory and loadRoutes.
        routeSaved = true;
        showMarkerFromMap(one.valueAt(0));
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    private SparseArray<HashMap<String, String>> selectPlaces(String where, String arg) {
        // Without the region database every lookup yields an empty array, so callers see no rows
        // rather than an error.
        if (!new File(getPoiDbPath()).exists()) return new SparseArray<>();
        MarkersTable table = new MarkersTable(this, getPoiDbPath());
        SparseArray<HashMap<String, String>> rows = table.select(PLACE_COLUMNS, where, new String[]{arg});
        table.closeDatabase();
        return rows;
    }

    @Override
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        // Either may be null, e.g. when no view has focus; then nothing is hidden.
        if (imm != null && focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    @Override
    public void onMapLongPress(double latitude, double longitude) {
        // A long press saves a user point named by its formatted coordinates, with the other two
        // fields null, then redraws the markers to include it.
        String name = MapViewController.formatPoint(latitude, longitude);
        insertUserRecord(null, name, null, String.valueOf(latitude), String.valueOf(longitude));
        refreshMarkers();
        Toast.makeText(this, getString(R.string.map_point_saved) + ": " + name, Toast.LENGTH_SHORT).show();
    }

    @Override
    SparseArray<HashMap<String, String>> getEntries() {
        SparseArray<HashMap<String, String>> entries = new SparseArray<>();
        for (int i = 0; i < searchResults.size(); i++) {
            entries.put(i, searchResults.get(i));
        }
        return entries;
    }

    @Override
    protected void resetMarkers() {
        mapController.clearPlaces();
    }

    @Override
    protected void clearOverlays() {
        // Only the search result views are cleared; the markers stay until resetMarkers.
        controlViews.resultsList.setAdapter(null);
        controlViews.resultsList.setVisibility(View.GONE);
        controlViews.noResults.setVisibility(View.GONE);
    }

    @Override
    public void resetInfoWindow() {
        mapController.resetControls();
    }

    /**
     * Closes what is open over the map: the catalogue, the search and the place's sheet.
     */
    @Override
    public void dismiss() {
        reset();
        hideInfoWindow();
    }

    // DialogCallbacks (CatalogFragment)

    /**
     * A history entry picked in server mode: it becomes the route's start (fromFlag) or end, and
     * the directions panel opens again.
     */
    @Override
    public void setRoutePoint(String latitude, String longitude, String title, boolean fromFlag) {
        // Parsed before reset, so a non-numeric coordinate throws before anything is closed.
        double lat = Double.parseDouble(latitude);
        double lon = Double.parseDouble(longitude);
        // Clears picking before the directions panel reopens.
        reset();
        if (fromFlag) {
            setStartFromLocation(lat, lon, title);
        } else {
            setRouteEnd(lat, lon, title);
        }
        openDirectionFragment(false);
    }

    @Override
    public void hideProgress() {
        toolbarSearch.setProgressVisible(View.GONE);
    }

    /**
     * Catalogue and search closed, picking ended.
     */
    @Override
    public void reset() {
        pickingPoint = false;
        hideCatalog();
        if (isSearchOpened()) {
            closeSearch();
        }
    }

    @Override
    public void clearRoute() {
        routeSaved = false;
        setRouteTitle("");
    }

    @Override
    public void setCategoryTitle(boolean visible, String title) {
        // A hidden category or a null title clears the title.
        setRouteTitle(visible && title != null ? title : "");
    }

    /**
     * Shows the places of a category (map_id) on the map.
     */
    @Override
    public void showCategory(String mapId) {
        SparseArray<HashMap<String, String>> rows = selectPlaces("map_id=?", mapId);
        mapController.showPlaces(rows);
        routeSaved = true;
        // The camera moves to the first place only when the category has any; for an empty
        // category it stays where it is.
        if (rows.size() > 0) {
            HashMap<String, String> first = rows.valueAt(0);
            mapController.centerOn(Double.parseDouble(first.get("latitude")), Double.parseDouble(first.get("longitude")));
        }
    }

    /**
     * Opens the sheet of a place given by its server id.
     */
    @Override
    public void openPlace(String serverId) {
        SparseArray<HashMap<String, String>> rows = selectPlaces("server_id=?", serverId);
        // An unknown id, or a missing region database, opens nothing.
        if (rows.size() == 0) return;
        HashMap<String, String> row = rows.valueAt(0);
        mapController.centerOn(Double.parseDouble(row.get("latitude")), Double.parseDouble(row.get("longitude")));
        showMarkerFromMap(row);
    }

    // UiCallbacks (ToolbarSearch)

    @Override
    public void clearResults() {
        // Clears both the data and the list views, so a late item click cannot index a removed
        // row.
        searchResults.clear();
        clearOverlays();
    }

    @Override
    public void collapse() {
        hideCatalog();
    }

    @Override
    public void logSearchScreen(String screenName) {
        logScreen(screenName);
    }

    @Override
    public void showPremiumPromptLater(final int position) {
        // Posted, so it runs after the pop-up that calls it has closed itself.
        controlViews.container.post(new Runnable() {
            @Override
            public void run() {
                showPremiumPrompt(position);
            }
        });
    }

    @Override
    public void setSearchVisible(boolean isVisible) {
        // Hiding closes the search; a request to show it is ignored here.
        if (!isVisible && isSearchOpened()) {
            closeSearch();
        }
    }

    @Override
    public void setLocked(boolean isLocked) {
        // The flag is inverted: locking lets the search close.
        toolbarSearch.setKeepSearchOpen(!isLocked);
    }

    @Override
    public void onSearchShown() {
        logScreen("search");
        controlViews.noResults.setVisibility(View.GONE);
    }

    @Override
    public void onSearchClosed() {
        searchResults.clear();
        // Results are dropped on close, so getEntries and item clicks never see rows from an old
        // query.
        setSearchMenuVisible(true);
    }

    // NavigationCallbacks (ProFragment, BillingHelper)

    @Override
    public void cancel() {
        mapController.unlock(0);
    }

    @Override
    public void pause() {
        updateDrawerMenu();
    }

    /**
     * Buy on the PRO screen.
     */
    @Override
    public void setZoomLevel(int position) {
        startDownloadFor(position);
    }

    /**
     * Premium now (bought or restored): no ads, no PRO entry in the drawer.
     */
    @Override
    public void showBanner() {
        updateAdsContainer();
        // Premium may have just changed, so both the ads and the drawer's PRO entry are updated.
        updateDrawerMenu();
    }

    /**
     * Closes the PRO screen.
     */
    @Override
    public void showVoiceAlert() {
        if (fragmentManager.findFragmentByTag("pro_fragment") != null) {
            // Pops only while the PRO fragment is present, so nothing is popped when that screen
            // is already closed.
            fragmentManager.popBackStack();
        }
    }

    /**
     * Full texts for the premium user in the open sheet.
     */
    @Override
    public void showWarning() {
        refreshInfoWindow();
    }

    // MarkerCallbacks left open by InfoWindowActivity

    private Marker getShownMarker() {
        // The sheet fragment is found under the tag InfoWindowActivity; null means no sheet is
        // open, which each caller checks.
        Fragment fragment = fragmentManager.findFragmentByTag("InfoWindowActivity");
        return fragment == null ? null : ((InfoWindowFragment) fragment).getMarker();
    }

    @Override
    public void centerOnShownMarker() {
        animateCamera();
    }

    /**
     * Route to the place of the open sheet.
     */
    @Override
    public void routeToShownMarker() {
        Marker marker = getShownMarker();
        if (marker == null) return;
        // The sheet closes before the directions panel opens with this place as the route end.
        hideInfoWindow();
        setRouteEnd(marker.getLatitude(), marker.getLongitude(), marker.getName());
        openDirectionFragment(false);
    }

    @Override
    public boolean isRouteActive() {
        return routeActive;
    }

    @Override
    public void updateView() {
        refreshMarkers();
    }

    @Override
    public void abort() {
        hideInfoWindow();
    }

    @Override
    public boolean isInitialized() {
        return mapController.isMapReady();
    }

    @Override
    public void animateCamera() {
        Marker marker = getShownMarker();
        if (marker != null) {
            mapController.centerOn(marker.getLatitude(), marker.getLongitude());
        }
    }

    @Override
    public void setPreferences(HashMap<String, String> values) {
        for (String key : values.keySet()) {
            preferences.saveStringPreferences(key, values.get(key));
        }
    }

    /**
     * Deletes a user point and closes its sheet.
     */
    @Override
    public void removeMarker(Marker marker) {
        UserTable db = new UserTable(this);
        // Rows are matched by server_id, so every user row sharing this marker's id is removed.
        db.delete("server_id=?", new String[]{marker.getServerId()});
        db.closeDatabase();
        refreshMarkers();
        hideInfoWindow();
    }

    /**
     * Shows a route's places on the map.
     */
    @Override
    public boolean loadRoutes(SparseArray<HashMap<String, String>> places) {
        mapController.showPlaces(places);
        // routeSaved records whether any place was drawn and is also the return value.
        routeSaved = places.size() > 0;
        return routeSaved;
    }

    /**
     * "Get full version" in the sheet: the PRO screen on that page.
     */
    @Override
    public boolean isSupported(String feature) {
        // Only premium status decides; the feature name is ignored.
        return Prefs.isPremium();
    }

    @Override
    public boolean isRunning() {
        return isActivityVisible();
    }
}
