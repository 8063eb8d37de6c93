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

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.pelvador.igotugps.R;
import com.pelvador.igotugps.Start;

import app.device2.CallbackFrameFragment;
import app.pedometer.AddressConverter;
import device.store.DeviceRepository;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import playservices.maps.StandInMap;
import playservices.maps.StandInMarker;
import standin.StandInDevice;
import standin.StandInGw1;
import standin.StandInTracker;

// The scan maps as the home screen opens them, after the app's start: the phone's scan map with a
// stored G2S and a GT600B advertising their positions (0x09F7) and the phone at a GPS fix; the GW1's
// scan map with a stored GW1 whose scan log holds two trackers.
@RunWith(RobolectricTestRunner.class)
public class ScanMapTest {
    private static final String G2S = "00:18:8C:73:00:01";
    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<?> screen;

    // The user leaves the screen (its refresh timer stops) and the app ends.
    @After
    public void end() {
        screen.pause();
        Start.run(1000);
        screen.stop().destroy();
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

    // The map's view and each of its parents show once the screen is up.
    void assertMapShows() {
        CallbackFrameFragment map = (CallbackFrameFragment) ((FragmentActivity) screen.get()).getSupportFragmentManager().findFragmentById(R.id.map);
        for (View view = map.contentView; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            assertEquals(view.toString(), View.VISIBLE, view.getVisibility());
            assertEquals(view.toString(), 1f, view.getAlpha(), 0f);
        }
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
        screen = Robolectric.buildActivity(ScanMapActivity.class, new Intent(app, ScanMapActivity.class)).setup();
        Start.run(1000);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(25.0330);
        here.setLongitude(121.5654);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        waitFor(() -> marker("G2S-0001") != null && marker("GT600B-0002") != null);
        return (ScanMapActivity) screen.get();
    }

    // The map shows; each device gets a marker at its advertised position, with its distance from
    // the phone and its signal; the stored one has the known-device icon.
    @Test
    public void marksEachDeviceAtItsAdvertisedPositionWithDistanceAndSignal() throws Exception {
        openScanMap();
        assertMapShows();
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

    // The GW1 scan map connects to the GW1, reads its scan log and marks each tracker at its fix on
    // the map, which shows.
    @Test
    public void gw1ScanMapMarksTheTrackersOfTheGw1ScanLog() throws Exception {
        Start.advertise("");
        StandInGw1 gw1 = StandInGw1.install(app, "00:18:8C:77:00:02");
        gw1.addScanEntry(0, scanEntry("00:18:8C:72:00:11", 250330000, 1215654000));
        gw1.addScanEntry(1, scanEntry("00:18:8C:73:00:22", -338688000, 1512093000));
        Start.launch();
        Start.storeDevice(app, "GW1@" + gw1.address);
        Intent intent = new Intent(app, GW1ScanMapActivity.class)
                .putExtra("gw1DeviceItem", new DeviceRepository(app).findByAddress(gw1.address).toString());
        screen = Robolectric.buildActivity(GW1ScanMapActivity.class, intent).setup();
        waitFor(() -> marker("GT600B-0011") != null && marker("G2S-0022") != null);
        assertEquals(new LatLng(25.033, 121.5654), marker("GT600B-0011").position);
        assertEquals(new LatLng(-33.8688, 151.2093), marker("G2S-0022").position);
        assertMapShows();
    }

    // 30-byte scan entry (GW1 command 34): rssi, receive time, address, fix time, lat, lon, battery
    static byte[] scanEntry(String address, int lat, int lon) {
        byte[] e = new byte[30];
        e[0] = -60;
        StandInDevice.put(e, 2, System.currentTimeMillis() / 1000, 4);
        StandInDevice.put(e, 6, AddressConverter.macToLong(address), 6);
        StandInDevice.put(e, 14, System.currentTimeMillis() / 1000 - 60, 4);
        StandInDevice.put(e, 18, lat, 4);
        StandInDevice.put(e, 22, lon, 4);
        e[26] = 80;
        return e;
    }
}
