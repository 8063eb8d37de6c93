/*
 * Shows a map of devices reported by a BLE gateway and keeps one connection to that gateway alive
 * while the screen is in the foreground. onCreate binds IGotUService, and onServiceConnected
 * starts location updates; when Bluetooth and location are ready it calls startConnect, which
 * registers the callbacks, asks the service to connect and arms a 60 second timeout.
 * profileCallback moves the screen to state 2 (or 4 when the back key is missing). State 2 starts
 * fetchRecords and a timer that redraws the devices map every 2 seconds. Location broadcasts place
 * the user's marker and turn an arrow toward the selected device. The devices, deviceMarkers and
 * markerViews maps are all keyed by device address, and every delayed connect step sits on handler
 * so that stopConnect can cancel all of them at once.
 */
package com.pelvador.igotugps.ui.scanmap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.BleEnableCallback;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelvador.igotugps.R;
import com.pelvador.service.IGotUService;

import app.pedometer.AddressConverter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import ble.BleManager;
import ble.BluetoothState;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;


import bitset.ConfigMarker;

import app.device.DeviceInfo;
import app.device.NearbyDevice;
import app.dfu.StatusInfo;

import app.util.DisplayUtil;

import errors.BleException;

import app.device2.CallbackFrameFragment;
import app.device2.ConnectDialogFragment;
import app.device2.MapUtils;

import geo.GeoMath;

import app.gps.util.AppHelper;

import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.scanmap.listeners.ClickActionHandler;
import app.scanmap.listeners.GwInfoWindowAdapter;
import app.scanmap.listeners.GwMapBearingChangeListener;
import app.scanmap.listeners.GwMapBearingIdleListener;
import app.scanmap.listeners.GwMapCameraListener;
import app.scanmap.listeners.GwMapTouchListener;
import app.scanmap.listeners.NoOpMapListener;
import app.scanmap.listeners.ScanMapDismissHandler;
import app.scanmap.listeners.ScanMapRefreshRunnable;

import log.Logger;

import app.messaging.BleScanListener;
import app.messaging.ProfileTask;

import app.dralania.ScanRecord2;
import app.dralania.GtwProfile;

import app.ble.profile.BleClientProfile;

import scalebar.MapScaleView;

import app.quaveren.GtTrackSession;

import geoutil.RouteSimplifier;

import app.state.BleManagerHolder;

import device.store.DeviceRepository;
import device.store.DeviceRepository2;


/**
 * The activity is the map-ready callback, the info window click and close listener, and the
 * listener for ConnectDialogFragment results and retries. All of its connection state changes go
 * through setConnectState.
 */
