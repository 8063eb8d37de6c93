package com.pelvador.igotugps.ui.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.pelvador.igotugps.R;
import com.pelvador.igotugps.Start;
import com.pelvador.qbsdk.blekit.profile.client.zaldeza.GtModel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.database.DeviceRecord;
import app.database.GtDbManager;
import app.database.RouteDatabase;
import app.database.Track;
import app.database.Waypoint;
import app.device.DeviceInfo;
import app.device2.ConnectDialogFragment;
import app.device2.ListDialogFragment;
import app.device2.MultiChoiceDialogFragment;
import device.store.DeviceRepository;
import playservices.maps.StandInMap;

// The route viewer as the home menu's "view data" opens it, for a stored G2S whose download left
// two sessions over four days in gtlogger.db.
@RunWith(RobolectricTestRunner.class)
public class DataViewActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Waypoint> stored = new ArrayList<>();
    private DeviceInfo device;
    private long rowId;

    @Before
    public void storeTracker() throws Exception {
        // a fresh process: no database handle of an earlier test
        GtDbManager.instance.dbHelper = null;
        RouteDatabase.devicesLoaded = false;
        Start.advertise("");
        // the app runs (with its service); the wizard stores a G2S
        Start.launch();
        Start.storeDevice(app, "G2S");
        device = new DeviceRepository(app).devices.get(0);
    }

    @After
    public void end() {
        Start.end();
    }

    private void download() {
        DeviceRecord record = new DeviceRecord(GtModel.G2S);
        record.deviceId = device.uniqueId;
        RouteDatabase.addDeviceItem(null, record, false);
        rowId = RouteDatabase.getDeviceRowId(device.uniqueId);
        // session 1: May 14 (3 points), May 15 morning (2); session 2: May 15 afternoon (4, the
        // second a marked point), May 31 (2), June 1 (2)
        points(1, 4, 14, 10, 3);
        points(1, 4, 15, 9, 2);
        points(2, 4, 15, 15, 4);
        stored.get(6).flags = 0x10;
        points(2, 4, 31, 8, 2);
        points(2, 5, 1, 8, 2);
        RouteDatabase.addWaypoints(null, rowId, stored);
    }

    private void points(int session, int month, int day, int hour, int n) {
        Calendar time = Calendar.getInstance();
        time.clear();
        time.set(2024, month, day, hour, 0);
        for (int i = 0; i < n; i++) {
            Waypoint p = new Waypoint();
            p.setTime(time.getTimeInMillis() + i * 60000L);
            p.setLatitude(25.0 + stored.size() * 0.002);
            p.setLongitude(121.5 + day * 0.01);
            p.setAltitude(10 + i);
            p.setSpeed(i + 1);
            p.sessionId = session;
            // as the download leaves it: the distance from the session's point before
            Waypoint before = stored.isEmpty() ? null : stored.get(stored.size() - 1);
            p.distance = before != null && before.sessionId == session ? before.distanceTo(p) : 0;
            stored.add(p);
        }
    }

    // A route's row: its length (point to point) and its number of points.
    private String row(int from, int to) {
        double metres = 0;
        for (int i = from + 1; i < to; i++) {
            metres += stored.get(i - 1).distanceTo(stored.get(i));
        }
        return String.format(Locale.US, "%.2f km / %d points", metres / 1000, to - from);
    }

    private DataViewActivity open() throws Exception {
        // the home menu's "view data"
        Intent intent = new Intent(app, DataViewActivity.class).putExtra("devItem", device.toString());
        DataViewActivity activity = Robolectric.buildActivity(DataViewActivity.class, intent).setup().get();
        await(() -> activity.loadCount >= 3);
        return activity;
    }

    private static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            Start.run(100);
        }
        assertTrue(done.getAsBoolean());
    }

    private static RouteListFragment page(DataViewActivity activity, int position) {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(position);
        Start.run(100);
        return (RouteListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
    }

    private static List<String> rows(RouteListFragment page) {
        page.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        page.recyclerView.layout(0, 0, 720, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < page.recyclerView.getChildCount(); i++) {
            View row = page.recyclerView.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.txtDistance)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.txtPoints)).getText());
        }
        Collections.sort(rows);
        return rows;
    }

    private static List<String> sorted(String... rows) {
        List<String> list = new ArrayList<>(List.of(rows));
        Collections.sort(list);
        return list;
    }

    private static View row(RouteListFragment page, int points) {
        rows(page);
        for (int i = 0; i < page.adapter.getItemCount(); i++) {
            if (page.adapter.getItem(i).getCount() == points) {
                return page.recyclerView.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("no route of " + points + " points");
    }

    private List<Long> timesOf(List<Track> routes) {
        List<Long> times = new ArrayList<>();
        for (Waypoint p : stored) {
            for (Track route : routes) {
                if (p.getTime() >= route.getStartTime() && p.getTime() <= route.getEndTime()) {
                    times.add(p.getTime());
                }
            }
        }
        Collections.sort(times);
        return times;
    }

    // The edit menu of the shown page, its entry, then the routes chosen in the export dialog; the
    // shared file's text.
    private String export(DataViewActivity activity, RouteListFragment page, int entry, int... routes) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_edit_route);
        Start.run(100);
        ListDialogFragment menu = (ListDialogFragment) page.getChildFragmentManager().findFragmentByTag("OPTION_MENU");
        ListView list = menu.dialog.getListView();
        list.performItemClick(null, entry, entry);
        Start.run(100);
        if (routes.length > 0) {
            MultiChoiceDialogFragment choice = (MultiChoiceDialogFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag("OPTION_MENU_EXPORT");
            for (int route : routes) {
                choice.dialog.getListView().performItemClick(null, route, route);
            }
            choice.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // the provider's root "external" is the app's external files folder (xml/file_paths)
        assertEquals("/external/", uri.getPath().substring(0, 10));
        File file = new File(app.getExternalFilesDir(null), uri.getPath().substring(10));
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static List<Long> times(String text, String regex, String format) throws Exception {
        SimpleDateFormat utc = new SimpleDateFormat(format, Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<Long> times = new ArrayList<>();
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) {
            times.add(utc.parse(m.group(1)).getTime());
        }
        Collections.sort(times);
        return times;
    }

    // The day, week and month tabs list the routes (per session) with their distance and points.
    @Test
    public void tabsListTheRoutesOfEachPeriod() throws Exception {
        download();
        DataViewActivity activity = open();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals("Day", tabs.getTabAt(0).getText().toString());
        assertEquals("Week", tabs.getTabAt(1).getText().toString());
        assertEquals("Month", tabs.getTabAt(2).getText().toString());
        assertEquals(sorted(row(0, 3), row(3, 5), row(5, 9), row(9, 11), row(11, 13)), rows(page(activity, 0)));
        assertEquals(sorted(row(0, 5), row(5, 9), row(9, 13)), rows(page(activity, 1)));
        assertEquals(sorted(row(0, 5), row(5, 11), row(11, 13)), rows(page(activity, 2)));
    }

    // A chosen route's points go on the map (centred on them, the marked point as a marker) and on
    // the route overlay; the slider moves the tip from the first point to the last.
    @Test
    public void choosingARouteShowsItsPointsAndTheSliderMovesTheTip() throws Exception {
        download();
        DataViewActivity activity = open();
        row(page(activity, 0), 4).performClick();
        await(() -> activity.routeView.points != null && activity.locations.size() == 4);
        List<Waypoint> route = stored.subList(5, 9);
        for (int i = 0; i < 4; i++) {
            assertEquals(route.get(i).getTime(), activity.locations.get(i).getTime());
        }
        StandInMap map = StandInMap.latest;
        assertEquals(1, map.markers.size());
        assertEquals(new LatLng(route.get(1).getLatitude(), route.get(1).getLongitude()), map.markers.get(0).position);
        assertEquals((route.get(0).getLatitude() + route.get(3).getLatitude()) / 2, map.camera.target.latitude, 1e-6);
        Point first = screen(activity, route.get(0));
        Point last = screen(activity, route.get(3));
        assertEquals(first, activity.routeView.points[0]);
        assertEquals(last, activity.routeView.points[activity.routeView.points.length - 1]);

        activity.timeSlider.setValue(0f);
        assertTip(activity, first, "3.6");
        activity.timeSlider.setValue(1f);
        assertTip(activity, last, "14.4");
    }

    private static Point screen(DataViewActivity activity, Waypoint p) {
        return activity.mapController.getProjection().toScreenLocation(new LatLng(p.getLatitude(), p.getLongitude()));
    }

    private static void assertTip(DataViewActivity activity, Point at, String speed) {
        assertEquals(View.VISIBLE, activity.routeTip.getVisibility());
        assertEquals(at.x, activity.locIndicator.getX() + activity.locIndicator.getWidth() / 2, 1);
        assertEquals(at.y, activity.locIndicator.getY() + activity.locIndicator.getHeight() / 2, 1);
        assertEquals(speed, activity.speedText.getText().toString());
    }

    // Two day routes exported as GPX, and a week route (two days of session 1) as CSV: each file
    // holds exactly the routes' points.
    @Test
    public void exportWritesTheChosenRoutesPoints() throws Exception {
        download();
        DataViewActivity activity = open();
        RouteListFragment day = page(activity, 0);
        String gpx = export(activity, day, 0, 0, 1);
        assertEquals(timesOf(day.adapter.getItems().subList(0, 2)),
                times(gpx, "<time>([^<]+)</time>\\n(?:<type>[^<]*</type>\\n)?<sat>", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

        RouteListFragment week = page(activity, 1);
        int index = week.adapter.getItems().indexOf(week.adapter.getItems().stream().filter(t -> t.getCount() == 5).findFirst().get());
        String csv = export(activity, week, 1, index);
        assertEquals(timesOf(List.of(week.adapter.getItem(index))), times(csv, "\"=\"\"([^\"]+)\"\"\"", "yyyy-MM-dd HH:mm:ss'Z'"));
        assertEquals(5, csv.split("\n").length - 1);
    }

    // Deleting the chosen route removes its points from the database and its row from the lists.
    @Test
    public void deletingARouteRemovesItsPoints() throws Exception {
        download();
        DataViewActivity activity = open();
        RouteListFragment day = page(activity, 0);
        row(day, 3).performClick();
        await(() -> activity.locations.size() == 3);
        shadowOf(activity).clickMenuItem(R.id.action_edit_route);
        Start.run(100);
        ListDialogFragment menu = (ListDialogFragment) day.getChildFragmentManager().findFragmentByTag("OPTION_MENU");
        menu.dialog.getListView().performItemClick(null, 2, 2);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> day.adapter.getItemCount() == 4 && activity.loadCount >= 6);

        List<Waypoint> left = RouteDatabase.queryWaypoints(rowId, null, null, null, 0, 0, 0, 0).waypoints;
        assertEquals(stored.size() - 3, left.size());
        Waypoint firstDeleted = stored.get(0);
        assertTrue(left.stream().noneMatch(p -> p.getTime() <= firstDeleted.getTime() + 120000L));
        assertEquals(sorted(row(3, 5), row(5, 9), row(9, 11), row(11, 13)), rows(day));
        assertEquals(sorted(row(3, 5), row(5, 9), row(9, 13)), rows(page(activity, 1)));
    }

    // A tracker with nothing downloaded: every tab is empty, and the day tab offers a download that
    // opens the command dialog on that tracker.
    @Test
    public void deviceWithoutPointsShowsEmptyTabsAndOffersDownload() throws Exception {
        DataViewActivity activity = open();
        for (int i = 0; i < 3; i++) {
            assertEquals(0, page(activity, i).adapter.getItemCount());
        }
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(offer);
        assertEquals(app.getString(R.string.str_msg_download_data), shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.run(100);
        ConnectDialogFragment download = (ConnectDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DialogConnect");
        assertEquals(ConnectDialogFragment.ConnectCommand.DOWNLOAD_DATA, download.command);
        assertEquals(device.uniqueId, download.deviceInfo.uniqueId);
    }
}
