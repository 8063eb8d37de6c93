package com.pelvador.igotugps.ui.scanmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.pelvador.igotugps.R;
import com.pelvador.igotugps.Start;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import playservices.maps.StandInMap;
import playservices.maps.StandInMarker;
import standin.StandInTracker;

// The scan map as the home menu opens it, after the app's start: a stored G2S and a GT600B advertise
// their positions (0x09F7), the phone has a GPS fix.
@RunWith(RobolectricTestRunner.class)
public class ScanMapTest {
    private static final String G2S = "00:18:8C:73:00:01";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void end() {
        Start.end();
    }

    // The screen redraws the devices every 2 s on its own timer thread.
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            Start.run(200);
        }
        assertTrue(done.getAsBoolean());
    }

    static StandInMarker marker(String title) {
        for (StandInMarker m : StandInMap.latest.markers) {
            if (title.equals(m.title)) {
                return m;
            }
        }
        return null;
    }

    private ScanMapActivity openScanMap() throws Exception {
        Start.advertise("");
        long now = System.currentTimeMillis() / 1000;
        StandInTracker.install(app, "G2S", G2S).setPosition(now, 25.0340, 121.5645);
        StandInTracker.install(app, "GT600B", "00:18:8C:72:00:02").setPosition(now, 25.0478, 121.5170);
        Start.launch();
        Start.storeDevice(app, "G2S@" + G2S);
        ScanMapActivity activity = Robolectric.buildActivity(ScanMapActivity.class, new Intent(app, ScanMapActivity.class)).setup().get();
        Start.run(1000);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(25.0330);
        here.setLongitude(121.5654);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        waitFor(() -> marker("G2S-0001") != null && marker("GT600B-0002") != null);
        return activity;
    }

    // Each device gets a marker at its advertised position, with its distance from the phone and
    // its signal; the stored one has the known-device icon.
    @Test
    public void marksEachDeviceAtItsAdvertisedPositionWithDistanceAndSignal() throws Exception {
        openScanMap();
        StandInMarker g2s = marker("G2S-0001");
        assertEquals(25.0340, g2s.position.latitude, 1e-6);
        assertEquals(121.5645, g2s.position.longitude, 1e-6);
        assertTrue(g2s.snippet, g2s.snippet.endsWith("\n143.25 m\nRSSI -60 dBm"));
        StandInMarker gt600b = marker("GT600B-0002");
        assertEquals(25.0478, gt600b.position.latitude, 1e-6);
        assertTrue(gt600b.snippet, gt600b.snippet.contains("\n5.") && gt600b.snippet.contains(" km\n"));
    }

    // Choosing a marker centres the map on the device and shows it in the card with its distance
    // and signal.
    @Test
    public void choosingADeviceCentresTheMapOnIt() throws Exception {
        ScanMapActivity activity = openScanMap();
        StandInMarker gt600b = marker("GT600B-0002");
        StandInMap.latest.clickMarker(gt600b);
        Start.run(500);
        assertEquals(gt600b.position, StandInMap.latest.camera.target);
        View row = activity.deviceList.getChildAt(0);
        assertEquals(View.VISIBLE, activity.deviceListCard.getVisibility());
        assertEquals("GT600B-0002", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.txtDistance)).getText().toString().endsWith(" km"));
        assertEquals("-60 dBm", ((TextView) row.findViewById(R.id.txtRssi)).getText().toString());
    }
}