public class GW1ScanMapActivity extends BaseScanMapActivity implements OnMapReadyCallback,
        GoogleMap.OnInfoWindowClickListener, ConnectDialogFragment.ConnectDialogListener, GoogleMap.OnInfoWindowCloseListener {
    /**
     * Set in onServiceConnected and cleared in onDestroy or onServiceDisconnected. It stops
     * onCreate from binding twice and lets onDestroy unbind only when a binding exists.
     */
    public boolean serviceBound = false;
    public DeviceRepository deviceRepository;
    public ImageView myLocationArrow;
    public FrameLayout mapContainer = null;
    public CardView deviceListContainer;
    /**
     * Device handed over in the "devItem" extra, or restored from "mDevItem". When present it is
     * seeded into devices, and onMapReady focuses it; it also keeps its last known position across
     * scans in updateDeviceFromGW1Scan.
     */
    public DeviceInfo intentDevice = null;
    /**
     * Gateway that startConnect connects to and that the settings dialog in state 4 is opened for.
     * It is taken from the "gw1DeviceItem" extra or restored from "mGW1DevItem".
     */
    public DeviceInfo gw1Device = null;
    public RecyclerView deviceList;
    /**
     * Address shown in the list card and used by updateMyHeading as the arrow's target. It is set
     * only by selectDevice, and only for an address present in devices.
     */
    public String selectedDeviceId;
    /**
     * A new timer is created on each entry to state 2 and cancelled there first, so only one
     * RefreshDeviceTask schedule runs at a time. stopScan cancels it and sets it to null.
     */
    public Timer refreshTimer;
    public IGotUService gw1Service;
    /**
     * Main-looper handler that holds connectTimeout and every one-second reconnect runnable.
     * stopConnect, state 2 and onDestroy clear it with removeCallbacksAndMessages(null), which
     * drops all of these pending steps together.
     */
    public Handler handler = null;
    public Runnable pendingRunnable;

    /**
     * Set only when profileCallback receives a GtwProfile. State 2 needs it to fetch records; if
     * it is null, state 2 falls to -1 and a retry follows.
     */
    public GtwProfile scanner = null;
    /**
     * Last state applied by setConnectState; the values are 0 none, 1 connecting, 2 connected, 3
     * scanning, 4 missing back key, 5 scan finished, -1 failed and -2 timed out. startConnect does
     * nothing while it is 1, and it is saved as "mState".
     */
    public int connectState = 0;
    public boolean useMetric = true;
    /**
     * Devices keyed by address, with insertion order kept. Every put for an address replaces the
     * earlier entry. The map object itself is the lock shared by updateDeviceFromGW1Scan,
     * selectDevice and RefreshDeviceTask.
     */
    public final LinkedHashMap<String, DeviceInfo> devices = new LinkedHashMap<>();
    public Marker myMarker = null;

    public static final int PLACEHOLDER = 0;

    @Override
    public final void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        DeviceRepository2 pref2 = DeviceRepository2.getInstance(this);
        int defaultType = pref2.getMapType();
        map.setMapType(defaultType);
        UiSettings settings = map.getUiSettings();
        settings.setCompassEnabled(true);
        settings.setZoomControlsEnabled(false);
        settings.setRotateGesturesEnabled(true);
        settings.setMapToolbarEnabled(false);
        settings.setMyLocationButtonEnabled(false);
        map.setOnCameraMoveListener(new GwMapCameraListener(this));
        map.setOnCameraIdleListener(new GwMapBearingIdleListener(this));
        map.setOnCameraChangeListener(new GwMapBearingChangeListener(this));
        map.setOnMapClickListener(new NoOpMapListener());
        map.setOnInfoWindowClickListener(this);
        map.setOnInfoWindowCloseListener(this);
        map.setInfoWindowAdapter(new GwInfoWindowAdapter(this));

        // updateDeviceStatus creates the overlay view only when the device has a position, so the
        // view can be null here. performClick runs markerClickListener, which highlights the view
        // and selects the device's map marker.
        if (intentDevice != null) {
            updateDeviceStatus(intentDevice, intentDevice.address);
            selectDevice(intentDevice.address);
            String address = intentDevice.address;
            View view = markerViews.get(address);
            if (view != null) {
                view.performClick();
            }
        }
    }

    @Override
    public final void onInfoWindowClick(final Marker marker) {
        if (myMarker == null || !marker.getId().equalsIgnoreCase(myMarker.getId())) {
            for (Map.Entry<String, Marker> entry : deviceMarkers.entrySet()) {
                String key = entry.getKey();
                Marker value = entry.getValue();
                if (((String) value.getTag()).equalsIgnoreCase((String) marker.getTag())) {
                    int r = R.drawable.location_device_focus;
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), r);
                    bitmap = Bitmap.createScaledBitmap(bitmap, 72, 72, false);
                    value.setIcon(GeoMath.fromBitmap(bitmap));

                    selectDevice(key);
                }
                else {
                    // Devices found in the repository get the normal icon and all others get the
                    // unknown icon; updateDeviceStatus and markerClickListener use the same rule.
                    DeviceInfo find = deviceRepository.findByAddress(key);
                    int r;
                    if (find != null) {
                        r = R.drawable.location_device_normal;
                    }
                    else {
                        r = R.drawable.location_device_unknown;
                    }
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), r);
                    bitmap = Bitmap.createScaledBitmap(bitmap, 72, 72, false);
                    value.setIcon(GeoMath.fromBitmap(bitmap));
                }
            }
        }
    }

    @Override
    public final void onInfoWindowClose(Marker marker) {
        Logger.debug("onInfoWindowClose:" + marker.getTag(), "GW1ScanMapActivity");
        marker.getTag();
    }

    /**
     * Shows at most one permission dialog, because a non-null permissionDialog blocks a second one
     * and also makes onResume skip connecting. With ask true the button reads OK, otherwise it
     * reads Settings, and the button's listener receives the same flag.
     */
    public final void showPermissionDialog(int message, boolean ask) {
        if (permissionDialog == null) {
            DialogInterface.OnDismissListener dismiss = new ScanMapDismissHandler(this, 0);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String text = getString(ask ? android.R.string.ok : R.string.str_title_settings);
            DialogInterface.OnClickListener listener = (d, which) -> onPermissionButton(ask);
            AlertDialog dialog = builder
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(text, listener)
                    .setOnDismissListener(dismiss)
                    .show();
            permissionDialog = dialog;
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length <= 0) {
            return;
        }
        // Once fine location is granted, location updates can start, but only if the service is
        // already bound; otherwise onServiceConnected starts them.
        if (requestCode == 109) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                IGotUService service = gw1Service;
                if (service != null) {
                    Logger.info("startLocationUpdate -> " + service.startLocationUpdates(), "GW1ScanMapActivity");
                }
            }
        }
        else if (requestCode == 501) {
            if (permissions.length <= 0 || grantResults.length <= 0) {
                if (ensureBleReady()) {
                    startConnect();
                }
            }
            else {
                // Grants under code 501 connect straight away, because this path starts from a
                // callback raised during an existing connect attempt.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startConnect();
                }
                else {
                    stopConnect();

                    // The rationale flag is true when the user has denied the request but it may
                    // still be asked again. The dialog then offers OK to ask again instead of
                    // opening Settings.
                    boolean showRationale = shouldShowRequestPermissionRationale(permissions[0]);
                    int text = 0;
                    if (AddressConverter.contains(permissions, "android.permission.BLUETOOTH_SCAN")) {
                        text = R.string.perm_nearby_blescan;
                    }
                    else if (AddressConverter.contains(permissions, "android.permission.ACCESS_FINE_LOCATION")) {
                        text = R.string.perm_lbs_blescan;
                    }
                    // A denial that involves neither Bluetooth scan nor fine location shows no
                    // dialog.
                    if (text == 0) {
                        return;
                    }
                    showPermissionDialog(text, showRationale);
                }
            }
        }
        else if (requestCode == 500) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Code 500 came from ensureBleReady, so the other checks (Bluetooth enabled,
                // location on) are run again before connecting.
                if (!ensureBleReady()) {
                    return;
                }
                startConnect();
            }
            else {
                boolean showRationale = shouldShowRequestPermissionRationale(permissions[0]);
                int text = 0;
                if (AddressConverter.contains(permissions, "android.permission.BLUETOOTH_CONNECT")) {
                    text = R.string.perm_nearby_blescan;
                }
                else if (AddressConverter.contains(permissions, "android.permission.ACCESS_FINE_LOCATION")) {
                    text = R.string.perm_lbs_blescan;
                }
                if (text != 0) {
                    showPermissionDialog(text, showRationale);
                }
            }
        }
    }

    /**
     * Nested setConnectState calls made inside a case finish first, and connectState is written
     * only after the switch, so the outer state is the value it ends up holding.
     */
    public final void setConnectState(final int state) {
        // Calls from binder or timer threads are reposted to the UI thread, because the cases
        // touch views, fragments and handler.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setConnectState(state);
                    }
                });
            }
            catch (Exception e) {}
        }
        else {
            switch (state) {
                case 1:
                    Logger.info("updateState STATE_CONNECTING", "GW1ScanMapActivity");
                    break;
                case 3:
                    Logger.info("updateState STATE_SCANNING", "GW1ScanMapActivity");
                    break;
                case 5:
                    Logger.info("updateState STATE_SCAN_FINISHED", "GW1ScanMapActivity");
                    break;
                case 0:
                    Logger.info("updateState STATE_NONE", "GW1ScanMapActivity");
                    break;
                case 2: {
                    Logger.info("updateState STATE_CONNECTED", "GW1ScanMapActivity");
                    // Being connected cancels the pending connectTimeout and any queued retries,
                    // so state -2 can no longer fire for this connection.
                    handler.removeCallbacksAndMessages(null);
                    try {
                        if (scanner != null) {
                            // Asks the gateway profile for its records, with the results handled
                            // by onScanLog, and then logs state 3. The refresh task
                            // first runs 500 ms later and then every 2000 ms, so a device seen by
                            // the scan appears on the map within about 2.5 seconds.
                            scanner.fetchRecords(this::onScanLog);
                            setConnectState(3);
                            if (refreshTimer != null) {
                                refreshTimer.cancel();
                                refreshTimer.purge();
                            }
                            refreshTimer = new Timer();
                            refreshTimer.schedule(new RefreshDeviceTask(), 500, 2 * 1000);
                        }
                        else {
                            setConnectState(-1);
                        }
                    }
                    catch (Exception e) {
                        setConnectState(-1);
                    }
                    break;
                }
            // stopConnect runs before postDelayed, so the new retry survives the handler clear
            // inside stopConnect. The reconnect starts after 1000 ms.
            case -2:
                // connect timed out: drop the connection and try again
                stopConnect();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startConnect();
                    }
                }, 1000);
                break;
            // Unlike the timeout case, a failure also stops the scan and its refresh timer before
            // the 1000 ms retry.
            case -1:
                Logger.info("updateState STATE_FAILED", "GW1ScanMapActivity");
                stopScan();
                stopConnect();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startConnect();
                    }
                }, 1000);
                break;
            case 4: {
                // missing back key: read the settings through the connect dialog
                FragmentManager fm = getSupportFragmentManager();
                // Looking the dialog up by its "DialogConnect" tag keeps repeated state-4 calls
                // from stacking dialogs. While the dialog exists, onResume does not connect and
                // profileCallback ignores profiles; its GET_SETTINGS result comes back through
                // onConnectResult.
                if (fm.findFragmentByTag("DialogConnect") == null) {
                    DialogFragment dialog = ConnectDialogFragment.newInstance(gw1Device,
                            ConnectDialogFragment.ConnectCommand.GET_SETTINGS);
                    dialog.show(fm, "DialogConnect");
                    dialog.setCancelable(false);
                }
                break;
            }
            default:
                break;
            }
            connectState = state;
        }
    }

    /**
     * Without a profile there is no scan to stop, so state 5 is reported directly. Setting the
     * timer to null lets the next state 2 start a fresh one.
     */
    public final void stopScan() {
        Logger.debug("stopScan", "GW1ScanMapActivity");
        if (scanner != null) {
            scanner.stopDownload();
        }
        else {
            setConnectState(5);
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_map);
        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        handler = new Handler(Looper.getMainLooper());
        final Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey("devItem")) {
            intentDevice = DeviceInfo.fromJson(extras.getString("devItem"));
        }
        if (extras != null && extras.containsKey("gw1DeviceItem")) {
            gw1Device = DeviceInfo.fromJson(extras.getString("gw1DeviceItem"));
        }

        // The restore keys match the ones written in onSaveInstanceState; that method writes a
        // device key only when the device was non-null.
        if (savedInstanceState != null) {
            intentDevice = DeviceInfo.fromJson(savedInstanceState.getString("mDevItem"));
            gw1Device = DeviceInfo.fromJson(savedInstanceState.getString("mGW1DevItem"));
            connectState = savedInstanceState.getInt("mState");
        }
        // Seeding the handed-over device lets onMapReady draw and select it before any scan record
        // arrives.
        if (intentDevice != null) {
            devices.put(intentDevice.address, intentDevice);
        }

        useMetric = AppHelper.isMetricUnit(this);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            String text = String.format("%1$s %2$s", gw1Device.getDisplayName(), getString(R.string.str_title_scan_map));
            ab.setTitle(text);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        deviceListContainer = (CardView) findViewById(R.id.recyclerViewContainer);
        deviceList = (RecyclerView) findViewById(R.id.recycleViewList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        deviceList.setLayoutManager(new LinearLayoutManager(this));
        deviceList.setHasFixedSize(false);
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(deviceList.getContext(),
                layoutManager.getOrientation());
        deviceList.addItemDecoration(mDividerItemDecoration);
        deviceAdapter = new ScanMapAdapter(this);
        deviceAdapter.listener = new ScanMapItemLogger();
        deviceList.setAdapter(deviceAdapter);
        deviceAdapter.listener = new ScanMapItemIconClicker(this);
        // The card stays hidden until selectDevice has a device to show.
        deviceListContainer.setVisibility(View.GONE);

        // Messages are dropped once the activity is destroyed or while the map is not ready. what
        // 0 moves the camera to the given view, and what 3 realigns the overlay views with their
        // markers.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                GW1ScanMapActivity activity = GW1ScanMapActivity.this;
                if (activity.map != null && !activity.isDestroyed()) {
                    switch (msg.what) {
                        case 0: {
                            CameraUpdate point = (CameraUpdate) msg.obj;
                            activity.map.moveCamera(point);
                            break;
                        }
                        case 2:
                            long time = (Long) msg.obj;
                            break;
                        case 3: {
                            refreshMarkerPositions(activity, true);
                        }
                    }
                }
            }
        };
        ImageView imgMapType = findViewById(R.id.imgMapType);
        imgMapType.setOnClickListener(new ClickActionHandler(0, this));
        ImageView imgCenter = findViewById(R.id.imgCenter);
        imgCenter.setOnClickListener(new ClickActionHandler(1, this));
        // The map fragment is added into the R.id.map container here; onResume later finds it by
        // that id and requests the map.
        CallbackFrameFragment frag = new CallbackFrameFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tran = fm.beginTransaction();
        tran.add(R.id.map, frag);
        tran.commit();
        scaleView = (MapScaleView) findViewById(R.id.scaleView);

        deviceRepository = new DeviceRepository(this);
        myLocationArrow = (ImageView) findViewById(R.id.imgMyLocation);
        mapContainer = (FrameLayout) findViewById(R.id.mapContainer);

        Logger.info("bindService", "GW1ScanMapActivity");
        // BIND_AUTO_CREATE creates the service if it is not running. The binder arrives
        // asynchronously in serviceConnection.
        if (!serviceBound) {
            Intent intent2 = new Intent(this, IGotUService.class);
            bindService(intent2, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        Logger.info("unbindService service", "GW1ScanMapActivity");
        if (serviceBound) {
            gw1Service.stopLocationUpdates();
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (intentDevice != null) {
            outState.putString("mDevItem", intentDevice.toString());
        }
        if (gw1Device != null) {
            outState.putString("mGW1DevItem", gw1Device.toString());
        }

        outState.putInt("mState", connectState);
    }

    @Override
    public final void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter("ACTION_LOC_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, filter);
        filter = new IntentFilter("ACTION_SENSOR_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, filter);

        boolean checked = true;
        FragmentManager fm = getSupportFragmentManager();
        Fragment dialog = fm.findFragmentByTag("DialogConnect");
        if (dialog != null || permissionDialog != null) {
            checked = false;
        }
        if (checked) {
            if (serviceBound) {
                if (ensureBleReady()) {
                    startConnect();
                }
            }
        }
        boolean availableService = MapUtils.isPlayServicesAvailable(this);
        if (availableService) {
            String tag = "GW1ScanMapActivity";
            Logger.info("initMapIfNeeded ", tag);
            // The map is requested only once; getMapAsync later calls onMapReady, which sets map.
            if (map == null) {
                FragmentManager fm2 = getSupportFragmentManager();
                CallbackFrameFragment frag = (CallbackFrameFragment) fm2.findFragmentById(R.id.map);
                if (frag != null) {
                    frag.setCallback(new GwMapTouchListener(this));
                    frag.getMapAsync(this);
                }
            }
            else {
                Logger.info("m_map existed -> _updateRoute(true)", tag);
            }
        }

        // With GPS on and fine location granted, updates start, provided the service is bound.
        // Without the permission, the rationale dialog is shown, and its tag check prevents
        // duplicates on later resumes. With GPS off, myLocation is cleared and device snippets are
        // refreshed, so distances show the -1 value, and then the GPS settings dialog is offered.
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            boolean hasPermission = MapUtils.hasFineLocationPermission(this);
            if (hasPermission) {
                if (gw1Service != null) {
                    gw1Service.startLocationUpdates();
                }
                return;
            }
            if (getSupportFragmentManager().findFragmentByTag("ASK_GPS_PERMISSION") != null) {
                return;
            }
            PermissionRationaleDialog fragment = new PermissionRationaleDialog();
            fragment.show(getSupportFragmentManager(), "ASK_GPS_PERMISSION");
        }
        else {
            myLocation = null;
            refreshAllDeviceStatus();
            if (getSupportFragmentManager().findFragmentByTag("ASK_GPS") != null) {
                return;
            }
            GpsSettingsDialog fragment2 = new GpsSettingsDialog();
            fragment2.show(getSupportFragmentManager(), "ASK_GPS");
        }
    }

    /**
     * Clears every pending handler step, including connectTimeout and queued retries, and detaches
     * both callbacks before disconnecting, so that the disconnect raises no further reconnects. It
     * then reports state 5.
     */
    public final void stopConnect() {
        Logger.debug("stopConnect", "GW1ScanMapActivity");
        handler.removeCallbacksAndMessages(null);
        if (gw1Service != null) {
            gw1Service.removeDeviceHandler(bleCallback);
            gw1Service.removeProfileHandler(profileCallback);
            gw1Service.disconnectAll();
        }
        setConnectState(5);
    }

    /**
     * State 1 means an attempt is already running, so a second call only logs.
     */
    public final void startConnect() {
        Logger.debug("startConnect", "GW1ScanMapActivity");
        // 1: already connecting
        if (connectState != 1) {
            // The timeout is posted even when the service is not bound yet. After 60000 ms it
            // raises state -2, which stops the connection and retries after one second.
            handler.postDelayed(connectTimeout, 60 * 1000);
            if (gw1Service != null) {
                gw1Service.postDeviceTask(bleCallback);
                gw1Service.mProfileManager.addListener(profileCallback);
                gw1Service.connectDevice(gw1Device);
                setConnectState(1);
            }
        }
        else {
            Logger.debug("startConnect trying...", "GW1ScanMapActivity");
        }
    }

    /**
     * Bluetooth turning off ends the connection; only a change from TURNING_ON to ON reconnects,
     * so other changes to ON are ignored. A permission error asks for the permissions with code
     * 501 unless a permission dialog is already open.
     */
    public final BleScanListener bleCallback = new BleScanListener() {
        @Override
        public void onStateChanged(BluetoothState state, BluetoothState previousState) {
            Logger.debug("onBleStateChanged, new=" + state + ", old=" + previousState, "GW1ScanMapActivity");
            if (state == BluetoothState.OFF) {
                stopConnect();
            }
            else if (state == BluetoothState.ON && previousState == BluetoothState.TURNING_ON) {
                startConnect();
            }
        }

        @Override
        public void onBleException(BleException ex) {
            if (permissionDialog == null) {
                requestPermissions(ex.permissions, 501);
            }
        }
    };

    /**
     * Profiles are ignored while the connect dialog is open, because that dialog handles its own
     * connection. A non-zero status stops the connection and retries after 1000 ms. A successful
     * profile is taken after a further 1000 ms, and only a GtwProfile is kept, leading to state 4
     * or 2.
     */
    public final ProfileTask profileCallback = new ProfileTask() {
        @Override
        public void onProfileReady(final BleClientProfile profile, Object data, int status) {

            Logger.debug("onProfileReady: " + profile + " status:" + status, "GW1ScanMapActivity");
            if (getSupportFragmentManager().findFragmentByTag("DialogConnect") != null) {
                Logger.debug("DialogConnect is running.", "GW1ScanMapActivity");
                return;
            }
            if (status != 0) {
                stopConnect();
                Logger.debug("try connect after 1000ms", "GW1ScanMapActivity");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startConnect();
                    }
                }, 1000);
                return;
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (profile instanceof GtwProfile) {
                        scanner = (GtwProfile) profile;
                        GtTrackSession session = (GtTrackSession) scanner.primaryService;
                        // 4: missing back key, 2: connected
                        int target = 2;
                        if (session.connected) {
                            target = 4;
                        }
                        else {
                            target = 2;
                        }
                        setConnectState(target);
                    }
                }
            }, 1000);
        }
    };

    /**
     * Keeps gw1Service and serviceBound in step with the binding. On connect it starts location
     * updates and tries to connect; on disconnect it detaches the callbacks before dropping the
     * reference.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.info("onServiceConnected", "GW1ScanMapActivity");
            IGotUService.LocalBinder binder = (IGotUService.LocalBinder) service;
            gw1Service = binder.getService();
            serviceBound = true;
            Logger.info("starLocationUpdate -> " + gw1Service.startLocationUpdates(), "GW1ScanMapActivity");
            if (ensureBleReady()) {
                startConnect();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.info("onServiceDisconnected()", "GW1ScanMapActivity");
            gw1Service.removeDeviceHandler(bleCallback);
            gw1Service.removeProfileHandler(profileCallback);
            gw1Service.stopLocationUpdates();
            gw1Service = null;
            serviceBound = false;
        }
    };

    /**
     * Posted by startConnect and cleared by stopConnect or state 2, so it fires only when a
     * connect attempt takes 60 seconds without succeeding.
     */
    public final Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            Logger.debug("Connect timeout.", "GW1ScanMapActivity");
            setConnectState(-2);
        }
    };


    /**
     * Copies a device into the row model used by the list adapter. The time is -1 when there is no
     * position. Distance is in kilometres, so 1500 m gives 1.5, and it is -1.0 while myLocation is
     * unknown. Any exception while copying the position or measuring leaves lastPosition null.
     */
    public final NearbyDevice toDeviceInfo(DeviceInfo item) {
        NearbyDevice deviceInfo = new NearbyDevice();
        deviceInfo.uniqueId = item.uniqueId;
        deviceInfo.address = item.address;
        deviceInfo.name = item.getDisplayName();
        deviceInfo.time = (item.lastPosition == null) ? -1 : item.lastPosition.getTime();
        deviceInfo.lastScanTime = item.lastScanTime;
        Location location = item.lastPosition;
        try {
            deviceInfo.lastPosition = new Location(location);
            deviceInfo.distance = myLocation == null ? -1.0
                    : GeoMath.distanceBetween(myLocation.getLatitude(), myLocation.getLongitude(),
                    location.getLatitude(), location.getLongitude()) / 1000.0;
        } catch (Exception e) {
            deviceInfo.lastPosition = null;
        }
        deviceInfo.rssi = item.getRssiValue();
        return deviceInfo;
    }

    /**
     * Returns true only when Bluetooth is enabled, location services are on and no BleException
     * was thrown. Each failing case starts its own recovery: an enable request, a single
     * non-cancellable location dialog kept in bleDialog, or a permission request with code 500.
     */
    public final Boolean ensureBleReady() {
        boolean ready = true;
        try {
            BleManager manager = BleManagerHolder.manager;
            if (!manager.isBluetoothEnabled()) {
                ready = false;
                final BleEnableCallback callback = new BleEnableCallback(this);
                manager.enableBluetooth(callback);
            }
            else if (!BleManager.isLocationEnabled()) {
                ready = false;
                if (bleDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    DialogInterface.OnDismissListener dismiss = new ScanMapDismissHandler(this, 1);
                    DialogInterface.OnClickListener listener = (d, which) -> onLocationButton();
                    AlertDialog dialog = builder
                            .setCancelable(false)
                            .setTitle(R.string.location_service)
                            .setMessage(R.string.lbs_enable_blescan)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setOnDismissListener(dismiss)
                            .show();
                    bleDialog = dialog;
                }
            }
        }
        catch (BleException ex) {
            requestPermissions(ex.permissions, 500);
            ready = false;
        }
        return ready;
    }

    /**
     * The first fix creates the user's marker, with a title, a coordinate snippet and a 32 dp
     * icon; later fixes only move it and update the snippet. The marker is visible only when the
     * network is available, and otherwise the overlay arrow drawn by updateMyLocationView takes
     * its place.
     */
    public final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_LOC_CHANGED".equals(intent.getAction())) {
                Location location = intent.getParcelableExtra("location");
                Logger.debug("location: " + location.toString(), "GW1ScanMapActivity");
                if (map != null) {
                    if (myMarker == null) {
                        MarkerOptions options = new MarkerOptions();
                        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                        options.position(latLng);
                        myMarker = map.addMarker(options);
                        myMarker.showInfoWindow();

                        String title = getString(R.string.str_title_my_location);
                        myMarker.setTitle(title);
                        myMarker.setSnippet(AppHelper.formatCoordinates(location.getLatitude(), location.getLongitude()));
                        int reqWidth = (int) DisplayUtil.dpToPx(32, GW1ScanMapActivity.this);
                        int reqHeight = (int) DisplayUtil.dpToPx(32, GW1ScanMapActivity.this);
                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.my_location_direction);
                        bitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, false);
                        myMarker.setIcon(GeoMath.fromBitmap(bitmap));
                    }
                    else {
                        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                        myMarker.setPosition(latLng);
                        myMarker.showInfoWindow();
                        myMarker.setSnippet(AppHelper.formatCoordinates(location.getLatitude(), location.getLongitude()));
                    }
                    updateMyLocationView(true);
                    boolean isOnline = AppHelper.isNetworkAvailable(GW1ScanMapActivity.this);
                    myMarker.setVisible(isOnline);

                    // When no device was handed over, the first fix moves the camera to the user
                    // at three levels below the map's maximum zoom; for example, a maximum of 21
                    // gives 18.
                    if (myLocation == null && intentDevice == null) {
                        CameraUpdate update = GeoMath.newLatLngZoom(new LatLng(location.getLatitude(),
                                location.getLongitude()), map.getMaxZoomLevel() - 3);
                        map.moveCamera(update);
                        myLocationArrow.setVisibility(View.INVISIBLE);
                    }
                    // firstLocation has to be computed before myLocation is assigned, because the
                    // assignment makes it non-null.
                    boolean firstLocation = false;
                    if (myLocation == null) {
                        firstLocation = true;
                    }
                    myLocation = location;
                    // Refreshing after the new fix recomputes every device's distance from the new
                    // position.
                    refreshAllDeviceStatus();
                    if (firstLocation && intentDevice == null) {
                        Logger.debug("centerByMyLocation", "GW1ScanMapActivity");
                        if (myLocation != null) {
                            LatLng latlng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                            float zoom = map.getMaxZoomLevel() - 3;
                            CameraUpdate update = GeoMath.newLatLngZoom(latlng, zoom);
                            try {
                                map.moveCamera(update);
                            }
                            catch (Exception e) {}
                        }
                    }
                    updateMyHeading();
                }
            }
            else if ("ACTION_SENSOR_CHANGED".equals(intent.getAction())) {
                float bearing = intent.getFloatExtra("magneticNorth", -1);
            }
        }
    };

    /**
     * Runs on the UI thread through RefreshDeviceTask. It redraws every device, and for each one
     * that had a position it writes that position into the stored entry found by its uniqueId and
     * saves the repository. It finally re-aims the heading arrow.
     */
    public static void refreshDevices(GW1ScanMapActivity activity) {
        if (!activity.devices.isEmpty()) {
            for (Map.Entry<String, DeviceInfo> entry : activity.devices.entrySet()) {
                String address = entry.getKey();
                DeviceInfo devItem = entry.getValue();
                Location originallocation = devItem.lastPosition;
                activity.updateDeviceStatus(devItem, address);
                if (originallocation != null) {
                    DeviceRepository deviceRepo = new DeviceRepository(activity);
                    String name = devItem.uniqueId;
                    Location location = devItem.lastPosition;
                    DeviceInfo find = deviceRepo.findByUniqueId(name);
                    if (find != null) {
                        find.setLocation(location);
                    }
                    deviceRepo.saveData();
                }
            }
        }
        activity.updateMyHeading();
    }

    /**
     * Skips devices without a position, since they have no marker to update; it is used after the
     * user's position changes.
     */
    public final void refreshAllDeviceStatus() {
        if (!devices.isEmpty()) {
            for (Map.Entry<String, DeviceInfo> entry : devices.entrySet()) {
                String address = entry.getKey();
                DeviceInfo devItem = entry.getValue();
                if (devItem.lastPosition != null) {
                    updateDeviceStatus(devItem, address);
                }
            }
        }
    }

    /**
     * Converts a scan record and replaces any earlier entry for the same address. It runs under
     * the devices lock so that RefreshDeviceTask and selectDevice never see a half-applied update.
     */
    public final void updateDeviceFromGW1Scan(ScanRecord2 record) {
        Logger.debug("updateDeviceFromGW1Scan: " + record, "GW1ScanMapActivity");
        DeviceInfo scanned = DeviceInfo.fromTrackRecord(record);
        synchronized (devices) {
            // For the handed-over device, a record without a position keeps the last known one,
            // and a record with a position updates intentDevice, so intentDevice always holds the
            // latest fix.
            if (intentDevice != null && intentDevice.address.equalsIgnoreCase(scanned.address)) {
                Location previous = intentDevice.lastPosition;
                if (previous != null && scanned.lastPosition == null) {
                    scanned.setLocation(previous);
                }
                Location current = scanned.lastPosition;
                if (current != null) {
                    intentDevice.setLocation(current);
                }
            }
            DeviceInfo known = deviceRepository.findByAddress(scanned.address);
            if (known != null) {
                scanned.nickName = known.getNickNameSafe();
            }
            // Scan time is stored in whole seconds, for example 1700000000123 ms becomes
            // 1700000000.
            scanned.lastScanTime = System.currentTimeMillis() / 1000L;
            devices.put(scanned.address, scanned);
        }
    }

    /**
     * The GW1's scan log, asked for by fetchRecords in state 2: each report of a started scan
     * carries a tracker's record, and the end of the scan is state 5.
     */
    public final void onScanLog(StatusInfo statusInfo) {
        int status = statusInfo.status;
        boolean isSuccess = status == 0;
        int mode = statusInfo.state;
        boolean isScanStarted = mode == 2 && isSuccess && statusInfo.list != null;
        boolean isScanStopped = mode == 0 || (mode == 1 && !isSuccess);
        if (isSuccess) {
            this.gw1Device.lastScanTime = System.currentTimeMillis() / 1000;
            this.deviceRepository.updateDevice(this.gw1Device);
        }
        if (isScanStarted) {
            synchronized (this) {
                if (statusInfo.list.size() > 0) {
                    ScanRecord2 scanRecord = (ScanRecord2) statusInfo.list.get(0);
                    Logger.log("scanLog => " + scanRecord, "GW1ScanMapActivity");
                    this.updateDeviceFromGW1Scan(scanRecord);
                }
                this.setConnectState(3);
            }
        } else if (isScanStopped) {
            Logger.log("scanLog done", "GW1ScanMapActivity");
            this.setConnectState(5);
        }
    }

    /**
     * Realigns every overlay view with its map marker and the arrow with the user's marker, as the
     * screen points change when the camera moves. Map markers are shown only online, while
     * updateMarkerPosition shows the overlay views only offline.
     */
    public static void refreshMarkerPositions(GW1ScanMapActivity activity, boolean isAnimate) {
        activity.updateMyLocationView(isAnimate);

        Iterator<Map.Entry<String, ImageView>> iterator = activity.markerViews.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ImageView> entry = iterator.next();
            String key = entry.getKey();
            ImageView value = entry.getValue();
            if (activity.deviceMarkers.containsKey(key)) {
                activity.updateMarkerPosition(value, activity.deviceMarkers.get(key).getPosition(), isAnimate);
            }
        }
        if (activity.myMarker != null) {
            activity.myMarker.setVisible(AppHelper.isNetworkAvailable(activity));
        }
        for (Map.Entry<String, Marker> entry : activity.deviceMarkers.entrySet()) {
            entry.getValue().setVisible(AppHelper.isNetworkAvailable(activity));
        }
    }

    @Override
    public final void refreshMarkerPositions(boolean isAnimate) {
        refreshMarkerPositions(this, isAnimate);
    }

    @Override
    public final void onPermissionButton(boolean canAskAgain) {
        if (canAskAgain) {
            startConnect();
            return;
        }
        openAppSettings();
    }

    /**
     * Requires a known position and a selected device that has a marker. myLocation is set only
     * after myMarker is created, so myMarker is present here. With a device bearing of 90 and
     * mapBearing 30, the rotation is 360 - 30 + 90 = 420, which points the same way as 60 degrees.
     */
    public final void updateMyHeading() {
        if (myLocation != null && deviceMarkers != null && selectedDeviceId != null) {
            Marker target = deviceMarkers.get(selectedDeviceId);
            if (target == null) {
                return;
            }
            LatLng p2 = target.getPosition();
            double bearing = RouteSimplifier.computeHeading(myMarker.getPosition(), p2);
            Logger.debug("updateMyLocationHeading:" + bearing + " mMapBearing:" + mapBearing, "GW1ScanMapActivity");
            double rotation = 360 - mapBearing + bearing;
            myMarker.setRotation((float) rotation);
            myLocationArrow.setRotation((float) rotation);
        }
    }

    /**
     * Centres the arrow on the marker's screen point: for a point (540, 960) and a 64x64 arrow, it
     * goes to (508, 928). It copies the marker's rotation and is visible only when offline and
     * necessary is true.
     */
    public final synchronized void updateMyLocationView(boolean necessary) {
        if (myLocationArrow != null && myMarker != null) {
            Logger.debug("updateMyLocationImgPosition: " + necessary, "GW1ScanMapActivity");
            Point point = map.getProjection().toScreenLocation(myMarker.getPosition());
            int halfWidth = myLocationArrow.getWidth() / 2;
            int halfHeight = myLocationArrow.getHeight() / 2;
            int x = (int) point.x - halfWidth;
            int y = (int) point.y - halfHeight;
            myLocationArrow.setX(x);
            myLocationArrow.setY(y);
            float rotation;
            rotation = myMarker.getRotation();
            myLocationArrow.setRotation(rotation);
            int visible = View.INVISIBLE;
            if (!AppHelper.isNetworkAvailable(this) && necessary) {
                visible = View.VISIBLE;
            }
            myLocationArrow.setVisibility(visible);
        }
    }

    /**
     * Does nothing until the map is ready. If the device is the selected one, its card row is
     * refreshed first.
     */
    public final void updateDeviceStatus(DeviceInfo devItem, String address) {
        Logger.debug("updateDeviceStatus: " + address + " devItem:" + devItem.toString(), "GW1ScanMapActivity");
        if (map == null) {
            return;
        }
        if (address.equalsIgnoreCase(selectedDeviceId)) {
            selectDevice(address);
        }
        Marker target = deviceMarkers.get(address);
        LatLng latLng = null;
        Location location = devItem.lastPosition;
        double distance = -1;
        if (myLocation != null && location != null) {
            distance = GeoMath.distanceBetween(location.getLatitude(), location.getLongitude(),
                    myLocation.getLatitude(), myLocation.getLongitude());
        }
        // -1 is kept as the unknown-distance marker; anything else is converted from metres to
        // kilometres, so 2350 becomes 2.35.
        if (distance != -1) {
            distance = distance / 1000;
        }
        int rssi = devItem.getRssiValue();

        // The first time a device has a position, a 72 px marker anchored at its centre is added.
        // Its snippet lists time, coordinates, distance and RSSI, and its tag wraps the address. A
        // matching 24 dp overlay view is added to mapContainer.
        if (target == null) {
            if (devItem.lastPosition != null) {
                String name = devItem.getDisplayName();
                int r = -1;
                double lat = location.getLatitude();
                double lng = location.getLongitude();
                double alt = location.getAltitude();
                DeviceInfo find = deviceRepository.findByAddress(address);
                if (find != null) {
                    r = R.drawable.location_device_normal;
                }
                else {
                    r = R.drawable.location_device_unknown;
                }
                latLng = new LatLng(lat, lng);
                long time = location.getTime();
                String text = AppHelper.formatDistance(getApplicationContext(), distance, useMetric);
                String r2;
                // -9999: no RSSI value
                if (rssi == -9999) {
                    r2 = "--";
                }
                else {
                    String fmt = getString(R.string.rssi_fmt);
                    r2 = String.format(fmt, new Object[] { Integer.valueOf(rssi) });
                }
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latLng);
                String dateText = "--";
                // A failure while formatting the time leaves the date shown as "--".
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    Date d = new Date(time);
                    dateText = sdf.format(d);
                }
                catch (Exception e) {

                }
                markerOptions.snippet("" + String.format("%s\n%s\n%s\nRSSI %s", new Object[]{dateText,
                        AppHelper.formatCoordinates(latLng.latitude, latLng.longitude), text, r2}));
                markerOptions.title(name);
                if (r != -1) {
                    Resources res = getResources();
                    Bitmap bitmap = BitmapFactory.decodeResource(res, r);
                    int reqWidth = 72;
                    int reqHeight = 72;
                    bitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, false);
                    markerOptions.icon(GeoMath.fromBitmap(bitmap));
                    markerOptions.anchor(0.5f, 0.5f);
                }
                Marker mapMarker = map.addMarker(markerOptions);
                AbstractMap<String, Marker> t = deviceMarkers;
                mapMarker.setTag(address);
                t.put(address, mapMarker);

                LatLng latlng = new LatLng(devItem.lastPosition.getLatitude(), devItem.lastPosition.getLongitude());

                DeviceInfo find2 = deviceRepository.findByAddress(address);
                int r3;
                if (find2 != null) {
                    r3 = R.drawable.location_device_normal;
                }
                else {
                    r3 = R.drawable.location_device_unknown;
                }
                ImageView imageView = new ImageView(this);
                imageView.setImageResource(r3);
                imageView.setOnClickListener(markerClickListener);
                int s2 = (int) DisplayUtil.dpToPx(24, this);
                int s3 = (int) DisplayUtil.dpToPx(24, this);
                LinearLayout.LayoutParams layoutParams
                        = new LinearLayout.LayoutParams(s2, s3);
                mapContainer.addView(imageView, layoutParams);
                // Only the first view created for an address is kept in markerViews.
                if (!markerViews.containsKey(address)) {
                    markerViews.put(address, imageView);
                }
                imageView.setTag(address);
                updateMarkerPosition(imageView, latlng, true);
            }
        }
        else {
            // An existing marker is moved only when a new position exists. Its snippet is rebuilt
            // but applied only when the info window is open, and showing the window again redraws
            // it with the new text.
            Marker marker = target;
            Marker remote = marker;

            LatLng latLng2 = null;
            if (location != null) {
                latLng2 = new LatLng(location.getLatitude(), location.getLongitude());
                marker.setPosition(latLng2);
            }
            String str3 = AppHelper.formatDistance(getApplicationContext(), distance, useMetric);
            String str4;
            if (rssi == -9999) {
                str4 = "-- dBm";
            }
            else {
                String fmt2 = getString(R.string.rssi_fmt);
                str4 = String.format(fmt2, Integer.valueOf(rssi));
            }
            String str5 = String.format("%s\n%s\n%s\nRSSI %s", new Object[]{devItem.getLastPositionText(),
                    !devItem.hasValidLocation() ? "--, --" : AppHelper.formatCoordinates(devItem.lastPosition.getLatitude(), devItem.lastPosition.getLongitude()), str3, str4});
            boolean checked;
            checked = remote.isInfoWindowShown();
            if (checked) {
                marker.setSnippet(str5);
                remote.showInfoWindow();
            }
        }
        // Runs on both branches so the arrow stays aligned after markers change.
        updateMyLocationView(true);
    }

    /**
     * Centres the view on the projected point: for a point (300, 500) and a 24x24 view, it goes to
     * (288, 488). It is visible only when offline and isAnimate is true.
     */
    public final void updateMarkerPosition(ImageView marker, LatLng latLng, boolean isAnimate) {
        if (map != null && marker != null) {
            Point markerPoint = map.getProjection().toScreenLocation(latLng);

            int halfWidth = marker.getWidth() / 2;
            int halfHeight = marker.getHeight() / 2;
            int x = (int) markerPoint.x - halfWidth;
            int y = (int) markerPoint.y - halfHeight;
            marker.setX(x);
            marker.setY(y);
            int visible = View.INVISIBLE;
            if (!AppHelper.isNetworkAvailable(this) && isAnimate) {
                visible = View.VISIBLE;
            }
            marker.setVisibility(visible);
        }
    }

    /**
     * The card always shows exactly one row, for the chosen device, with no row highlighted.
     * Addresses not found in devices leave the selection and the card unchanged.
     */
    public final void selectDevice(String address) {
        if (devices != null && devices.size() > 0) {
            synchronized (devices) {
                DeviceInfo find = devices.get(address);
                if (find != null) {
                    ArrayList<NearbyDevice> list = new ArrayList<>();
                    list.add(toDeviceInfo(find));
                    deviceAdapter.items = list;
                    deviceAdapter.selectedPosition = -1;
                    deviceAdapter.notifyDataSetChanged();
                    selectedDeviceId = address;
                    deviceListContainer.setVisibility(View.VISIBLE);
                    updateMyHeading();
                }
            }
        }
    }

    /**
     * Gives the tapped overlay view the focus icon and a z of 2 so it draws above the others,
     * resets the rest to z 1, and then hands the matching map marker to onInfoWindowClick for its
     * icon and selection.
     */
    public final View.OnClickListener markerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String tag = (String) v.getTag();
            for (Map.Entry<String, ImageView> entry : markerViews.entrySet()) {
                ImageView marker = entry.getValue();
                String value = (String) marker.getTag();
                float z = 1;
                if (value.equalsIgnoreCase(tag)) {
                    marker.setImageResource(R.drawable.location_device_focus);
                    z = 2;
                }
                else {
                    DeviceInfo find = deviceRepository.findByAddress(value);
                    int r;
                    if (find != null) {
                        r = R.drawable.location_device_normal;
                    }
                    else {
                        r = R.drawable.location_device_unknown;
                    }
                    marker.setImageResource(r);
                }
                marker.setTranslationZ(z);
            }
            if (deviceMarkers.containsKey(tag)) {
                onInfoWindowClick(deviceMarkers.get(tag));
            }
        }
    };

    @Override
    public final void onPause() {
        super.onPause();
        stopConnect();
        stopScan();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
    }

    /**
     * Runs on the Timer thread, and the lock is held only while posting the refresh, not during
     * it. Exceptions are logged so that a failing refresh does not crash the UI thread.
     */
    public final class RefreshDeviceTask extends TimerTask {
        @Override
        public final void run() {
            synchronized (devices) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug("TaskRefreshDeviceItem run.", "GW1ScanMapActivity");
                        try {
                            refreshDevices(GW1ScanMapActivity.this);
                        }
                        catch (Exception e) {
                            Logger.error("Exception: ", e, "GW1ScanMapActivity");
                        }
                    }
                });
            }
        }
    }

    /**
     * Opens the system location settings with request code 102; the cancel button uses
     * ScanMapDialogNoOpListener.
     */
    @SuppressLint("ValidFragment")
    public static class GpsSettingsDialog
            extends DialogFragment
    {
        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(getActivity())
                    .setTitle(R.string.ask_enable_gps_title)
                    .setMessage(R.string.ask_enable_gps_messg)
                    .setPositiveButton(R.string.menu_setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface param1DialogInterface, int param1Int) {
                            FragmentActivity activity = GpsSettingsDialog.this.getActivity();
                            Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                            activity.startActivityForResult(intent, 102);
                        }
                    }).setNegativeButton(R.string.str_title_cancel, new ScanMapDialogNoOpListener()).create();
            return alertDialog;
        }
    }

    /**
     * A non-cancellable dialog whose OK button either requests fine location with code 109,
     * handled in onRequestPermissionsResult, or opens the app's details settings.
     */
    @SuppressLint("ValidFragment")
    public static class PermissionRationaleDialog
            extends DialogFragment
    {

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)).setIcon(R.drawable.event_warning).setTitle(R.string.permission_required).setMessage(String.format(getString(R.string.ask_permission_msg), new Object[] {getString(R.string.app_name)}))
                    .setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Fragment fragment = PermissionRationaleDialog.this;
                            Activity activity = fragment.getActivity();
                            if (!activity.shouldShowRequestPermissionRationale("android.permission.ACCESS_FINE_LOCATION"))
                            {
                                // No explanation needed; request the permission
                                fragment.getActivity().requestPermissions(
                                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                        109);
                            } else {
                                // Show settings for that permission
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:" + fragment.getActivity().getPackageName()));
                                fragment.startActivity(intent);
                            }
                        }
                    }).create();
            // The positive button exists only after the dialog is shown, so its colour is set in
            // the show listener.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    TextView button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    Context context = PermissionRationaleDialog.this.requireContext();
                    button.setTextColor(context.getColor(R.color.blue_primary));
                }
            });
            return dialog;
        }
    }

    @Override
    public final void onConnectResult(ConnectDialogFragment.ConnectCommand cmd,
            DeviceInfo gw1MacItem, BleClientProfile profile, ConfigMarker mark) {
        if (cmd == ConnectDialogFragment.ConnectCommand.GET_SETTINGS) {
            DialogFragment fragment = (ConnectDialogFragment) getSupportFragmentManager()
                    .findFragmentByTag("DialogConnect");
            if (fragment != null) {
                fragment.dismiss();
            }
            setConnectState(2);
        }
    }

    @Override
    public final void onConnectCanceled() {
        if (ensureBleReady()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startConnect();
                }
            }, 1000);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's home button acts like the back button.
        if (id == android.R.id.home) {
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onConnectFailed() {
        if (ensureBleReady()) {
            handler.postDelayed(new ScanMapRefreshRunnable(this), 1000);
        }
    }

}
