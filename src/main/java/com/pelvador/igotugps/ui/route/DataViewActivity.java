/*
 * Shows a device's recorded routes: a tabbed pager of route lists, and a map that draws the chosen
 * track with a time slider that moves a location indicator and a speed and altitude tip along it.
 * The list fragments report back through onRouteLoadStart, onPointsLoaded, onLoadFailed and
 * onSummaryLoaded. Loaded waypoints fill locations, routePoints and boundsBuilder together, then
 * updateRoute fits the camera and starts a RouteDrawTask on a new thread. Camera listeners, the
 * fling checker and mMsgHandler all lead back to updateRoute, which does nothing while the map is
 * missing or a drag or fling is active. buildSegments keeps only runs of on-screen points, and
 * findSelectedIndex maps the slider onto those runs.
 */
package com.pelvador.igotugps.ui.route;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.material.slider.Slider;
import com.google.android.material.tabs.TabLayout;
import com.pelvador.igotugps.R;
import com.pelvador.igotugps.ui.selsara.common.WorkoutRouteView;

import app.ble.profile.BleClientProfile;
import app.database.Track;
import app.database.Waypoint;
import app.device.DeviceInfo;
import app.device2.BackgroundExecutor;
import app.device2.CallbackFrameFragment;
import app.device2.ConnectDialogFragment;
import app.device2.MapUtils;
import android.app.ProgressDialog;
import app.gps.util.AppHelper;
import bitset.ConfigMarker;
import dataview.ActionClickListener;
import dataview.CameraIdleListener;
import dataview.CameraMoveScaleListener;
import dataview.CameraScaleListener;
import dataview.DataViewCallback;
import dataview.DismissDialogListener;
import dataview.DownloadDialogListener;
import dataview.LastLocationCallback;
import dataview.LastLocationInfoAdapter;
import dataview.LoadPointsTask;
import dataview.MapGestureListener;
import dataview.RouteDrawTask;
import dataview.RouteTabAdapter;
import dataview.SliderListener;
import dataview.ViewModelCallback;
import app.util.DisplayUtil;
import util.EnumTables;
import log.Logger;
import scalebar.MapScaleView;
import device.store.DeviceRepository2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DataViewActivity extends androidx.appcompat.app.AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnInfoWindowCloseListener, RouteListFragment.RouteListener,
        ViewPager.OnPageChangeListener, ConnectDialogFragment.ConnectDialogListener {

    public float zoomLevel = -1.0f;
    /**
     * Null until onMapReady runs, and stays null if Play services are unavailable, so every
     * map-dependent method checks it first.
     */
    public GoogleMap mapController = null;

    /**
     * Removed from the map whenever a new set of points arrives in onPointsLoaded.
     */
    public Marker lastLocationMarker = null;

    /**
     * Read from intent extras, or from saved state on recreation; the saved copy replaces the
     * extras.
     */
    public DeviceInfo deviceItem = null;
    /**
     * Optional; when present, onSummaryLoaded never offers the download prompt.
     */
    public DeviceInfo gw1DeviceItem = null;
    public boolean tabsHidden = false;

    /**
     * Parallel to locations: index i of each list refers to the same waypoint, so indices from
     * segments and findSelectedIndex are valid in both.
     */
    public final ArrayList<LatLng> routePoints = new ArrayList<>();
    public final ArrayList<Waypoint> locations = new ArrayList<>();
    /**
     * Last index chosen by findSelectedIndex; it is not written when that method returns -1.
     */
    public int curIndex;
    /**
     * Collects every loaded point for camera fitting; clearRoute replaces it so an earlier route's
     * points do not widen the next fit.
     */
    public LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

    public ImageView locIndicator;
    public TextView timeText, speedText, altitudeText, timeUnitText;
    public WorkoutRouteView routeView;
    public View routeTip;
    public MapScaleView scaleView;
    /**
     * Pixels per dp, from DisplayUtil.dpToPx(1).
     */
    public float density = 1.0f;

    public boolean m_bUseMetric = true;
    /**
     * While either of these flags is set, updateRoute returns at once; the fling checker clears
     * m_bIsFling and then asks for a redraw.
     */
    public boolean m_bIsDraging = false;
    public boolean m_bIsFling = false;
    /**
     * Non-null only while a fling poll is pending, so scheduleFlingCheck never starts a second
     * poll.
     */
    public Runnable m_MapFlingTimeChecker;
    public Handler mMsgHandler;
    /**
     * Map coordinate under the screen's top-left corner at the previous poll.
     */
    public LatLng lastFlingCenter;
    public final double zoomThreshold = 5.0f;

    public boolean resumed = false;
    /**
     * Set once the download prompt has been shown, and saved across recreation so the prompt is
     * not offered twice.
     */
    public boolean mAskDownload = false;
    /**
     * Counts onSummaryLoaded calls; the loading dialog closes at the third.
     */
    public int loadCount = 0;
    public ProgressDialog loadingDialog;
    public RouteTabAdapter pagerAdapter;
    public Slider timeSlider;
    /**
     * Inclusive index ranges into routePoints whose points lie in the visible map region; rebuilt
     * by buildSegments.
     */
    public ArrayList<Segment> segments = new ArrayList<>();

    /**
     * Inclusive range: Segment(3, 5) covers three points, so its length is end - start + 1.
     */
    public final class Segment {
        public final int start, end;

        public Segment(int a, int b) {
            start = a;
            end = b;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_data_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // devItem is required JSON; gw1DevItem is optional and only parsed when non-empty.
        if (bundle != null) {
            deviceItem = DeviceInfo.fromJson(bundle.getString("devItem"));
            String gw1Json = bundle.getString("gw1DevItem", "");
            if (!TextUtils.isEmpty(gw1Json)) {
                gw1DeviceItem = DeviceInfo.fromJson(bundle.getString("gw1DevItem"));
            }
        }
        // On recreation the saved values win over the intent extras.
        if (savedInstanceState != null) {
            deviceItem = DeviceInfo.fromJson(savedInstanceState.getString("mDevItem"));
            gw1DeviceItem = DeviceInfo.fromJson(savedInstanceState.getString("mGW1DevItem"));
            mAskDownload = savedInstanceState.getBoolean("mAskDownload");
        }

        // The unit choice is read once here; the tip unit labels below and the number formats in
        // updateCurrentLocation both follow it.
        m_bUseMetric = AppHelper.isMetricUnit(this);

        androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();

        // Create an adapter that knows which fragment should be shown on each page

        pagerAdapter = new RouteTabAdapter(this, deviceItem, fragmentManager);

        // Set the adapter onto the view pager
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        // Give the TabLayout the ViewPager
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Keeps neighbouring pages alive, so refreshFragments and onPageSelected can still find
        // the list fragments by their pager tags.
        viewPager.setOffscreenPageLimit(3);
        // Each page change clears the map and reloads the selected track through onPageSelected.
        viewPager.addOnPageChangeListener(this);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (deviceItem != null)
                actionBar.setTitle(deviceItem.getNickNameSafe());
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Runs on the main thread. Code 0 moves the camera by the CameraUpdate in obj, code 2
        // turns map gestures on or off, code 3 (sent when a fling ends) redraws the route, and
        // code 1 does nothing.
        mMsgHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Messages can arrive after the activity is torn down or before the map exists;
                // such messages are dropped.
                if (mapController == null) return;
                if (isDestroyed()) return;
                if (msg.what == 0) { // Move Map to Center
                    CameraUpdate u = (CameraUpdate) msg.obj;
                    mapController.moveCamera(u);
                } else if (msg.what == 1) {
                } else if (msg.what == 2) {
                    // obj must be a Long: 1L or more turns all gestures on, 0L turns them off.
                    boolean show = (int) ((Long) msg.obj).longValue() >= 1;
                    UiSettings settings = mapController.getUiSettings();
                    settings.setAllGesturesEnabled(show);
                } else if (msg.what == 3) {
                    boolean show = locations != null & locations.size() > 0;
                    if (show) {
                        updateRoute(false);
                    }
                }
            }
        };

        // The three map buttons share one listener class and differ only in the action code passed
        // in.
        findViewById(R.id.imgMapType).setOnClickListener(new ActionClickListener(this, 0));
        findViewById(R.id.imgExpand).setOnClickListener(new ActionClickListener(this, 1));
        findViewById(R.id.imgCenter).setOnClickListener(new ActionClickListener(this, 2));

        // The map fragment is added here, and initMapIfNeeded later finds it by R.id.map to
        // request the map.
        CallbackFrameFragment mapFragment = new CallbackFrameFragment();
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.map, mapFragment);
        transaction.commit();

        // Disabled until onPointsLoaded receives at least one point; findSelectedIndex reads its
        // value as a fraction of the visible points.
        timeSlider = findViewById(R.id.sliderBar);
        SliderListener sliderListener = new SliderListener(this);
        timeSlider.addOnChangeListener(sliderListener);
        timeSlider.setLabelFormatter(new DataViewCallback(this));
        timeSlider.setEnabled(false);

        locIndicator = findViewById(R.id.locIndicate);
        routeView = findViewById(R.id.routeView);

        routeTip = findViewById(R.id.routeTip);
        // Hidden until updateCurrentLocation places it next to a selected point.
        routeTip.setVisibility(View.INVISIBLE);

        timeText = routeTip.findViewById(R.id.timeTipValue);
        timeUnitText = routeTip.findViewById(R.id.timeTipUnit);
        speedText = routeTip.findViewById(R.id.speedTipValue);
        TextView unitText = routeTip.findViewById(R.id.speedTipUnit);
        unitText.setText(getString(m_bUseMetric ? R.string.unit_km_h : R.string.unit_mile_h));
        altitudeText = routeTip.findViewById(R.id.altTipValue);
        unitText = routeTip.findViewById(R.id.altTipUnit);
        unitText.setText(getString(m_bUseMetric ? R.string.unit_m : R.string.unit_ft));

        // Converts 1 dp to pixels; on a 3x screen this is 3.0.
        density = DisplayUtil.dpToPx(1, this);
        scaleView = findViewById(R.id.scaleView);

        // Stays up until onSummaryLoaded has run three times, or until onDestroy.
        showLoading(true);
        loadCount = 0;
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        // Without Play services the map is never requested, so mapController stays null and map
        // work is skipped.
        if (MapUtils.isPlayServicesAvailable(this)) {
            initMapIfNeeded();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        // Dismissed before the window goes away so the dialog does not outlive the activity.
        showLoading(false);
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written with toString and read back in onCreate with DeviceInfo.fromJson; the GW1 item
        // is only stored when present.
        outState.putString("mDevItem", deviceItem.toString());
        outState.putBoolean("mAskDownload", mAskDownload);
        if (gw1DeviceItem != null)
            outState.putString("mGW1DevItem", gw1DeviceItem.toString());
    }

    public void initMapIfNeeded() {
        Logger.debug("initMapIfNeeded ", "DataViewActivity");
        // On later resumes the map already exists, so the route is just redrawn without moving the
        // camera.
        if (mapController != null) {
            Logger.debug("m_map existed -> _updateRoute(true)", "DataViewActivity");
            updateRoute(false);
        } else {
            CallbackFrameFragment mapFragment = (CallbackFrameFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            if (mapFragment != null) {
                // The gesture callback is set before the async request; onMapReady will store the
                // map.
                mapFragment.setCallback(new MapGestureListener(this));
                mapFragment.getMapAsync(this);
            }
        }
    }

    /**
     * Marks a fling and polls the map position to find when the camera stops: first after 500 ms,
     * then every 200 ms. When two polls in a row give the same coordinate, the fling ends and
     * message 3 triggers a redraw. If a poll is already pending, only the flag is set.
     */
    public final void scheduleFlingCheck() {
        m_bIsFling = true;
        if (m_MapFlingTimeChecker == null) {
            m_MapFlingTimeChecker = new Runnable() {
                @Override
                public void run() {
                    // The map coordinate under screen point (0, 0) stands in for the camera
                    // position; any pan or zoom changes it.
                    LatLng nextCenter = MapUtils.toLatLng(new Point(0, 0), mapController);
                    if (nextCenter.equals(lastFlingCenter)) {
                        Logger.debug("End Fling...", "DataViewActivity");
                        m_bIsFling = false;
                        if (mMsgHandler != null) {
                            Message msg = new Message();
                            msg.what = 3;
                            mMsgHandler.sendMessage(msg);
                        }
                        // Cleared so the next scheduleFlingCheck call creates a fresh poll.
                        m_MapFlingTimeChecker = null;
                    } else {
                        lastFlingCenter = nextCenter;
                        mMsgHandler.postDelayed(m_MapFlingTimeChecker, 200);
                    }
                }
            };
            // Baseline for the first comparison, 500 ms from now.
            lastFlingCenter = MapUtils.toLatLng(new Point(0, 0), mapController);
            mMsgHandler.postDelayed(m_MapFlingTimeChecker, 500);
        }
    }

    public final void clearRouteView() {
        // The path fields are cleared while holding routeView's monitor, the same lock
        // onInfoWindowClose takes; progress and the redraw request are done after the lock is
        // released.
        synchronized (routeView) {
            routeView.routePath = null;
            routeView.routeData = null;
        }
        routeView.progress = 0.0f;
        routeView.invalidate();
        routeTip.setVisibility(View.INVISIBLE);
        locIndicator.setVisibility(View.INVISIBLE);
    }

    /**
     * Empties the three index-aligned lists together, removes every marker and shape from the map,
     * and starts a new bounds builder.
     */
    public final void clearRoute() {
        locations.clear();
        routePoints.clear();
        segments.clear();
        if (mapController != null)
            mapController.clear();
        boundsBuilder = new LatLngBounds.Builder();
        clearRouteView();
    }

    /**
     * Synchronized on the activity, the same monitor the load callbacks lock, so locations cannot
     * be replaced during the read. Does nothing until the map exists and points are loaded, or
     * when no visible point is selected.
     */
    public final synchronized void updateCurrentLocation() {
        Logger.info("_UpdateCurLocData", "DataViewActivity");
        if (mapController == null ||
                locations == null || locations.size() <= 0 ||
                segments == null)
            return;

        curIndex = findSelectedIndex();
        if (curIndex < 0)
            return;

        Waypoint location = locations.get(curIndex);

        Date timeDate = new Date(location.getTime());
        // The clock format follows the device's 24-hour setting, for example 14:05:09 or 02:05:09
        // PM.
        SimpleDateFormat nowFormat = DateFormat.is24HourFormat(this) ?
                new SimpleDateFormat("HH:mm:ss") : new SimpleDateFormat("hh:mm:ss aa");
        timeText.setText(nowFormat.format(timeDate));
        timeUnitText.setText("");

        float fdata = location.getSpeed();
        // Converts m/s to km/h: 10 m/s gives 36.0; in imperial units 36 × 0.6213712 gives "22.4".
        fdata = fdata * 3600.0f / 1000;
        //If it's english unit will change to mi/hr
        String speedStr = m_bUseMetric ?
                String.format("%.1f", fdata) :
                String.format("%.1f", (fdata * 0.6213712f));

        double distanceMile = (long) location.distance / 1000.0;
        String distanceStr = AppHelper.isMetricUnit(this) ?
                String.format("%.2f", Math.round(distanceMile * 100.0) / 100.0) :
                String.format("%.2f", Math.round(distanceMile * 0.621371 * 100.0) / 100.0);
        // An altitude of -9999 leaves the "---" placeholder; otherwise metres are shown, or feet
        // as metres × 3.28084, so 100 m becomes 328 ft.
        String altitudeStr = "---";
        long altVal = (long) location.getAltitude();

        //Convert altitude meter to feet
        if (m_bUseMetric) {
            if (altVal != -9999) {
                altitudeStr = String.format("%d", altVal);
            }
        } else {
            if (location.getAltitude() != -9999) {
                altitudeStr = String.format("%d", (long) (altVal * 3.28084));
            }
        }

        // Projects the waypoint to screen pixels and centres the indicator on it: a point at (200,
        // 300) with a 40×40 indicator puts the indicator at (180, 280).
        Point tipPoint = mapController.getProjection().toScreenLocation(new LatLng(location.getLatitude(), location.getLongitude()));
        int x = tipPoint.x - locIndicator.getWidth() / 2;
        int y = tipPoint.y - locIndicator.getHeight() / 2;
        if (locIndicator.getVisibility() == View.INVISIBLE) {
            locIndicator.setVisibility(View.VISIBLE);
        }
        locIndicator.setX(x);
        locIndicator.setY(y);
        showRouteTip(routeTip, tipPoint, speedStr, altitudeStr);
    }

    /**
     * Puts the tip in one of four corners around the point so it stays on screen, choosing the
     * matching arrow background. bTopEdge means there is room above the point; bLeftEdge means the
     * tip fits to its right. Example: point (900, 100), tip 300×150, map width 1080: there is no
     * room above and no room on the right, so the tip goes bottom-left at x = 600, y = 100 +
     * arrowGap.
     */
    public final void showRouteTip(View view, Point point, String speedStr, String altitudeStr) {
        int mapWidth = routeView.getWidth();
        int mapHeight = routeView.getHeight();
        final int gap = (int) DisplayUtil.dpToPx(5, this);

        int arrowRadius = locIndicator.getHeight() / 2;
        // Vertical offset that keeps the tip clear of the indicator: half its height plus 5 dp.
        int arrowGap = arrowRadius + (int) DisplayUtil.dpToPx(5, this);

        int w = view.getWidth();
        int h = view.getHeight();

        boolean bTopEdge = point.y - h - arrowGap - gap > 0;
        boolean bLeftEdge = point.x + w + gap < mapWidth;

        if (bTopEdge && bLeftEdge) {              //// RIGHT-TOP
            view.setBackgroundResource(R.drawable.route_tip_rt);
            view.setX(point.x);
            view.setY(point.y - h - arrowGap);
        } else if (!bLeftEdge && bTopEdge) {          //// LEFT-TOP
            view.setBackgroundResource(R.drawable.route_tip_lt);
            view.setX(point.x - w);
            view.setY(point.y - h - arrowGap);
        } else if (bLeftEdge && !bTopEdge) {          //// RIGHT-BOTTOM
            view.setBackgroundResource(R.drawable.route_tip_rb);
            view.setX(point.x);
            view.setY(point.y + arrowGap);
        } else if (!bLeftEdge && !bTopEdge) {       //// LEFT-BOTTOM
            view.setBackgroundResource(R.drawable.route_tip_lb);
            view.setX(point.x - w);
            view.setY(point.y + arrowGap);
        }

        view.setVisibility(View.VISIBLE);
        // Opaque yellow in ARGB.
        speedText.setTextColor(0xffffff00);

        speedText.setText(speedStr);
        altitudeText.setText(altitudeStr);
    }

    /**
     * Clears everything on the map, then adds a marker only for waypoints with flag bit 0x10 or
     * 0x20 set. Each marker's title is the full date and time and its snippet is the formatted
     * coordinates.
     */
    public final void drawTimeMarkers() {
        mapController.clear();
        for (Waypoint w : locations) {
            if ((w.flags & 0x10) != 0x10 && (w.flags & 0x20) != 0x20)
                continue;
            LatLng llActivity = new LatLng(w.getLatitude(), w.getLongitude());
            Context context = getApplicationContext();
            // Time is truncated to whole seconds
            Date date = new Date(w.getTime() / 1000L * 1000L);
            String timeStr = String.format(Locale.US, "%s",
                    (DateFormat.is24HourFormat(context) ? new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                            : new SimpleDateFormat("yyyy/MM/dd hh:mm:ss aa")).format(date));
            String locStr = AppHelper.formatCoordinates(llActivity.latitude, llActivity.longitude);
            MarkerOptions marker = new MarkerOptions();
            marker.position(llActivity);
            marker.title(timeStr);
            marker.snippet(locStr);
            mapController.addMarker(marker);
        }
    }

    /**
     * Fits the camera to every loaded point with 30 dp of padding, clears the drawn overlay, and
     * then waits through scheduleFlingCheck for the camera to settle before redrawing.
     */
    public final void centerRouteIfNeeded() {
        Logger.debug("_centerRouteIfNeed", "DataViewActivity");
        if (mapController == null)
            return;

        // LatLngBounds.Builder.build throws when no point was included, so it only runs when
        // points are loaded.
        if (locations != null && locations.size() > 0) {
            clearRouteView();

            final int PADDING = 30;
            // Despite its name, this value is the padding in pixels.
            int mapWidth = (int) DisplayUtil.dpToPx(PADDING, this);

            LatLngBounds bounds = boundsBuilder.build();
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, mapWidth);
            // moveCamera with bounds padding throws IllegalStateException if the map has not been
            // laid out yet; in that case the camera simply stays where it is.
            try {
                mapController.moveCamera(update);
                scheduleFlingCheck();
            } catch (IllegalStateException ise) {
                // do nothing
            }
        }
    }

    /**
     * Maps the slider fraction onto the visible points only, as if the segments were joined end to
     * end. Example: segments [2..4] and [10..11] give total 5; a value of 0.7 gives idx 3, which
     * passes the first segment (b becomes 3) and lands at 10 + 0 = 10. Returns -1 when no segment
     * exists.
     */
    public final int findSelectedIndex() {
        float percent = (float) timeSlider.getValue();
        int total = 0;
        for (Segment s: segments) {
            total += s.end - s.start + 1;
        }
        int realIdx = -1;
        if (total > 0) {
            int idx = (int)(percent * total);
            // A value of 1.0 gives idx == total, which is pulled back to the last visible point.
            if (idx >= total)
                idx--;
            int b = 0;
            for (Segment s: segments) {
                int d = s.end - s.start + 1;
                if (idx < b + d) {
                    realIdx = s.start + (idx - b);
                    break;
                }
                b += d;
            }
        }
        Logger.info("realIdx: " + realIdx, "DataViewActivity");
        return realIdx;
    }

    /**
     * Splits routePoints into runs of consecutive points inside the map's visible region. Pattern
     * in, in, out, in gives segments [0..1] and [3..3]. It then moves the indicator for the new
     * set and returns the segment count.
     */
    public final int buildSegments() {
        Projection projection = mapController.getProjection();
        VisibleRegion region;
        region = projection.getVisibleRegion();
        if (segments == null)
            segments = new ArrayList<>();
        synchronized (segments) {
            segments.clear();
        }
        int start = -1;
        for (int i = 0, n = routePoints.size(); i < n; i ++) {
            LatLng pos = routePoints.get(i);
            LatLngBounds bounds = region.latLngBounds;
            // Bounds may wrap around the 180th meridian
            boolean in = bounds.southwest.latitude <= pos.latitude && pos.latitude <= bounds.northeast.latitude
                    && (bounds.southwest.longitude <= bounds.northeast.longitude
                    ? bounds.southwest.longitude <= pos.longitude && pos.longitude <= bounds.northeast.longitude
                    : bounds.southwest.longitude <= pos.longitude || pos.longitude <= bounds.northeast.longitude);
            if (!in) {
                if (start != -1) {
                    segments.add(new Segment(start, i - 1));
                    start = -1;
                }
            } else {
                if (start == -1)
                    start = i;
            }
        }
        // Closes a run that reaches the last point.
        if (start != -1) {
            segments.add(new Segment(start, routePoints.size() - 1));
        }
        updateCurrentLocation();
        return segments.size();
    }

    /**
     * Finds each list fragment by the default FragmentPagerAdapter tag "android:switcher:<pager
     * id>:<position>", clears its selection, and reloads its routes for its section type and this
     * device.
     */
    public final void refreshFragments() {
        for (int i = 0; i < 3; i++) {
            String tag = "android:switcher:" + R.id.view_pager + ":" + i;
            androidx.fragment.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment instanceof RouteListFragment) {
                RouteListFragment routeFragment = (RouteListFragment) fragment;
                routeFragment.selectedIndex = -1;
                RouteViewModel vm = routeFragment.viewModel;
                vm.loadRoutes(routeFragment.sectionType, routeFragment.device.uniqueId);
            }
        }
    }

    public final void updateRoute(boolean center) {
        Logger.debug("_updateRoute center -> " + center, "DataViewActivity");
        // Skipped while the camera is still moving, because the projection handed to the task
        // would be stale; the fling checker's message 3 runs it again later.
        if (mapController == null || m_bIsFling || m_bIsDraging) {
            Logger.info("_updateRoute cancel m_bIsFling " + m_bIsFling + " m_bIsDraging " + m_bIsDraging, "DataViewActivity");
            return;
        }

        if (center) {
            centerRouteIfNeeded();
        }
        Projection projection = mapController.getProjection();
        // Each call draws on a new thread, using the projection as it is now.
        RouteDrawTask task = new RouteDrawTask(this, projection);
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Resets the slider and map the same way onRouteLoadStart does, and also reloads every route
     * list. Exceptions inside are ignored.
     */
    @Override
    public final void onLoadFailed() {
        timeSlider.setEnabled(false);
        synchronized (this) {
            try {
                timeSlider.setValue(0);
                clearRoute();
                updateRoute(false);
                refreshFragments();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Called before a new track loads: disables the slider, moves it to 0, and clears and redraws
     * the empty route under the activity lock.
     */
    @Override
    public final void onRouteLoadStart() {
        Logger.info("onRouteLoadStart", "DataViewActivity");
        timeSlider.setEnabled(false);
        synchronized (this) {
            try {
                timeSlider.setValue(0);
                clearRoute();
                updateRoute(false);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Fills locations and routePoints index by index and adds each point to boundsBuilder, which
     * clearRoute has normally just replaced. Then it fits and redraws the route and puts the
     * flagged time markers on the map.
     */
    @Override
    public final void onPointsLoaded(List<Waypoint> arr) {
        synchronized (this) {
            timeSlider.setEnabled(arr.size() > 0);
            routePoints.clear();
            locations.clear();
            for (int i = 0; i < arr.size(); i++) {
                Waypoint w = arr.get(i);
                locations.add(w);
                LatLng location = new LatLng(w.getLatitude(), w.getLongitude());
                routePoints.add(location);
                boundsBuilder.include(location);
            }
            if (lastLocationMarker != null) {
                lastLocationMarker.remove();
            }

            updateRoute(true);

            if (mapController != null) {
                // Removes the map-loaded callback set in onMapReady so it cannot act after the
                // route is shown; drawTimeMarkers then clears the map before adding markers.
                mapController.setOnMapLoadedCallback(null);
                drawTimeMarkers();
            }
        }
        // Asks the framework to rebuild the options menu now that points are loaded.
        invalidateOptionsMenu();
    }

    @Override
    public final void onInfoWindowClose(Marker route) {
        if (routeView != null) {
            synchronized (routeView) {
                routeView.routePath = null;
                routeView.routeData = null;
            }
            routeView.progress = 0.0f;
            routeView.invalidate();
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.data_view_menu, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Respond to the action bar's Up/Home button
        if (id == android.R.id.home) {
            // The Up arrow behaves like Back.
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public final void resetPagerAdapter() {
        // Builds a new adapter for the same device, so the tab fragments are created again; both
        // connect-dialog results call this.
        pagerAdapter = new RouteTabAdapter(this, deviceItem, getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    public final void onConnectResult(ConnectDialogFragment.ConnectCommand command, DeviceInfo device,
                                BleClientProfile ble, ConfigMarker gw1) {
        resetPagerAdapter();
    }

    @Override
    public final void onConnectCanceled() {
        resetPagerAdapter();
    }

    @Override
    public final void onMapReady(GoogleMap map) {
        // Applies the stored map type, turns off compass, zoom buttons, rotation and toolbar, and
        // registers the camera, load and info-window listeners.
        mapController = map;
        int type = DeviceRepository2.getInstance(this).getMapType();
        mapController.setMapType(type);

        UiSettings settings = mapController.getUiSettings();
        settings.setCompassEnabled(false);
        settings.setZoomControlsEnabled(false);
        settings.setRotateGesturesEnabled(false);
        settings.setMapToolbarEnabled(false);
        mapController.setOnCameraIdleListener(new CameraIdleListener(this));
        mapController.setOnCameraMoveListener(new CameraScaleListener(this));
        mapController.setOnCameraChangeListener(new CameraMoveScaleListener(this));
        mapController.setOnMapLoadedCallback(new LastLocationCallback(this));
        mapController.setOnInfoWindowCloseListener(this);
        mapController.setInfoWindowAdapter(new LastLocationInfoAdapter(this));
    }

    @Override
    public final void onMapIdle() {
    }

    /**
     * Reuses one dialog while it is showing; hiding it drops the reference, so the next show
     * creates a new dialog.
     */
    public final void showLoading(boolean show) {
        if (show) {
            if (loadingDialog == null) {
                loadingDialog = new ProgressDialog(this);
            }
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        } else {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
    }

    @Override
    public final void onSummaryLoaded(int type, List<Track> items) {
        // Offers the download prompt only when the table entry for this summary type is 1, no
        // prompt was shown yet, no GW1 item exists, and the device is not virtual.
        int[] ids = EnumTables.table(4);
        boolean canDownload = ids[type] == 1 && !mAskDownload && gw1DeviceItem == null
                && !Boolean.valueOf(deviceItem.virtualType != 0);
        if (canDownload) {
            DeviceRepository2 repository = DeviceRepository2.getInstance(getApplicationContext());
            String devId = deviceItem.uniqueId;
            // A per-device preference that, when true, stops the prompt.
            String key = "KEY_DEVICE_DOWNLOAD_" + devId;
            boolean isUserDisabled = Boolean.valueOf(repository.prefs.getBoolean(key, false));
            if (!isUserDisabled && items.size() == 0) {
                // Set before the dialog is shown so later summaries do not open a second prompt.
                mAskDownload = true;
                new AlertDialog.Builder(this)
                        .setTitle(deviceItem.getDisplayName())
                        .setMessage(R.string.str_msg_download_data)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok, new DownloadDialogListener(this))
                        .setNegativeButton(android.R.string.cancel, new DismissDialogListener())
                        .show();
            }
        }
        // Every summary counts, whether or not a prompt was shown; the third one hides the loading
        // dialog.
        loadCount++;
        if (loadCount >= 3) {
            showLoading(false);
        }
    }

    @Override
    public final void onPageScrolled(int i, float v, int i1) {
        Logger.info("onPageScrolled:" + i + " positionOffset:" + v + " positionOffsetPixels:" + i1, "DataViewActivity");
    }

    @Override
    public final void onPageSelected(int i) {
        Logger.info("onPageSelected:" + i, "DataViewActivity");
        // Clears the map first; if the newly selected tab's list already has a selection, that
        // track's points are loaded again on a background executor, with ViewModelCallback code 1
        // delivering the result to the view model.
        onRouteLoadStart();
        String tag = "android:switcher:" + R.id.view_pager + ":" + i;
        androidx.fragment.app.Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
        if (f instanceof RouteListFragment) {
            RouteListFragment fragment = (RouteListFragment) f;
            if (fragment.selectedIndex != -1) {
                RouteViewModel vm = fragment.viewModel;
                Track track = fragment.adapter.getItem(fragment.selectedIndex);
                vm.savingState.setValue(Boolean.TRUE);
                new BackgroundExecutor().execute(new LoadPointsTask(track), new ViewModelCallback(vm, 1));
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int i) {
        Logger.info("onPageScrollStateChanged:" + i, "DataViewActivity");
    }
}
