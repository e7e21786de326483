/*
 * Connects the map screen's controls and overlays to the VTM map that BaseMapActivity owns. setup
 * must run first: it reads the mode colour and wires the buttons, and start then sets the first
 * visible state. Places and user points are kept in plain lists that fill rewrites. onMapLoaded
 * builds the marker, location and long-press layers once per Map instance and seeds them from
 * those lists and the last location, so data set before the map loaded still appears. The
 * searchOpen and popUpShown flags feed resetControls, which ends every state change.
 */
package com.beldario.appid1028.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import com.beldario.appid1028.R;
import com.beldario.appid1028.activities.BaseMapActivity;
import com.beldario.appid1028.callbacks.MarkerCallbacks;
import com.beldario.appid1028.controls.ControlViews;
import com.beldario.appid1028.mode.MapModeResolver;
import com.beldario.appid1028.objects.Marker;
import com.beldario.appid1028.tools.MapInputLayer;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.event.Event;
import org.oscim.event.MotionEvent;
import org.oscim.layers.LocationLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The map screen's UI controller: drives the control views (zoom, my position, compass, 3D,
 * route button, results list) and the layers it puts on the map (position, places, user points,
 * long press).
 */
public class MapViewController {

    /**
     * How long, in milliseconds, a touch must stay down before LongPressLayer treats it as a long
     * press.
     */
    private static final long LONG_PRESS_MS = 600;

    private final BaseMapActivity activity;
    private final ControlViews views;
    /**
     * Set by setup and used by onMapLoaded for the places dot, so setup has to run first.
     */
    private int color;
    private boolean mapReady = false;
    private boolean searchOpen = false;
    private boolean popUpShown = false;
    private Location lastLocation;

    /**
     * The Map whose layers were last built; onMapLoaded compares against it so the same map never
     * gets a second set of layers.
     */
    private Map layersMap;
    private LocationLayer locationLayer;
    private ItemizedLayer placesLayer;
    private ItemizedLayer userPointsLayer;
    /**
     * The markers as last filled. They are kept even while no layer exists, so onMapLoaded can
     * show them.
     */
    private final List<MarkerInterface> places = new ArrayList<>();
    private final List<MarkerInterface> userPoints = new ArrayList<>();

    public MapViewController(BaseMapActivity activity, ControlViews views, int mapMode) {
        this.activity = activity;
        this.views = views;
    }

