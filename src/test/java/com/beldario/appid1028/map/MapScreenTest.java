package com.beldario.appid1028.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.beldario.appid1028.R;
import com.beldario.appid1028.activities.SearchGlActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.BoundingBox;
import org.oscim.core.MapPosition;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    @Before
    public void setUp() {
        MapFixture.configure();
    }

    @Test
    public void installedRegionMapIsTheBaseMapCentredOnTheRegion() throws Exception {
        MapFixture.installRegionMap(null);
        SearchGlActivity activity = MapFixture.launch(null);

        BoundingBox box = MapFixture.baseMapBox(activity);
        assertNotNull(box);
        assertEquals(45.99, box.getMinLatitude(), 0.01);
        assertEquals(14.60, box.getMaxLongitude(), 0.01);
        MapPosition position = activity.getMap().getMapPosition();
        assertEquals(46.0511, position.getLatitude(), 1e-4);
        assertEquals(14.5051, position.getLongitude(), 1e-4);
        assertEquals(View.GONE, activity.findViewById(R.id.open_gl_download_toolbar).getVisibility());
    }

    @Test
    public void intentPointCentresTheMapOnce() throws Exception {
        MapFixture.installRegionMap(null);
        Intent intent = new Intent(MapFixture.app(), SearchGlActivity.class)
                .putExtra("latitude", 46.02).putExtra("longitude", 14.45).putExtra("zoom", 16);
        SearchGlActivity activity = MapFixture.launch(intent);

        MapPosition position = activity.getMap().getMapPosition();
        assertEquals(46.02, position.getLatitude(), 1e-4);
        assertEquals(14.45, position.getLongitude(), 1e-4);
        assertEquals(16, position.getZoomLevel());
        activity.loadMap(activity.getOfflineMapPath());
        assertEquals(46.0511, activity.getMap().getMapPosition().getLatitude(), 1e-4);
    }

    @Test
    public void withoutRegionMapTheWorldMapShowsAndTheToolbarTheSize() {
        SearchGlActivity activity = MapFixture.launch(null);

        BoundingBox box = MapFixture.baseMapBox(activity);
        assertNotNull(box);
        assertTrue(box.getMaxLatitude() - box.getMinLatitude() > 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.open_gl_download_toolbar).getVisibility());
        assertEquals("12.00 Mb", ((TextView) activity.findViewById(R.id.open_gl_download_status)).getText().toString());
    }

    @Test
    public void zoomButtonsChangeTheZoomByOneLevel() {
        SearchGlActivity activity = MapFixture.launch(null);
        int zoom = activity.getMap().getMapPosition().getZoomLevel();

        activity.findViewById(R.id.open_gl_plus).performClick();
        assertEquals(zoom + 1, activity.getMap().getMapPosition().getZoomLevel());
        activity.findViewById(R.id.open_gl_minus).performClick();
        activity.findViewById(R.id.open_gl_minus).performClick();
        assertEquals(zoom - 1, activity.getMap().getMapPosition().getZoomLevel());
    }

    @Test
    public void compassTurnsNorthAndThe3dButtonTogglesTilt() {
        SearchGlActivity activity = MapFixture.launch(null);
        MapPosition position = activity.getMap().getMapPosition();
        position.setBearing(90);
        activity.getMap().setMapPosition(position);

        activity.findViewById(R.id.open_gl_compass).performClick();
        assertEquals(0, activity.getMap().getMapPosition().getBearing(), 1e-3);
        activity.findViewById(R.id.open_gl_3d).performClick();
        assertTrue(activity.getMap().getMapPosition().getTilt() > 0);
        activity.findViewById(R.id.open_gl_3d).performClick();
        assertEquals(0, activity.getMap().getMapPosition().getTilt(), 1e-3);
    }

    @Test
    public void myPositionCentresOnTheLastLocationOrSaysItIsNotFound() {
        SearchGlActivity activity = MapFixture.launch(null);
        activity.findViewById(R.id.open_gl_my_position).performClick();
        assertEquals(activity.getString(R.string.map_my_position_not_found), ShadowToast.getTextOfLatestToast());

        shadowOf(MapFixture.app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.03);
        fix.setLongitude(14.52);
        fix.setAccuracy(5);
        shadowOf((LocationManager) activity.getSystemService(LOCATION)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        SearchGlActivity resumed = MapFixture.launch(null);
        resumed.findViewById(R.id.open_gl_my_position).performClick();
        assertEquals(46.03, resumed.getMap().getMapPosition().getLatitude(), 1e-4);
        assertEquals(14.52, resumed.getMap().getMapPosition().getLongitude(), 1e-4);
    }

    private static final String LOCATION = android.content.Context.LOCATION_SERVICE;
}
