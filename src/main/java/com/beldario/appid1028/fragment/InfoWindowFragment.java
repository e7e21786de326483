/*
 * Builds and drives a bottom sheet that describes one marker. The host may set a marker and a
 * sheet state before the view exists; onCreateView applies both once the views have been found.
 * bindMarker turns the marker into a list of pages: one argument bundle per gallery photo, then a
 * null entry for the description. PagesAdapter turns each entry into a child fragment. Sheet
 * changes the user makes are reported back through MarkerCallbacks, while changes the host
 * requested are recognised by the stored state and are not reported again.
 */
package com.beldario.appid1028.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.appid1028.R;
import com.beldario.appid1028.callbacks.MarkerCallbacks;
import com.beldario.appid1028.database.MarkersLicense;
import com.beldario.appid1028.helper.Helper;
import com.beldario.appid1028.helper.LogUtils;
import com.beldario.appid1028.helper.Settings;
import com.beldario.appid1028.objects.Marker;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The place info sheet: a bottom sheet with the place's name, address, its photos
 * (PictureFragment pages) and its article (an InfoWindowPagerFragment page), and the routes that
 * pass through it. The host must implement MarkerCallbacks; it adds this fragment once under the
 * tag "InfoWindowActivity" and drives it with setMarker and setState.
 */
public class InfoWindowFragment extends Fragment implements View.OnClickListener {

    private static final String LOG_TAG = "InfoWindowFragment";

    private MarkerCallbacks listener;
    private BottomSheetBehavior sheetBehavior;
    private Marker marker;
    /**
     * This is the last requested or settled sheet state. It is kept here so that a setState made
     * before onCreateView is applied once the behavior exists.
     */
    private int state = BottomSheetBehavior.STATE_HIDDEN;
    /**
     * Kept so that setEnabled can be called before the view exists. While it is true, the
     * collapsed state stays in use.
     */
    private boolean enabled = true;
    private View sheet;
    private TextView title;
    private TextView address;
    private TextView message;
    private View edit;
    private ViewPager pager;
    private LinearLayout routesList;
    private View routesTitle;
    /** Pages of the pager: photo arguments for PictureFragment, or null for the article page. */
    private final ArrayList<Bundle> pages = new ArrayList<>();

