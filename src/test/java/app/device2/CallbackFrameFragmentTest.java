package app.device2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import geo.GeoMath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import playservices.PlayServicesStandIn;
import playservices.maps.StandInMap;
import playservices.maps.StandInMarker;

@RunWith(RobolectricTestRunner.class)
public class CallbackFrameFragmentTest {

    @Test
    public void mapFragmentDeliversTheMapAndTheScreensHelpersActOnIt() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PlayServicesStandIn.install(activity);
        FrameLayout container = new FrameLayout(activity);
        container.setId(View.generateViewId());
        activity.setContentView(container);
        CallbackFrameFragment fragment = new CallbackFrameFragment();
        activity.getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commitNow();

        // The screens ask for the map only when MapUtils finds Play services.
        assertTrue(MapUtils.isPlayServicesAvailable(activity));
        GoogleMap[] ready = new GoogleMap[1];
        fragment.getMapAsync(map -> ready[0] = map);
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = ready[0];
        assertNotNull(map);
        // The touch layer wraps the map's own view.
        assertSame(fragment.pageView, fragment.contentView.getParent());

        // The screens' camera and icon helpers: zoom three levels below the maximum on a position.
        LatLng position = new LatLng(25.0330, 121.5654);
        map.moveCamera(GeoMath.zoomTo(position, map.getMaxZoomLevel() - 3));
        Bitmap icon = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888);
        Marker marker = map.addMarker(new MarkerOptions().position(position).title("GT120B-EEFF").icon(GeoMath.toIcon(icon)));
        marker.setTag("00:11:22:33:EE:FF");

        StandInMap standIn = StandInMap.latest;
        assertEquals(18f, standIn.camera.zoom, 0f);
        assertEquals(position, standIn.camera.target);
        StandInMarker added = standIn.markers.get(0);
        assertEquals("GT120B-EEFF", added.title);
        assertEquals("00:11:22:33:EE:FF", added.tag);
        assertSame(icon, added.icon);
        // MapUtils reads the map centre back through the projection.
        Point centre = new Point(standIn.view.getWidth() / 2, standIn.view.getHeight() / 2);
        LatLng back = MapUtils.toLatLng(centre, map);
        assertEquals(position.latitude, back.latitude, 1e-4);
        assertEquals(position.longitude, back.longitude, 1e-4);
    }
}