    /**
     * Colours of the controls from the map mode, and their click handlers.
     */
    public void setup() {
        color = new MapModeResolver(activity).getBackgroundColor();
        views.zoomPlus.setPressedBackground(color);
        views.zoomMinus.setPressedBackground(color);
        views.routeButton.setPressedBackground(color);
        views.myPosition.setPressedBackground(color);
        views.compass.setPressedBackground(color);
        views.button3D.setPressedBackground(color);
        views.toolbar.setBackgroundColor(color);

        views.zoomPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomBy(1);
            }
        });
        views.zoomMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomBy(-1);
            }
        });
        views.myPosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lastLocation == null) {
                    showMessage(activity.getString(R.string.map_my_position_not_found));
                } else {
                    centerOn(lastLocation.getLatitude(), lastLocation.getLongitude());
                }
            }
        });
        // A long press on my position saves the current place as a user point.
        views.myPosition.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (lastLocation == null) {
                    showMessage(activity.getString(R.string.map_my_position_not_found));
                } else {
                    activity.onMapLongPress(lastLocation.getLatitude(), lastLocation.getLongitude());
                }
                // Returning true consumes the press, so the ordinary click does not fire as well.
                return true;
            }
        });
        views.compass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bearing 0 turns the map back to north up, and updateMap(true) requests a redraw.
                MapPosition position = activity.getMap().getMapPosition();
                position.setBearing(0);
                activity.getMap().setMapPosition(position);
                activity.getMap().updateMap(true);
            }
        });
        views.button3D.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map map = activity.getMap();
                MapPosition position = map.getMapPosition();
                // Any tilt above 0 goes flat, and a flat map tilts to the viewport's maximum, so
                // the button toggles between the two.
                position.setTilt(position.getTilt() > 0 ? 0 : map.viewport().getMaxTilt());
                map.setMapPosition(position);
                map.updateMap(true);
            }
        });
        views.relationsBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                views.relationsCard.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The first state of the screen: controls shown, results and relations hidden.
     */
    public void start() {
        views.licenseText.setText(R.string.map_license);
        views.resultsList.setVisibility(View.GONE);
        views.noResults.setVisibility(View.GONE);
        resetControls();
    }

    /**
     * Sets the map up once the rest of the screen is ready: its status, then the map itself.
     */
    public void initMap() {
        activity.updateMapStatus(activity.getMapStatus());
        activity.onMapReady();
    }

    /**
     * Called after a map file was loaded: this controller's layers go on top of the base map.
     */
    public void onMapLoaded() {
        Map map = activity.getMap();
        // Layers are built only once per Map instance; a new instance gets a fresh set.
        if (layersMap == map) return;
        layersMap = map;
        MarkerSymbol symbol = new MarkerSymbol(new AndroidBitmap(dot(color)), MarkerSymbol.HotspotPlace.CENTER);
        ItemizedLayer.OnItemGestureListener<MarkerInterface> openOnTap = new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
            @Override
            public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                return openPlace(item);
            }

            @Override
            public boolean onItemLongPress(int index, MarkerInterface item) {
                return false;
            }
        };
        // Both layers share the tap listener, so a user point opens its sheet the same way a place
        // does.
        placesLayer = new ItemizedLayer(map, new ArrayList<MarkerInterface>(), symbol, openOnTap);
        userPointsLayer = new ItemizedLayer(map, new ArrayList<MarkerInterface>(), new MarkerSymbol(new AndroidBitmap(dot(Color.RED)),
                MarkerSymbol.HotspotPlace.CENTER), openOnTap);
        // The layers get copies of the kept lists, so they never share a list with this
        // controller.
        placesLayer.addItems(new ArrayList<>(places));
        userPointsLayer.addItems(new ArrayList<>(userPoints));
        locationLayer = new LocationLayer(map);
        // The location layer is shown only once a location has arrived; otherwise updateLocation
        // turns it on later.
        locationLayer.setEnabled(lastLocation != null);
        if (lastLocation != null) {
            locationLayer.setPosition(lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAccuracy());
        }
        // The long-press layer is added first and the location layer last.
        map.layers().add(new LongPressLayer(map));
        map.layers().add(userPointsLayer);
        map.layers().add(placesLayer);
        map.layers().add(locationLayer);
        views.container.setBackgroundColor(Color.TRANSPARENT);
    }

    private boolean openPlace(MarkerInterface item) {
        // The uid is the row map that fill stored. Returning false, on a screen without
        // MarkerCallbacks or for any other uid, leaves the tap unhandled by this layer.
        if (!(activity instanceof MarkerCallbacks) || !(((MarkerItem) item).getUid() instanceof HashMap)) return false;
        @SuppressWarnings("unchecked")
        HashMap<String, String> row = (HashMap<String, String>) ((MarkerItem) item).getUid();
        ((MarkerCallbacks) activity).showMarker(new Marker(row));
        return true;
    }

    /**
     * Draws a 24 by 24 pixel marker: a white disc of radius 12 with a radius 9 disc of the given
     * colour on top, leaving a 3 pixel white ring. HotspotPlace.CENTER puts its middle on the
     * point.
     */
    private static Bitmap dot(int color) {
        Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawCircle(12, 12, 12, paint);
        paint.setColor(color);
        canvas.drawCircle(12, 12, 9, paint);
        return bitmap;
    }

    public void setMapReady(boolean mapReady) {
        this.mapReady = mapReady;
    }

    public boolean isMapReady() {
        return mapReady;
    }

    public void unlock(int mapId) {
        views.routeButton.setAlpha(1f);
    }

    /**
     * Back to the plain map: every control shown, relations and results closed.
     */
    public void resetControls() {
        views.relationsCard.setVisibility(View.GONE);
        // The big controls hide for either search or a pop-up; the compass and 3D buttons hide for
        // search only.
        views.bigCircles.setVisibility(searchOpen || popUpShown ? View.GONE : View.VISIBLE);
        views.compassContainer.setVisibility(searchOpen ? View.GONE : View.VISIBLE);
        views.container3D.setVisibility(searchOpen ? View.GONE : View.VISIBLE);
        // Puts the toolbar back at its untranslated position.
        views.toolbar.setTranslationY(0);
    }

    public void zoomBy(int levels) {
        Map map = activity.getMap();
        MapPosition position = map.getMapPosition();
        // Each level doubles or halves the scale: from 4096, zoomBy(1) gives 8192 and zoomBy(-1)
        // gives 2048.
        position.setScale(position.getScale() * Math.pow(2, levels));
        map.setMapPosition(position);
        map.updateMap(true);
    }

    public void centerOn(double latitude, double longitude) {
        Map map = activity.getMap();
        MapPosition position = map.getMapPosition();
        position.setPosition(latitude, longitude);
        map.setMapPosition(position);
        map.updateMap(true);
    }

    /**
     * The current position: kept for my position, shown by the location layer.
     */
    public void updateLocation(Location location) {
        // The location is stored even before the layers exist; onMapLoaded then applies it.
        lastLocation = location;
        if (locationLayer != null) {
            locationLayer.setEnabled(true);
            locationLayer.setPosition(location.getLatitude(), location.getLongitude(), location.getAccuracy());
            activity.getMap().updateMap(true);
        }
    }

    /**
     * Places shown on the map (search results or a category); a tap opens the place's sheet.
     */
    public void showPlaces(SparseArray<HashMap<String, String>> rows) {
        fill(places, placesLayer, rows);
    }

    public void showUserPoints(SparseArray<HashMap<String, String>> rows) {
        fill(userPoints, userPointsLayer, rows);
    }

    public void clearPlaces() {
        fill(places, placesLayer, new SparseArray<HashMap<String, String>>());
    }

    private void fill(List<MarkerInterface> items, ItemizedLayer layer, SparseArray<HashMap<String, String>> rows) {
        // The kept list is rebuilt from scratch, so each call replaces the previous markers rather
        // than adding to them.
        items.clear();
        // valueAt walks the rows in ascending key order.
        for (int i = 0; i < rows.size(); i++) {
            HashMap<String, String> row = rows.valueAt(i);
            try {
                // A missing coordinate makes parseDouble throw NullPointerException, and text such
                // as "abc" throws NumberFormatException. Both are RuntimeExceptions, so only that
                // row is dropped.
                GeoPoint point = new GeoPoint(Double.parseDouble(row.get("latitude")), Double.parseDouble(row.get("longitude")));
                // The row itself becomes the marker's uid, which openPlace reads back on a tap.
                items.add(new MarkerItem(row, row.get("name"), "", point));
            } catch (RuntimeException e) {
                // rows without usable coordinates are not drawn
            }
        }
        // Before onMapLoaded there is no layer, so only the list is updated.
        if (layer != null) {
            layer.removeAllItems(false);
            layer.addItems(new ArrayList<>(items));
            activity.getMap().updateMap(true);
        }
    }

    /**
     * Status bar height, the top padding of panels drawn over the map.
     */
    public int getMapPadding() {
        // getIdentifier returns 0 when the system has no such dimension, and the padding is then
        // 0.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Route mode (directions or navigator open): the route button shows it is active.
     */
    public void setRouteMode(boolean routeMode) {
        views.routeButton.setSelected(routeMode);
    }

    /**
     * Called as a route panel closes: route mode ends unless asked to stay.
     */
    public void setToolbarVisible(boolean visible) {
        // true keeps the route button selected; false ends route mode.
        setRouteMode(visible);
        resetControls();
    }

    public void showMessage(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    public void hideMenu() {
        views.bigCircles.setVisibility(View.GONE);
    }

    public void showMenu() {
        resetControls();
    }

    /**
     * The catalogue is opened to pick a route point; nothing on the map changes for it.
     */
    public void setCatalogVisible(boolean pickingFrom) {
    }

    public void setCatalogExpanded(boolean expanded) {
    }

    /**
     * A pop-up over the map hides the big controls until it closes.
     */
    public void setPopUpShown(boolean shown) {
        popUpShown = shown;
        resetControls();
    }

    public void setPathShown(boolean shown) {
        // A shown path counts as a pop-up for the controls.
        setPopUpShown(shown);
    }

    public void prepareInfoWindow() {
        // Clears the relations card and both result views before the info window opens.
        views.relationsCard.setVisibility(View.GONE);
        views.resultsList.setVisibility(View.GONE);
        views.noResults.setVisibility(View.GONE);
    }

    public void hideInfoWindow() {
        resetControls();
    }

    public void setSearchOpen(boolean open) {
        searchOpen = open;
        resetControls();
    }

    /**
     * After the search closed: results hidden, controls back.
     */
    public void updateSearchState(boolean open) {
        // Unlike setSearchOpen, closing here also hides the results list and the no-results text.
        searchOpen = open;
        if (!open) {
            views.resultsList.setVisibility(View.GONE);
            views.noResults.setVisibility(View.GONE);
        }
        resetControls();
    }

    /**
     * Takes the map's raw touches: a press held in place for LONG_PRESS_MS is a long press.
     */
    private class LongPressLayer extends MapInputLayer {
        private long downTime;
        private float downX, downY;

        LongPressLayer(Map map) {
            super(map);
        }

        @Override
        public void onInputEvent(Event e, MotionEvent motionEvent) {
            // The mask removes the pointer index, so multi-touch actions compare equal to their
            // plain codes.
            int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
            if (action == MotionEvent.ACTION_DOWN) {
                downTime = motionEvent.getTime();
                downX = motionEvent.getX();
                downY = motionEvent.getY();
            } else if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_CANCEL) {
                downTime = 0;
            } else if (action == MotionEvent.ACTION_UP && downTime > 0) {
                boolean held = motionEvent.getTime() - downTime >= LONG_PRESS_MS;
                // Example: down at time 1000 at (100, 200) and up at 1700 at (110, 205). 700 ms is
                // at least 600 and both moves are under 20 pixels, so this is a long press at the
                // down point.
                boolean still = Math.abs(motionEvent.getX() - downX) < 20 && Math.abs(motionEvent.getY() - downY) < 20;
                downTime = 0;
                if (held && still) {
                    // The down position, not the up position, is converted to coordinates.
                    GeoPoint point = map().viewport().fromScreenPoint(downX, downY);
                    activity.onMapLongPress(point.getLatitude(), point.getLongitude());
                }
            }
        }
    }

    public static String formatPoint(double latitude, double longitude) {
        // Locale.US keeps the decimal separator a dot on any device, and four decimals turn
        // 52.520008, 13.404954 into "52.5200, 13.4050".
        return String.format(Locale.US, "%.4f, %.4f", latitude, longitude);
    }
}
