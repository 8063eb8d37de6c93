package app.selsara;

import static app.dralania.GtwProfileTest.TRACKER_1;
import static app.dralania.GtwProfileTest.TRACKER_2;
import static app.dralania.GtwProfileTest.latitudes;
import static app.dralania.GtwProfileTest.scanEntry;
import static app.dralania.GtwProfileTest.trackerBlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvador.igotugps.R;
import com.pelvador.igotugps.Start;

import app.device.DeviceInfo;
import app.device2.ListDialogFragment;
import device.store.DeviceRepository;
import standin.StandInDevice;
import standin.StandInGw1;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The GW1 data view from the start, with a stored GW1 whose stand-in's scan log holds two
 * trackers: opened with the Intent the home menu's "view data" sends, it lists both, and a row's
 * menu reaches the scan map, the route viewer and a download through the GW1.
 */
@RunWith(RobolectricTestRunner.class)
public class Gw1DataViewTest {
    static final String GW1 = "00:18:8C:77:00:02";
    static final long FIX_1 = 1715767200L;
    static final long FIX_2 = 1715770800L;

    final Application app = RuntimeEnvironment.getApplication();
    StandInGw1 gw1;
    AppCompatActivity view;
    RecyclerView list;

    @Before
    public void openDataView() throws Exception {
        Start.storeDevice(app, "GW1@" + GW1);
        Start.advertise("");
        gw1 = StandInGw1.install(app, GW1);
        gw1.addScanEntry(0, scanEntry(TRACKER_1, FIX_1, 250330000, 1215654000));
        gw1.addScanEntry(2, scanEntry(TRACKER_2, FIX_2, -338688000, 1512093000));
        // its trackers' log: one block of each
        gw1.memory.write(0x080000, trackerBlock(0x8C720011, 10, 250330000));
        gw1.memory.write(0x080080, trackerBlock(0x8C730022, 11, -338688000));
        byte[] auth = new byte[18];
        StandInDevice.put(auth, 12, 2, 4);
        gw1.memory.setRegister(0xFFFFFE, auth);
        gw1.memory.setRegister(0xFFFFFF, 2);
        // the home menu's "view data" on a GW1: the data view comes to the front, the home screen
        // (which scans while it is resumed) goes to the back
        Start.launch().pause().stop();
        DeviceInfo stored = new DeviceRepository(app).findByAddress(GW1);
        Intent intent = new Intent().setClassName(app, "com.pelvador.igotugps.ui.selsara.SelsaRaActivity")
                .putExtra("devItem", stored.toString());
        view = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(AppCompatActivity.class), intent).setup().get();
        Start.run(500);
        // first visit: the "download?" prompt; Cancel connects to the GW1 and reads its scan log
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Start.run(6000);
        list = view.findViewById(R.id.recycleViewDeviceList);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
    }

    @After
    public void end() {
        Start.end();
    }

    // Both trackers are listed, each with the time of its last position.
    @Test
    public void listsTheTrackersTheGw1HasSeen() {
        assertEquals(2, list.getAdapter().getItemCount());
        List<String> times = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            times.add(text(i, R.id.txtLastLocationTime));
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        assertTrue(times.contains(format.format(FIX_1 * 1000)));
        assertTrue(times.contains(format.format(FIX_2 * 1000)));
    }

    // A row's menu: "find" opens the GW1 scan map and "view data" the route viewer, each with the
    // GW1 and the tracker with its last position.
    @Test
    public void rowMenuOpensTheScanMapAndTheRouteViewer() throws Exception {
        int row = rowOf(TRACKER_1);
        Intent map = choose(row, 0);
        assertEquals("com.pelvador.igotugps.ui.scanmap.GW1ScanMapActivity", map.getComponent().getClassName());
        assertEquals(GW1, new JSONObject(map.getStringExtra("gw1DeviceItem")).getString("address"));
        assertTrue(map.getStringExtra("devItem").contains(TRACKER_1));
        assertEquals(25.033, DeviceInfo.fromJson(map.getStringExtra("devItem")).lastPosition.getLatitude(), 1e-6);

        Intent route = choose(row, 1);
        assertEquals("com.pelvador.igotugps.ui.route.DataViewActivity", route.getComponent().getClassName());
        assertTrue(route.getStringExtra("devItem").contains(TRACKER_1));
        assertEquals(GW1, new JSONObject(route.getStringExtra("gw1DevItem")).getString("address"));
    }

    // "Download data": the GW1 fetches TRACKER_1's log (command 182 with its address), then the
    // app downloads the trackers' log from the GW1 and stores TRACKER_1's points.
    @Test
    public void rowMenuDownloadsTheTrackersPointsThroughTheGw1() {
        list.findViewHolderForAdapterPosition(rowOf(TRACKER_1)).itemView.performClick();
        Start.run(200);
        menu().dialog.getListView().performItemClick(null, 2, 2);
        Start.run(20000);
        byte[] command = gw1.lastFrame(182);
        assertNotNull(command);
        assertEquals(0x8C720011L, StandInDevice.getInt(command, 4) & 0xFFFFFFFFL);
        assertEquals(2, latitudes(TRACKER_1).size());
    }

    private ListDialogFragment menu() {
        Fragment fragment = view.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        return (ListDialogFragment) fragment.getChildFragmentManager().findFragmentByTag("OPTION_MENU");
    }

    private String text(int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private int rowOf(String address) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // the row's name ends with the address's last four digits
            if (text(i, R.id.txtName).endsWith(address.replace(":", "").substring(8))) {
                return i;
            }
        }
        throw new AssertionError(address + " not listed");
    }

    // taps the row, then the menu item; the activity it starts
    private Intent choose(int row, int item) {
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        Start.run(200);
        menu().dialog.getListView().performItemClick(null, item, item);
        Start.run(200);
        Intent started = shadowOf(view).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }
}
