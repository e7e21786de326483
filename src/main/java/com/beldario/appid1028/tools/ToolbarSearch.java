/*
 * Drives the search bar shown in the toolbar. The constructor stores the views and the host, which
 * must implement UiCallbacks, and hides the bar. toggleSearch(true) shows the bar, locks the
 * navigation drawer closed, hides the search menu item and raises the keyboard.
 * toggleSearch(false) reverses these steps, clears the results and the input, and notifies the
 * host. searchEnabled is false while the bar is open, and keepSearchOpen decides whether the clear
 * button also closes search. The menu item changes only after setMenu has supplied a menu.
 */
package com.beldario.appid1028.tools;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid1028.R;
import com.beldario.appid1028.callbacks.UiCallbacks;
import com.beldario.appid1028.views.MapViewController;

import java.lang.reflect.Field;

public class ToolbarSearch {

    private Context context;

    private Toolbar toolbar;
    private LinearLayout searchBar;
    private EditText searchInput;
    private ImageView clearButton;
    private ProgressBar progressBar;
    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private ListView resultList;
    private TextView noResultsView;
    private MapViewController mapController;
    private UiCallbacks searchListener;

    private Menu menu;
    protected boolean searchEnabled = true;
    private boolean keepSearchOpen = false;

    public ToolbarSearch (Context context, Toolbar toolbar, LinearLayout searchBar, EditText searchInput, ImageView clearButton,
                          ProgressBar progressBar, DrawerLayout drawerLayout, android.support.v7.app.ActionBarDrawerToggle drawerToggle,
                          ListView resultList, TextView noResultsView, MapViewController mapController) {

        this.context = context;
        this.toolbar = toolbar;
        this.searchBar = searchBar;
        this.searchInput = searchInput;
        this.clearButton = clearButton;
        this.progressBar = progressBar;
        this.drawerToggle = drawerToggle;
        this.drawerLayout = drawerLayout;
        this.resultList = resultList;
        this.noResultsView = noResultsView;
        this.mapController = mapController;

        // The cast fails at construction if the host does not implement UiCallbacks, so later
        // callbacks need no null check.
        try {
            searchListener = (UiCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnToolbarSearch");
        }

        // Runs last, so every view field is already assigned when the hint and listeners are set.
        setupViews();
    }

    public void setProgressVisible(int v) {
        progressBar.setVisibility(v);
    }

    protected void setupViews() {

        // Joined as "<address>, <category>, <name>", with the last two strings lowercased.
        String shortHint = context.getResources().getString(R.string.address) + ", " +
                context.getResources().getString(R.string.category).toLowerCase() + ", " +
                context.getResources().getString(R.string.name).toLowerCase();

        searchInput.setHint(shortHint);

        // Sets the custom cursor drawable through the hidden TextView field
        try {
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            // Any failure is ignored, which leaves the platform's default cursor.
            f.set(searchInput, R.drawable.cursor);
        } catch (Exception ignored) {
        }

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The no-results message is hidden and the host's results are cleared before the
                // input is emptied.
                noResultsView.setVisibility(View.GONE);

                searchListener.clearResults();

                // With keepSearchOpen set, clearing empties the text but does not call
                // setSearchVisible(false).
                if (!keepSearchOpen) {
                    searchListener.setSearchVisible(false);
                }

                searchInput.setText("");
            }
        });

        // The bar starts hidden; only toggleSearch(true) shows it.
        searchBar.setVisibility(View.GONE);
    }

    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    /**
     * Without a menu, toggleSearch skips changing the search item's visibility.
     */
    public void setMenu(Menu menu) {
        Log.d("ToolbarSearch", "menu.size() 2: " + menu.size());
        this.menu = menu;
    }

    public void setKeepSearchOpen(boolean keepSearchOpen) {
        this.keepSearchOpen = keepSearchOpen;
    }

    public void toggleSearch(boolean showSearch) {
        if (showSearch) {
            mapController.setSearchOpen(true);
            // searchEnabled reads false while search is open and true again after closing.
            searchEnabled = false;
            // Locked closed, so the drawer cannot be swiped open while the bar is shown.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            if (menu != null) {
                Log.d("ToolbarSearch", "menu.size() 3: " + menu.size());
                MenuItem searchMenuItem = menu.findItem(R.id.action_bar_search);
                if (searchMenuItem != null) {
                    searchMenuItem.setVisible(false);
                }
            }

            searchBar.setVisibility(View.VISIBLE);

            searchListener.onSearchShown();

            // The delayed tap below goes through new Handler(), which binds to the calling
            // thread's Looper. This branch must therefore run on a thread that has one, normally
            // the UI thread.
            searchInput.requestFocus();

            // Simulated tap on the input to bring up the keyboard
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_DOWN, 0, 0, 0));
                    searchInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_UP, 0, 0, 0));
                }
            }, 200);
        } else {
            Log.d("ToolbarSearch", "Close search view");

            // The host logs and collapses first, and the local state is reset after.
            searchListener.logSearchScreen("displaySearchView");
            searchListener.collapse();

            mapController.updateSearchState(false);
            searchEnabled = true;
            // Removing the adapter drops the old results, so reopening starts with an empty list.
            resultList.setAdapter(null);
            resultList.setVisibility(View.GONE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            searchInput.setText("");

            searchBar.setVisibility(View.GONE);

            if (menu != null) {
                MenuItem searchMenuItem = menu.findItem(R.id.action_bar_search);
                if (searchMenuItem != null) {
                    searchMenuItem.setVisible(true);
                }
            }

            // setLocked(true) and onSearchClosed run on every close, even if the bar was already
            // hidden.
            searchListener.setLocked(true);
            searchListener.onSearchClosed();

            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard raised by the synthetic tap when search opened.
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
    }
}
