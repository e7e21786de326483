/*
 * Tests how the map screen chooses and positions its base map, after MapFixture applies region
 * 1028's configuration before each test. With the region map installed, the base layer reads that
 * file and the view centres on the region. Without it, a wider world map shows and the download
 * toolbar gives the size to fetch. Further tests check that an intent's point overrides the region
 * centre only at launch, and that the zoom-plus button adds exactly one level.
 */
package com.beldario.appid1028.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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

        // A minimum latitude near 45.99 shows the base layer reads the region file rather than the
        // world map.
        assertEquals(45.99, MapFixture.baseMapBox(activity).getMinLatitude(), 0.01);
        MapPosition position = activity.getMap().getMapPosition();
        assertEquals(46.0511, position.getLatitude(), 1e-4);
        assertEquals(14.5051, position.getLongitude(), 1e-4);
        // With the region map present, the download toolbar stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.open_gl_download_toolbar).getVisibility());
    }

    @Test
    public void intentPointCentresTheMapOnce() throws Exception {
        MapFixture.installRegionMap(null);
        SearchGlActivity activity = MapFixture.launch(new Intent(MapFixture.app(), SearchGlActivity.class)
                .putExtra("latitude", 46.02).putExtra("longitude", 14.45).putExtra("zoom", 16));

        MapPosition position = activity.getMap().getMapPosition();
        assertEquals(46.02, position.getLatitude(), 1e-4);
        assertEquals(14.45, position.getLongitude(), 1e-4);
        assertEquals(16, position.getZoomLevel());
        // Reloading the offline map recentres on the region, so the intent's point is applied only
        // once.
        activity.loadMap(activity.getOfflineMapPath());
        assertEquals(46.0511, activity.getMap().getMapPosition().getLatitude(), 1e-4);
    }

    @Test
    public void withoutRegionMapTheWorldMapShowsAndTheToolbarTheSize() {
        SearchGlActivity activity = MapFixture.launch(null);

        BoundingBox box = MapFixture.baseMapBox(activity);
        // A span of more than one degree of latitude is wider than the region file covers.
        assertTrue(box.getMaxLatitude() - box.getMinLatitude() > 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.open_gl_download_toolbar).getVisibility());
        // The toolbar shows the size with two decimals and the "Mb" suffix.
        assertEquals("12.00 Mb", ((TextView) activity.findViewById(R.id.open_gl_download_status)).getText().toString());
    }

    @Test
    public void zoomPlusRaisesTheZoomByOneLevel() {
        SearchGlActivity activity = MapFixture.launch(null);
        int zoom = activity.getMap().getMapPosition().getZoomLevel();

        activity.findViewById(R.id.open_gl_plus).performClick();
        // One click raises the zoom level from whatever the launch set by exactly one.
        assertEquals(zoom + 1, activity.getMap().getMapPosition().getZoomLevel());
        // the controls' tint leaves the circle resource itself white
        assertEquals(Color.WHITE, ((GradientDrawable) activity.getDrawable(R.drawable.circle)).getColor().getDefaultColor());
    }
}