    /**
     * The colour tints the sheet's title bar and the name is the first title; zoom, map name and app
     * id are kept in the arguments for the host.
     */
    public static InfoWindowFragment newInstance(int backgroundColor, int zoom, String name, String mapName, String appId) {
        InfoWindowFragment fragment = new InfoWindowFragment();
        Bundle args = new Bundle();
        args.putInt("backgroundColor", backgroundColor);
        args.putInt("zoom", zoom);
        args.putString("name", name);
        args.putString("mapName", mapName);
        args.putString("appId", appId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement MarkerCallbacks. A failed cast is thrown again with a message
        // that names the context.
        try {
            listener = (MarkerCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement MarkerCallbacks");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.infowindow_fragment, container, false);
        sheet = root.findViewById(R.id.infowindow_sheet);
        View header = root.findViewById(R.id.infowindow_header);
        title = (TextView) root.findViewById(R.id.infowindow_title);
        address = (TextView) root.findViewById(R.id.infowindow_address);
        message = (TextView) root.findViewById(R.id.infowindow_message);
        pager = (ViewPager) root.findViewById(R.id.infowindow_pager);
        routesList = (LinearLayout) root.findViewById(R.id.infowindow_routes);
        routesTitle = root.findViewById(R.id.infowindow_routes_title);
        root.findViewById(R.id.infowindow_close).setOnClickListener(this);
        edit = root.findViewById(R.id.infowindow_edit);
        edit.setOnClickListener(this);

        Bundle args = getArguments();
        // Without arguments the header keeps its layout colour, and the title stays empty until a
        // marker is bound.
        if (args != null) {
            header.setBackgroundColor(args.getInt("backgroundColor"));
            title.setText(args.getString("name"));
        }

        // The adapter reads the shared pages list, so it must be attached before bindMarker fills
        // that list and notifies the adapter.
        pager.setAdapter(new PagesAdapter());

        // Applies the state and enabled flag stored before the view existed. setHideable lets the
        // sheet reach STATE_HIDDEN, which is also the initial state.
        sheetBehavior = BottomSheetBehavior.from(sheet);
        sheetBehavior.setHideable(true);
        sheetBehavior.setSkipCollapsed(!enabled);
        sheetBehavior.setState(state);
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Transitional states and repeats are ignored. Example: the host calls
                // setState(STATE_HIDDEN), which stores HIDDEN first, so the behavior's HIDDEN
                // report equals state and hideInfoWindow is not called a second time. A user swipe
                // reports HIDDEN while state is still EXPANDED, so the host is told.
                if (newState == BottomSheetBehavior.STATE_DRAGGING || newState == BottomSheetBehavior.STATE_SETTLING
                        || newState == state) {
                    return;
                }
                state = newState;
                // Swiped away by the user: the host hides the map side as Close does.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    listener.hideInfoWindow();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
        // Shows a marker that was set before the view existed; the earlier bindMarker call
        // returned early because title was still null.
        bindMarker();
        return root;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.infowindow_close) {
            listener.hideInfoWindow();
        } else if (v.getId() == R.id.infowindow_edit && marker != null) {
            listener.editMarker(marker);
        }
    }

    /**
     * Can be called before onCreateView. The marker is kept and shown when the view is created.
     */
    public void setMarker(Marker marker) {
        this.marker = marker;
        bindMarker();
    }

    public Marker getMarker() {
        return marker;
    }

    /** Sheet state as BottomSheetBehavior names it; settling moves report their target. */
    public void setState(int state) {
        this.state = state;
        if (sheetBehavior != null) {
            sheetBehavior.setState(state);
        }
    }

    public int getState() {
        return state;
    }

    /** Disabled, the sheet skips the collapsed state: a swipe down closes it. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (sheetBehavior != null) {
            sheetBehavior.setSkipCollapsed(!enabled);
        }
    }

    /** Renames the shown place. */
    public void setName(String name) {
        // Also renames the marker, so a later refresh keeps the new name. With no marker, only the
        // title changes.
        if (marker != null) {
            marker.setName(name);
        }
        updateTitle(name);
    }

    public void updateTitle(String name) {
        if (title != null) {
            title.setText(name);
        }
    }

    public void showMessage(String text) {
        if (message != null) {
            message.setText(text);
            message.setVisibility(View.VISIBLE);
        }
    }

    /** Lists the routes (rows of the route table) that pass through the shown place. */
    public void setRoutes(SparseArray<HashMap<String, String>> routes) {
        // Before onCreateView there is no list to fill, so these routes are dropped rather than
        // kept.
        if (routesList == null) {
            return;
        }
        routesList.removeAllViews();
        // A null routes argument simply empties the list. Each row shows the route's "name" value,
        // in the array's order.
        for (int i = 0; routes != null && i < routes.size(); i++) {
            TextView row = (TextView) LayoutInflater.from(getContext())
                    .inflate(android.R.layout.simple_list_item_1, routesList, false);
            row.setText(routes.valueAt(i).get("name"));
            routesList.addView(row);
        }
        // The heading is shown only when at least one row was added.
        routesTitle.setVisibility(routesList.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /** Shows the current marker again. */
    public void refresh() {
        bindMarker();
    }

    /** Back to the first page, with no message and no routes, after the sheet is hidden. */
    public void reset() {
        // pager is null before onCreateView; message and the routes list are found at the same
        // time, so checking pager covers them too. Unlike clear, this keeps the marker and the
        // pages.
        if (pager != null) {
            pager.setCurrentItem(0, false);
            message.setVisibility(View.GONE);
            setRoutes(null);
        }
    }

    /** Forgets the place and empties the sheet. */
    public void clear() {
        marker = null;
        bindMarker();
    }

    private void bindMarker() {
        // A null title means the view has not been created yet; onCreateView calls this method
        // again later.
        if (title == null) {
            return;
        }
        // The pages are rebuilt from scratch each time. Because the adapter's getItemPosition
        // returns POSITION_NONE, the pager drops all old pages.
        pages.clear();
        message.setVisibility(View.GONE);
        // Edit is offered only for points that the user made.
        edit.setVisibility(marker != null && marker.isUserPoint() ? View.VISIBLE : View.GONE);
        if (marker == null) {
            title.setText("");
            address.setText("");
            setRoutes(null);
        } else {
            title.setText(marker.getName());
            address.setText(marker.getAddress());
            // An empty address hides its line. The null-marker branch above leaves the address
            // visibility as it was.
            address.setVisibility(marker.getAddress().isEmpty() ? View.GONE : View.VISIBLE);
            addPhotoPages();
            if (!marker.getDescription().isEmpty()) {
                // A null entry marks the description page, which comes after the photos. For
                // example, two photos and a description give the pages [photo, photo, null].
                pages.add(null);
            }
        }
        pager.getAdapter().notifyDataSetChanged();
        // With no photos and no description, the pager is hidden entirely.
        pager.setVisibility(pages.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * The gallery column holds the photo URLs and gallery_author their author ids (comma
     * separated, in the same order); each id names a row of the POI database's author table.
     */
    private void addPhotoPages() {
        if (marker.getGallery().isEmpty()) {
            return;
        }
        // URLs are split on commas or semicolons, with any surrounding whitespace removed. For
        // example, "a.jpg, b.jpg;c.jpg" gives three URLs.
        String[] urls = marker.getGallery().split("\\s*[,;]\\s*");
        String[] authors = marker.getGalleryAuthor().split("\\s*[,;]\\s*");
        MarkersLicense licenses = null;
        // An empty database path skips the author lookup. Every page then uses the raw author ids
        // or the marker's author.
        String dbPath = new Settings().getDbFileName(getContext(), LOG_TAG);
        // A failure to open the database is logged, and the pages are still built, without license
        // data.
        try {
            licenses = dbPath.isEmpty() ? null : new MarkersLicense(getContext(), dbPath);
        } catch (RuntimeException e) {
            LogUtils.debug(LOG_TAG, "no author table: " + e);
        }
        for (int i = 0; i < urls.length; i++) {
            // Authors are matched to URLs by position. With URLs a, b, c and authors 7, 9, the
            // third photo gets "" and falls back to marker.getAuthor().
            String authorId = i < authors.length ? authors[i] : "";
            Bundle args = new Bundle();
            args.putString("pic_url", urls[i]);
            args.putString("owner", authorId.isEmpty() ? marker.getAuthor() : authorId);
            // These are the defaults: no license, and a link to the photo itself.
            args.putString("license", "");
            args.putString("original", urls[i]);
            if (licenses != null && !authorId.isEmpty()) {
                SparseArray<HashMap<String, String>> rows = licenses.select(
                        new String[]{"author", "authorUrl", "license"}, "authorId=?", new String[]{authorId});
                // Only the first matching row is used. With no match, the defaults set above stay.
                if (rows.size() > 0) {
                    args.putString("owner", rows.valueAt(0).get("author"));
                    args.putString("license", rows.valueAt(0).get("license"));
                    String authorUrl = rows.valueAt(0).get("authorUrl");
                    // original is replaced only by a non-empty authorUrl; otherwise it still
                    // points at the photo.
                    if (authorUrl != null && !authorUrl.isEmpty()) {
                        args.putString("original", authorUrl);
                    }
                }
            }
            pages.add(args);
        }
        // The database is opened once for all photos and closed after the last lookup.
        if (licenses != null) {
            licenses.closeDatabase();
        }
        // Photos come from the web.
        if (!new Helper(getContext()).isInternetAvailable()) {
            // The pages are still added; the host is only told that there is no connection.
            listener.showNoConnection();
        }
    }

    private class PagesAdapter extends FragmentStatePagerAdapter {

        PagesAdapter() {
            // The child fragment manager ties the page fragments to this fragment's lifecycle.
            super(getChildFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            // A null entry is the description page, built from the marker's current description.
            // pages holds a null entry only while a marker is set.
            Bundle args = pages.get(position);
            if (args == null) {
                return InfoWindowPagerFragment.newInstance(marker.getDescription());
            }
            // The photo page receives the bundle built in addPhotoPages: pic_url, owner, license
            // and original.
            PictureFragment fragment = new PictureFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Pages belong to one place; a new place rebuilds them all.
            return POSITION_NONE;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Object page = super.instantiateItem(container, position);
            // Also reached for pages restored from saved state, which lost their listener.
            if (page instanceof InfoWindowPagerFragment) {
                ((InfoWindowPagerFragment) page).setListener(listener);
            }
            return page;
        }
    }
}
