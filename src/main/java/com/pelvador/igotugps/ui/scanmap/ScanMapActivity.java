/*
 * Shows nearby Bluetooth LE devices and the user's own position on a Google map, using the bound
 * IGotUService to run the scan and the location updates. Once the service connects,
 * bleScanCallback is registered and a scan starts. Each found device is merged into the devices
 * map under a lock, and a Timer task posts refreshDeviceItems to the UI thread every two seconds;
 * that call creates or updates map markers, writes positions back to the device store and re-aims
 * the heading arrow. Location broadcasts move the my-location marker and recompute distances. Each
 * device gets both a map marker and an ImageView overlay at its projected screen point, and
 * network availability decides which one shows.
 */
package com.pelvador.igotugps.ui.scanmap;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import log.Logger;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.BleEnableCallback;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.device.DeviceInfo;
import app.device.NearbyDevice;
import app.device2.CallbackFrameFragment;
import app.device2.MapUtils;
import app.dfu.AdvStore;
import app.gps.util.AppHelper;
import app.scanmap.listeners.ClickActionHandler;
import app.scanmap.listeners.GwInfoWindowAdapter;
import app.scanmap.listeners.GwMapBearingChangeListener;
import app.scanmap.listeners.GwMapBearingIdleListener;
import app.scanmap.listeners.GwMapCameraListener;
import app.scanmap.listeners.GwMapTouchListener;
import app.scanmap.listeners.NoOpMapListener;
import app.scanmap.listeners.ScanMapDismissHandler;
import ble.BleManager;
import ble.BluetoothState;
import ble.ScanResultEvent;
import errors.BleException;
import app.messaging.BleScanListener;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import device.store.DeviceRepository;
import device.store.DeviceRepository2;
import app.util.DisplayUtil;
import geo.GeoMath;
import app.state.BleManagerHolder;
import app.pedometer.AddressConverter;
import scalebar.MapScaleView;
import geoutil.RouteSimplifier;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelvador.igotugps.R;
import com.pelvador.service.IGotUService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Uses state not declared here, such as map, myLocation, markerViews, deviceMarkers,
 * deviceAdapter, messageHandler, mapBearing, permissionDialog and bleDialog. It also calls
 * openAppSettings, which is defined elsewhere. It listens for marker clicks and info-window closes
 * on the map it receives in onMapReady.
 */
public class ScanMapActivity extends BaseScanMapActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowCloseListener {
    private static final String TAG = "ScanMapActivity";
    /**
     * Serves as the zero value in the checks below and as the action id of the map-type button's
     * ClickActionHandler.
     */
    public static final int ZERO = 0;

    /**
     * Saved-device store. A lookup by address decides whether a device is drawn with the normal or
     * the unknown icon, and supplies its nickname.
     */
    public DeviceRepository deviceDb;
    /**
     * Runs DeviceRefreshTask. startScan cancels the old timer before creating a new one, and
     * stopScan cancels it and sets it to null, so at most one refresh task is scheduled through
     * these methods.
     */
    public Timer scanTimer;
    public ImageView myLocationView;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. Methods that call it check
     * for null or serviceBound first, because binding completes only after onCreate returns.
     */
    public IGotUService service;
    public CardView deviceListCard;
    public RecyclerView deviceList;
    /**
     * Address of the device shown in the bottom card, set by selectDevice. It drives the heading
     * arrow and lets updateDeviceStatus refresh the card for that device.
     */
    public String selectedAddress;
    public boolean serviceBound = false;
    /**
     * Passed to DeviceInfo.fromDeviceData for every scan result. Its devices collection is cleared
     * each time startScan manages to start a scan.
     */
    public final AdvStore deviceCache = new AdvStore();

    // key: device address, value: DeviceInfo
    public final LinkedHashMap<String, DeviceInfo> devices = new LinkedHashMap<>();

    //marker cache, <deviceAddress, marker of map>
    public final LinkedHashMap<String, Marker> markers = deviceMarkers;

    /**
     * Created on the first location broadcast once the map exists, and moved on later broadcasts.
     */
    public Marker myLocationMarker = null;
    public FrameLayout mapContainer = null;
    /**
     * Device passed in by the caller or restored from saved state. When it is set, the map does
     * not auto-center on the user's own location.
     */
    public DeviceInfo selectedDevice = null;
    /**
     * Read once in onCreate, so a unit change elsewhere takes effect only when the activity is
     * recreated.
     */
    public boolean useMetric = true;

    /**
     * Builds the toolbar, the hidden device card, the handler and the map fragment, then binds the
     * service. Scanning and location updates start only after the binding completes, in
     * onServiceConnected.
     */
    @SuppressLint("MissingPermission")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_map);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //get local device, from intent
        final Bundle b = getIntent().getExtras();
        // The caller passes the device as a JSON string under "devItem".
        if (b != null) {
            if (b.containsKey("devItem")) {
                selectedDevice = DeviceInfo.fromJson(b.getString("devItem"));
            }
        }

        // Saved state takes priority over the intent extra. It reads the string that
        // onSaveInstanceState stored under "mDevItem".
        if (savedInstanceState != null) {
            selectedDevice = DeviceInfo.fromJson(savedInstanceState.getString("mDevItem"));
        }
        // Seeds the devices map, so the selected device has an entry and can be drawn in
        // onMapReady before any scan result arrives.
        if (selectedDevice != null) {
            devices.put(selectedDevice.address, selectedDevice);
        }
        useMetric = AppHelper.isMetricUnit(this);

        //setup toolbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.str_title_scan_map));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        //setup list view
        deviceListCard = (CardView)findViewById(R.id.recyclerViewContainer);
        // The card holds a RecyclerView that shows at most the one device chosen in selectDevice.
        deviceList = (RecyclerView) findViewById(R.id.recycleViewList);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        deviceList.setLayoutManager(new LinearLayoutManager(this));
        deviceList.setHasFixedSize(false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(deviceList.getContext(),llm.getOrientation());
        deviceList.addItemDecoration(dividerItemDecoration);

        // The adapter's listener is replaced once more below. The icon-click handler is the one
        // that stays in effect.
        deviceAdapter = new ScanMapAdapter(this);
        deviceAdapter.listener = new ScanMapItemLogger();
        deviceList.setAdapter(deviceAdapter);
        //set image click listener
        deviceAdapter.listener = new ScanMapItemIconClicker(this);
        // hide
        deviceListCard.setVisibility(View.GONE);

        // init handler
        messageHandler = new Handler()
        {
            @SuppressLint("MissingPermission")
            @Override
            public void handleMessage(final Message msg) {
                // Messages that arrive before the map is ready or after the activity is destroyed
                // are dropped, so map calls never run on a null or torn-down map.
                if (map == null || isDestroyed()) {
                    return;
                }
                // Message 0 carries a CameraUpdate in obj and applies it right away. Message 3
                // repositions all overlay images with forced=true.
                switch (msg.what) {
                    case 0: // update map camera
                    {
                        final CameraUpdate camera = (CameraUpdate) msg.obj;
                        map.moveCamera(camera);
                        break;
                    }
                    case 1:
                    {
                        break;
                    }
                    case 2: {
                        final long t = (Long)msg.obj;
                        break;
                    }
                    case 3: {//update marker image positions
                        updateMarkerPositions(ScanMapActivity.this, true);
                        break;
                    }
                }
            }
        };

        // Both buttons share ClickActionHandler. The numeric id tells the handler which button was
        // pressed: ZERO for the map-type image and 1 for the center image.
        ImageView imgMap = (ImageView) findViewById(R.id.imgMapType);
        imgMap.setOnClickListener(new ClickActionHandler(ZERO, this));
        ImageView imgMyLocation = (ImageView) findViewById(R.id.imgCenter);
        imgMyLocation.setOnClickListener(new ClickActionHandler(1, this));

        //create map
        CallbackFrameFragment f = new CallbackFrameFragment();
        // The fragment is added to the R.id.map container. onResume looks it up by that id to
        // attach the touch callback and request the map.
        final FragmentManager frag = getSupportFragmentManager();
        FragmentTransaction trans = frag.beginTransaction();
        trans.add(R.id.map, f);
        trans.commit();

        //use map scale view
        scaleView = findViewById(R.id.scaleView);

        // deviceDb must exist before the service connects, because scan results and marker drawing
        // look up addresses in it.
        deviceDb = new DeviceRepository(this);
        myLocationView = findViewById(R.id.imgMyLocation);
        // Overlay ImageViews for devices are added to this container and placed by screen
        // coordinates.
        mapContainer = findViewById(R.id.mapContainer);

        // start service
        Logger.debug("bindService", TAG);
        // BIND_AUTO_CREATE starts the service if needed. The result arrives later in
        // serviceConnection.
        if (!serviceBound) {
            Intent i = new Intent(this, IGotUService.class);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Stops location updates before unbinding, then clears the flag so a second teardown does not
     * unbind again.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        Logger.debug("unbindService service", TAG);
        if (serviceBound) {
            service.stopLocationUpdates();
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Handles three request codes: 501 after a scan attempt failed on permissions, 500 after
     * checkBleEnabled failed on them, and 109 from PermissionRationaleDialog. An empty result
     * array returns at once.
     */
    @SuppressLint("MissingPermission")
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length <= ZERO) {
            return;
        }

        // mandatory receives shouldShowRequestPermissionRationale, which is true when the user may
        // still be asked again. showPermissionDialog then offers OK to retry instead of a Settings
        // button.
        boolean mandatory = false;
        int failMsgId = ZERO;
        switch (requestCode) {
            case 501: // BLE scan permissions
                // An empty permissions array is treated as an interrupted request. The scan is
                // retried only if Bluetooth, location and permissions pass checkBleEnabled.
                if (permissions.length <= ZERO || grantResults.length <= ZERO) {
                    // the request was interrupted, try again
                    if (checkBleEnabled()) {
                        startScan();
                    }
                    return;
                }

                // Only the first permission's result decides between starting and stopping the
                // scan.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startScan();
                    return;
                } else {
                    stopScan();
                    mandatory = shouldShowRequestPermissionRationale(permissions[0]);
                    // The message depends on which permission the request contained. The scan
                    // permission is checked before fine location, and if neither is present no
                    // dialog is shown.
                    if (AddressConverter.contains(permissions, Manifest.permission.BLUETOOTH_SCAN)) {
                        failMsgId = R.string.perm_nearby_blescan;
                    } else if (AddressConverter.contains(permissions, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        failMsgId = R.string.perm_lbs_blescan;
                    }
                    if (failMsgId == ZERO) {
                        return;
                    }

                    showPermissionDialog(failMsgId, mandatory);
                }
                break;
            // Mirrors the 501 branch for the connect permission. When it is granted, the scan
            // starts only if checkBleEnabled also passes.
            case 500: // BLE connect permissions
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!checkBleEnabled()) {
                        return;
                    }
                    startScan();
                } else {
                    mandatory = shouldShowRequestPermissionRationale(permissions[0]);
                    if (AddressConverter.contains(permissions, Manifest.permission.BLUETOOTH_CONNECT)) {
                        failMsgId = R.string.perm_nearby_blescan;
                    } else if (AddressConverter.contains(permissions, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        failMsgId = R.string.perm_lbs_blescan;
                    }
                    if (failMsgId == ZERO) {
                        return;
                    }

                    showPermissionDialog(failMsgId, mandatory);
                }
                break;
            // Starts location updates when fine location is granted and the service is bound. A
            // denial is not acted on here.
            case 109: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (service != null){
                        boolean isOK = service.startLocationUpdates();
                        Logger.debug("startLocationUpdate -> "+ isOK, TAG);
                    }
                }
                break;
            }
        }
    }

    /**
     * Registered with the service through postDeviceTask. It receives Bluetooth state changes,
     * permission exceptions and scan events.
     */
    public final BleScanListener bleScanCallback = new BleScanListener() {
        @Override
        public void onStateChanged(BluetoothState state, BluetoothState preState) {
            Logger.info("onBleStateChanged, new="+ state +
                    ", old=" + preState, TAG);
            // When Bluetooth turns off, the scan and the refresh timer stop. A scan restarts only
            // on an ON that follows TURNING_ON, which is the path after the user enables
            // Bluetooth.
            if (state == BluetoothState.OFF) {
                stopScan();
            }else if(state == BluetoothState.ON){
                if(preState == BluetoothState.TURNING_ON){
                    startScan();
                }
            }
        }

        @Override
        public void onBleException(BleException bleException) {
            // Asks for the permissions only while no permission dialog is open, so requests do not
            // pile up. The result comes back under code 501.
            if (permissionDialog == null) {
                requestPermissions(bleException.permissions, 501);
            }
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onScanResult(ScanResultEvent event) {
            Logger.info("onBleScanDevice event: "+event+" what: "+event.type , TAG);
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Logger.info("test", TAG);
            }
            // Type 3 is a scan timeout and restarts the scan through the service with a limit of
            // 120. Type 2 is a found device. Other types are ignored.
            switch (event.type){
                case 3: // scan timeout
                    if (service != null) {
                        // start scan again if timeout
                        service.startScan(120);
                    }
                    break;
                case 2: // device found
                    final DeviceInfo device = DeviceInfo.fromDeviceData(event.result.device, event.result, deviceCache);
                    Logger.info("updateDeviceFromScan: "+device.address+" "+device, TAG);
                    // Locks devices, which selectDevice and DeviceRefreshTask also lock, while the
                    // entry is merged and stored.
                    synchronized (devices) {
                        // Keeps positions in step for the selected device, matching addresses
                        // without regard to case. If the fresh result has no position, it inherits
                        // the selected device's last one; if it has one, that position is copied
                        // into selectedDevice.
                        if (selectedDevice != null && selectedDevice.address.equalsIgnoreCase(device.address)) {
                            if (selectedDevice.lastPosition != null && device.lastPosition == null) {
                                device.setLocation(selectedDevice.lastPosition);
                            }

                            if (device.lastPosition != null) {
                                selectedDevice.setLocation(device.lastPosition);
                            }
                        }
                        // A stored record with the same address supplies the nickname shown in
                        // place of the advertised name.
                        DeviceInfo dItem = deviceDb.findByAddress(device.address);
                        if (dItem != null) {
                            device.nickName = dItem.getNickNameSafe();
                        }
                        // Stored in seconds since the epoch, not milliseconds.
                        device.lastScanTime = System.currentTimeMillis() / 1000;
                        // Replacing an existing key keeps that device's original place in the
                        // LinkedHashMap, so the iteration order of markers and refreshes stays
                        // stable.
                        devices.put(device.address, device);
                    }
                    break;
            }
        }
    };

    /**
     * Wires the bound service: registers the scan callback, starts scanning and starts location
     * updates, and undoes all three on disconnect.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service1) {
            Logger.debug("onServiceConnected", TAG);
            IGotUService.LocalBinder binder = (IGotUService.LocalBinder) service1;
            service = binder.getService();
            serviceBound = true;
            // startScan removes and re-adds this same callback, so it stays registered once.
            service.postDeviceTask(bleScanCallback);
            startScan();
            boolean isOK = service.startLocationUpdates();
            Logger.debug("startLocationUpdate -> "+ isOK, TAG);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.debug("onServiceDisconnected()", TAG);
            service.removeDeviceHandler(bleScanCallback);
            service.stopLocationUpdates();
            service = null;
            serviceBound = false;
        }
    };

    /**
     * Places every overlay image on its marker's current screen point, then sets each map marker
     * visible only when a network is available. When there is no network, the overlay images shown
     * by updateMarkerViewPosition stand in for the markers.
     */
    public static void updateMarkerPositions(ScanMapActivity at, boolean bForced){
        at.updateMyLocationPosition(bForced);
        for(Map.Entry<String, ImageView> entry : at.markerViews.entrySet()) {
            final String sdevId = entry.getKey();
            ImageView me = entry.getValue();
            // Overlay views whose address has no map marker are skipped.
            if (at.markers.containsKey(sdevId)) {
                final Marker m = at.markers.get(sdevId);
                at.updateMarkerViewPosition(me, m.getPosition(), bForced);
            }
        }
        // marker image invisible, set text visible
        if (at.myLocationMarker != null){
            at.myLocationMarker.setVisible(AppHelper.isNetworkAvailable(at));
        }
        for(Map.Entry<String, Marker> entry : at.markers.entrySet()) {
            Marker m = entry.getValue();
            m.setVisible(AppHelper.isNetworkAvailable(at));
        }
    }

    @Override
    public final void refreshMarkerPositions(boolean bForced) {
        updateMarkerPositions(this, bForced);
    }

    @Override
    public final void updateMyHeading() {
        updateMyLocationHeading();
    }

    /**
     * When the user can still be asked, pressing the button retries startScan, which raises the
     * permission request again. Otherwise the app settings screen opens.
     */
    @Override
    public final void onPermissionButton(boolean canAskAgain) {
        if (canAskAgain) {
            startScan();
            return;
        }
        openAppSettings();
    }

    //update position of my location image
    public final synchronized void updateMyLocationPosition(final boolean bForced){
        // Does nothing until both the overlay view and the my-location marker exist.
        if (myLocationView == null || myLocationMarker == null){
            return;
        }
        Logger.info("updateMyLocationImgPosition: "+bForced, TAG);
        // Projects the marker's LatLng to screen pixels and subtracts half the view size, so the
        // image is centered on that point. For example, a point at (300, 500) and a 48×48 view
        // give setX 276 and setY 476.
        android.graphics.Point pt = map.getProjection().toScreenLocation(myLocationMarker.getPosition());
        int xCenter = myLocationView.getWidth()/2;
        int yCenter = myLocationView.getHeight()/2;
        int xpos = (int)(pt.x-xCenter);
        int ypos = (int)(pt.y-yCenter);
        myLocationView.setX(xpos);
        myLocationView.setY(ypos);
        float rotation;
        // The overlay copies the marker's rotation, which updateMyLocationHeading sets, so both
        // point the same way.
        rotation = myLocationMarker.getRotation();
        myLocationView.setRotation(rotation);
        // marker image invisible, set text visible
        boolean bShowMyLocation = !AppHelper.isNetworkAvailable(this) && bForced;
        myLocationView.setVisibility(bShowMyLocation ? View.VISIBLE:View.INVISIBLE);
    }

    /**
     * Centers a device overlay image on the screen point of gp, using the same half-size offset as
     * the my-location image. The visibility rule also matches.
     */
    public final void updateMarkerViewPosition(ImageView view, final LatLng gp, final boolean bForced) {
        if (map == null || view == null) {
            return;
        }

        android.graphics.Point pt = map.getProjection().toScreenLocation(gp);
        int xCenter = view.getWidth()/2;
        int yCenter = view.getHeight()/2;
        int xpos = (int)(pt.x-xCenter);
        int ypos = (int)(pt.y-yCenter);
        view.setX(xpos);
        view.setY(ypos);
        // marker image invisible, set text visible
        boolean bShowMyLocation = !AppHelper.isNetworkAvailable(this) && bForced;
        view.setVisibility(bShowMyLocation ? View.VISIBLE:View.INVISIBLE);
    }

    /**
     * Overlay tags hold device addresses. The clicked image gets the focus icon and is raised to z
     * 2; the others return to the normal or unknown icon at z 1. The matching map marker is then
     * passed to onMarkerClick so the marker icons and the selection follow.
     */
    public final View.OnClickListener markerClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            final String myTag = (String) v.getTag();

            for (Map.Entry<String, ImageView> entry : markerViews.entrySet()) {
                ImageView me = entry.getValue();
                final String myTag2 = (String) me.getTag();

                // Addresses are compared without regard to case, in the same way as in
                // onMarkerClick and updateDeviceStatus.
                if (myTag2.equalsIgnoreCase(myTag)) {
                    me.setImageResource(R.drawable.location_device_focus);
                    me.setTranslationZ(2f);
                } else {
                    final DeviceInfo dItem = deviceDb.findByAddress(myTag2);
                    me.setImageResource(dItem != null ? R.drawable.location_device_normal : R.drawable.location_device_unknown);
                    me.setTranslationZ(1f);
                }
            }
            //call handler, show bottom info card
            if(markers.containsKey(myTag)){
                Marker m = markers.get(myTag);
                onMarkerClick(m);
            }
        }
    };

    // build the list entry for a device
    public final NearbyDevice buildDeviceEntry(final DeviceInfo item)
    {
        // Builds the single row shown in the device card. time is -1 when the device has no
        // position, and distance is -1.0 when the user's own location is unknown.
        final NearbyDevice rItem = new NearbyDevice();
        rItem.uniqueId = item.uniqueId;
        rItem.address = item.address;
        rItem.name = item.getDisplayName();
        rItem.time = (item.lastPosition == null) ? -1L:item.lastPosition.getTime();
        rItem.lastScanTime = item.lastScanTime;
        Location pos = item.lastPosition;
        // If copying the position or computing the distance throws, the entry is left without a
        // position and the remaining fields are still filled in.
        try {
            rItem.lastPosition = new Location(pos);
            // The distance is divided by 1000, as the code's to-km note says. For example, 2500
            // becomes 2.5.
            rItem.distance = myLocation == null ? -1.0
                    : GeoMath.distance(myLocation.getLatitude(), myLocation.getLongitude(),
                    pos.getLatitude(), pos.getLongitude()) / 1000.0; // to km
        } catch (final Exception e) {
            rItem.lastPosition = null;
        }
        rItem.rssi = item.getRssiValue();
        return rItem;
    }

    /**
     * Runs on the Timer's background thread and posts the real work to the UI thread, because it
     * touches views and the map.
     */
    public final class DeviceRefreshTask extends TimerTask {
        @Override
        public final void run() {
            synchronized (devices) {
                // refresh devices
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.info("TaskRefreshDeviceItem run.", TAG);
                        // A failed refresh is logged rather than thrown on the main thread. The
                        // next tick two seconds later tries again.
                        try {
                            refreshDeviceItems(ScanMapActivity.this); //update layout of device widgets
                        } catch (Exception e) {
                            Logger.error("Exception: ", e, TAG);
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns true without checking anything when no devices are saved. Otherwise it requires
     * Bluetooth to be on, and asks to enable it if not. It then requires location services to be
     * on, and shows a blocking dialog if not. A BleException triggers a permission request under
     * code 500, whose result restarts the scan.
     */
    public final Boolean checkBleEnabled() {
        try {
            int size = new DeviceRepository(this).size();
            if (size <= ZERO) {
                return true;
            }

            BleManager manager = BleManagerHolder.manager;
            if (!manager.isBluetoothEnabled()) {
                manager.enableBluetooth(new BleEnableCallback(this));
                return false;
            }

            if (!BleManager.isLocationEnabled()) {
                // A dialog that is already open is not shown again. The method keeps returning
                // false until location services are on.
                if (bleDialog != null) {
                    return false;
                }

                bleDialog = new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle(R.string.location_service)
                        .setMessage(R.string.lbs_enable_blescan)
                        .setPositiveButton(android.R.string.ok, (d, which) -> onLocationButton())
                        .setOnDismissListener(new ScanMapDismissHandler(this,1))
                        .show();
                return false;
            }

            return true;
        } catch (BleException bleException) {
            requestPermissions(bleException.permissions, 500);
            return false;
        }
    }

    /**
     * Does nothing until the service is bound. It stops any running scan and re-registers the
     * callback once, then asks for a 604800-second (7-day) scan.
     */
    public final void startScan() {
        try {
            if(service == null){
                return;
            }
            Logger.info("startScan", TAG);
            service.stopScan();
            // set listeners
            service.removeDeviceHandler(bleScanCallback);
            service.postDeviceTask(bleScanCallback);
            boolean ret = service.startScan(604800); // 7 days
            // If the service does not start the scan, the existing timer and cache are left as
            // they are.
            if (!ret) { // do not create task
                return;
            }
            if (scanTimer != null) {
                scanTimer.cancel();
                scanTimer.purge();
            }
            scanTimer = new Timer();
            // The first refresh comes 500 ms after scheduling, then one follows every 2000 ms.
            scanTimer.schedule(new DeviceRefreshTask(), 500, 2000);
            deviceCache.devices.clear();
        } catch (BleException bleException) {
            // Permission failures go through code 501, and a grant restarts the scan in
            // onRequestPermissionsResult.
            requestPermissions(bleException.permissions, 501);
        }
    }

    /**
     * Safe to call before the service is bound. The timer is set to null so startScan builds a
     * fresh one.
     */
    public final void stopScan() {
        Logger.info("stopScan", TAG);
        if (service != null) {
            service.stopScan();
            service.removeDeviceHandler(bleScanCallback);
        }
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer.purge();
            scanTimer = null;
        }
    }

    /**
     * For each known device, updates its marker and card through updateDeviceStatus. If the device
     * has a position, the method also writes that position to the stored record with the same
     * uniqueId and saves. It finishes by re-aiming the heading arrow.
     */
    public static void refreshDeviceItems(ScanMapActivity at) {
        LinkedHashMap<String, DeviceInfo> devices = at.devices;
        if (!devices.isEmpty()) {
            for (Map.Entry<String, DeviceInfo> entry : devices.entrySet()) {
                final String sdevId = entry.getKey();
                final DeviceInfo item = entry.getValue();
                Location pos = item.lastPosition;
                at.updateDeviceStatus(item, sdevId);

                if (pos != null) {
                    // update the stored device's position
                    DeviceRepository db = new DeviceRepository(at);
                    String stmp = item.uniqueId;
                    Location pos2 = item.lastPosition;
                    DeviceInfo dItem = db.findByUniqueId(stmp);
                    if (dItem != null) {
                        dItem.setLocation(pos2);
                    }
                    db.saveData();
                }
            }
        }
        at.updateMyLocationHeading();
    }

    // refresh markers of devices which have a position
    public final void updateLocatedDevices() {
        // Refreshes only devices that have a position. It is called after the user's location
        // changes or becomes unknown, so marker distances follow.
        if (!devices.isEmpty()) {
            for (Map.Entry<String, DeviceInfo> entry : devices.entrySet()) {
                final String sdevId = entry.getKey();
                final DeviceInfo item = entry.getValue();
                if (item.lastPosition != null) {
                    updateDeviceStatus(item, sdevId);
                }
            }
        }
    }

    //devItem:new data
    public final void updateDeviceStatus(DeviceInfo devItem, final String sdevId) {
        // Creates a map marker and overlay image for a device that has none yet, or moves an
        // existing marker and refreshes its snippet. It is called from the refresh task, from
        // location changes and from onMapReady.
        Logger.info("updateDeviceStatus: "+sdevId+" devItem:"+devItem.toString(), TAG);
        // Nothing can be drawn before onMapReady. onMapReady calls this method for the selected
        // device once the map exists.
        if (map == null){
            return;
        }

        // Re-selecting the chosen device rebuilds the card, so its distance and RSSI stay current.
        if (sdevId.equalsIgnoreCase(selectedAddress)){
            selectDevice(sdevId);
        }
        Marker m = markers.get(sdevId);

        Location pos = devItem.lastPosition;
        // -1 marks an unknown distance when either location is missing, and it is passed to
        // formatDistance unchanged. A known distance is divided by 1000, so 1500 becomes 1.5.
        double dist = -1;
        if (myLocation != null && pos != null){
            dist = GeoMath.distance(pos.getLatitude(), pos.getLongitude(), myLocation.getLatitude(), myLocation.getLongitude());
        }
        if (dist != -1.0) {
            dist /= 1000.0; // to km
        }
        int rssi = devItem.getRssiValue();
        // A device with no position gets no marker. One is created on a later call once a position
        // arrives.
        if (m == null) {
            // create new one
            if (devItem.lastPosition != null) {
                final GoogleMap pMap = map;

                String name = devItem.getDisplayName();

                Location pos2 = devItem.lastPosition;
                pos2.getAltitude();
                int devIcon;

                // Saved devices use the normal icon and unsaved ones the unknown icon. The icon is
                // scaled to 72×72 px and anchored at its center.
                if (deviceDb.findByAddress(sdevId) != null) {
                    devIcon = R.drawable.location_device_normal;
                }else{
                    devIcon = R.drawable.location_device_unknown;
                }
                LatLng gp = new LatLng(pos2.getLatitude(), pos2.getLongitude());
                long time = pos2.getTime();
                // Use global Meter settings
                String sdis = AppHelper.formatDistance(getApplicationContext(), dist, useMetric);
                String timeText = "--";
                // An RSSI of -9999 is shown as "--" instead of a number.
                String rssi_msg = rssi == -9999 ? "--" : String.format(getString(R.string.rssi_fmt), rssi);
                MarkerOptions options = new MarkerOptions();
                options.position(gp);
                try {
                    // The timestamp is formatted in the default time zone. If formatting fails,
                    // the "--" placeholder stays.
                    timeText = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(time));
                } catch (Exception e) {
                    // keep the placeholder time text
                }
                //add dev time, position, distance and rssi info
                options.snippet(String.format("%s\n%s\n%s\nRSSI %s", timeText,
                        AppHelper.formatCoordinates(gp.latitude, gp.longitude), sdis, rssi_msg));
                // The title and the four-line snippet (time, coordinates, distance, RSSI) are what
                // the info window shows.
                options.title(name);

                if (devIcon != -1){
                    Bitmap iconBmp = BitmapFactory.decodeResource(getResources(), devIcon);
                    iconBmp = Bitmap.createScaledBitmap(iconBmp, 72, 72, false);
                    options.icon(GeoMath.toIcon(iconBmp));
                    options.anchor(0.5f, 0.5f);
                }

                //update marker list
                final Marker marker = pMap.addMarker(options);
                // The tag carries the device address, which onMarkerClick compares to find the
                // clicked marker.
                marker.setTag(sdevId);
                markers.put(sdevId, marker);

                // add x,y image
                LatLng gp2 = new LatLng(devItem.lastPosition.getLatitude(), devItem.lastPosition.getLongitude());
                // Builds the 24 dp overlay image that stands in for the marker when there is no
                // network. Clicking it goes through markerClickListener.
                ImageView me;
                me = new ImageView(this);
                me.setImageResource(deviceDb.findByAddress(sdevId) != null ? R.drawable.location_device_normal : R.drawable.location_device_unknown);
                me.setOnClickListener(markerClickListener);
                final LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams((int)DisplayUtil.dpToPx(24.0f, this), (int)DisplayUtil.dpToPx(24.0f, this));
                mapContainer.addView(me, parms);

                // Only the first overlay for an address is kept in markerViews.
                if ( !markerViews.containsKey(sdevId)){
                    markerViews.put(sdevId, me);
                }
                me.setTag(sdevId);
                updateMarkerViewPosition(me, gp2, true);
            }
        }else{
            //update exist marker
            final Marker im = m;
            // An existing marker is moved only when the new data has a position. Otherwise it
            // stays where it was.
            if (pos != null) {
                m.setPosition(new LatLng(pos.getLatitude(), pos.getLongitude()));
            }

            // Use global Meter settings
            String sdis = AppHelper.formatDistance(getApplicationContext(), dist, useMetric);
            String msg = "--";
            String rssi_msg = "-- dBm";
            if (rssi == -9999) {
                rssi_msg = "-- dBm";
            } else {
                rssi_msg = String.format(getString(R.string.rssi_fmt), rssi);
            }
            // The rebuilt snippet uses the device's own last-position text, and shows "--, --"
            // when it has no valid location.
            msg = String.format("%s\n%s\n%s\nRSSI %s", devItem.getLastPositionText(), !devItem.hasValidLocation()?"--, --":AppHelper.formatCoordinates(devItem.lastPosition.getLatitude(), devItem.lastPosition.getLongitude()), sdis, rssi_msg);
            boolean bUpdated;
            bUpdated = im.isInfoWindowShown();
            // The snippet is written only while its info window is open, and showInfoWindow is
            // called again to redraw it. A closed window keeps its older text until it is next
            // updated while open.
            if(bUpdated){
                m.setSnippet(msg);
                im.showInfoWindow();
            }
        }
        // The my-location overlay is repositioned after every device update.
        updateMyLocationPosition(true);
    }

    //point my location marker to the selected device
    public final void updateMyLocationHeading() {
        // Turns the my-location arrow toward the selected device. Nothing happens without a known
        // location, a selection, or a marker for the selected address.
        if (myLocation == null){
            return;
        }

        LinkedHashMap<String, Marker> mm=markers;
        if (mm != null && selectedAddress != null) {
            Marker m = mm.get(selectedAddress);
            if (m == null) {
                return;
            }

            double angle = RouteSimplifier.computeHeading(myLocationMarker.getPosition(), m.getPosition());
            Logger.info("updateMyLocationHeading:"+angle+" mMapBearing:"+mapBearing, TAG);
            // Converts the true bearing to a screen angle by subtracting the map's rotation. For
            // example, a heading of 45 with a map bearing of 30 gives 375, which draws the same as
            // 15.
            angle = 360.0 - mapBearing + angle;
            myLocationMarker.setRotation((float) angle);
            myLocationView.setRotation((float) angle);
        }
    }

    public final void selectDevice(final String sdevId){
        // Returns early when no devices are known.
        if (devices == null || devices.size() <= ZERO) {
            return;
        }

        // Locks devices while the entry is read. The card then shows only this device, with no row
        // highlighted.
        synchronized(devices) {
            DeviceInfo item = devices.get(sdevId);
            if (item != null){
                ArrayList<NearbyDevice> items = new ArrayList<>();
                NearbyDevice dItem = buildDeviceEntry(item);
                items.add(dItem);
                deviceAdapter.items = items;
                deviceAdapter.selectedPosition = -1;
                deviceAdapter.notifyDataSetChanged();
                selectedAddress = sdevId;
                deviceListCard.setVisibility(View.VISIBLE);
                updateMyLocationHeading();
            }
        }
    }

    /**
     * Receives both location updates and sensor changes. The receiver is registered in onResume
     * and removed in onPause.
     */
    public final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_LOC_CHANGED".equals(intent.getAction())) {
                Location location = intent.getParcelableExtra("location");
                // Records whether this is the first fix, before myLocation is overwritten further
                // down.
                final boolean bInited = (myLocation == null);

                Logger.info("location: " + location.toString(), TAG);
                if (map != null) {
                    // The first fix creates the marker with a 32 dp arrow icon and a coordinate
                    // snippet. Later fixes only move it and update the snippet.
                    if (myLocationMarker == null) {
                        // create new one
                        MarkerOptions options = new MarkerOptions();
                        options.position(new LatLng(location.getLatitude(), location.getLongitude()));
                        myLocationMarker = map.addMarker(options);
                        myLocationMarker.showInfoWindow();

                        // update [myLocation] title
                        myLocationMarker.setTitle(getString(R.string.str_title_my_location));
                        myLocationMarker.setSnippet(AppHelper.formatCoordinates(location.getLatitude(), location.getLongitude()));

                        int w = (int) DisplayUtil.dpToPx(32.0f, ScanMapActivity.this);
                        int h = (int) DisplayUtil.dpToPx(32.0f, ScanMapActivity.this);
                        Bitmap iconBmp = BitmapFactory.decodeResource(getResources(), R.drawable.my_location_direction);
                        iconBmp = Bitmap.createScaledBitmap(iconBmp, w, h, false);
                        myLocationMarker.setIcon(GeoMath.toIcon(iconBmp));
                    } else {//update exist my location marker's position
                        LatLng gp2 = new LatLng(location.getLatitude(), location.getLongitude());
                        myLocationMarker.setPosition(gp2);
                        myLocationMarker.showInfoWindow();

                        myLocationMarker.setSnippet(AppHelper.formatCoordinates(location.getLatitude(), location.getLongitude()));
                    }
                    updateMyLocationPosition(true);
                    // network available -> marker visible, network unavailable -> image view is shown instead
                    myLocationMarker.setVisible(AppHelper.isNetworkAvailable(ScanMapActivity.this));
                    // Only the first fix centers the camera at three levels below maximum zoom,
                    // and only when no device was passed in. This check runs before myLocation is
                    // assigned.
                    if (myLocation == null && selectedDevice == null) {
                        // center by my location
                        LatLng gp = new LatLng(location.getLatitude(), location.getLongitude());
                        CameraUpdate update = GeoMath.zoomTo(gp, map.getMaxZoomLevel()-3);
                        map.moveCamera(update);
                        myLocationView.setVisibility(View.INVISIBLE);
                    }
                    // Must be set before updateLocatedDevices, so distances use the new position.
                    myLocation = location;

                    updateLocatedDevices(); //update dists on the map

                    if (bInited && selectedDevice == null) {
                        Logger.info("centerByMyLocation", TAG);
                        if (myLocation != null) {
                            LatLng gp = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                            CameraUpdate update = GeoMath.zoomTo(gp, map.getMaxZoomLevel()-3f);
                            try {
                                map.moveCamera(update);
                            } catch (Exception e) {
                                // ignore camera failures
                            }
                        }
                    }
                    updateMyLocationHeading();
                }
            } else if ("ACTION_SENSOR_CHANGED".equals(intent.getAction())) {
                intent.getFloatExtra("magneticNorth", -1);
            }
        }
    };

    /**
     * Stops scanning and the refresh timer while the activity is hidden. onResume restarts them.
     */
    @Override
    public final void onPause() {
        super.onPause();
        stopScan();
        // unregister listener
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
    }

    /**
     * Registers the receiver for both actions. It starts a scan only when no connect dialog or
     * permission dialog is open, the service is bound, checkBleEnabled passes, and at least one
     * device is saved. With zero saved devices checkBleEnabled returns true, but the size check
     * still prevents the scan.
     */
    @Override
    public final void onResume() {
        super.onResume();
        // register listener
        IntentFilter f = new IntentFilter("ACTION_LOC_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, f);

        f = new IntentFilter("ACTION_SENSOR_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, f);

        // start scan
        boolean bShouldStartScan=false;
        if (getSupportFragmentManager().findFragmentByTag("DialogConnect") == null && permissionDialog == null) {
            if (serviceBound) {
                bShouldStartScan = checkBleEnabled();
            }
        }
        if (bShouldStartScan) {
            // check whether there are devices first
            if (deviceDb.size() > 0){
                startScan();
            }
        }

        // init map if needed
        if (MapUtils.isPlayServicesAvailable(this)) {
            Logger.debug("initMapIfNeeded ", TAG);
            if (map != null) {
                Logger.debug("m_map existed -> _updateRoute(true)", TAG);
            } else {
                CallbackFrameFragment mapFragment = (CallbackFrameFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                if (mapFragment != null) {
                    mapFragment.setCallback(new GwMapTouchListener(this));
                    mapFragment.getMapAsync(this);
                }
            }
        }

        // location part
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, the user's position is cleared, marker distances are refreshed and the
        // settings dialog is shown once under the "ASK_GPS" tag. With GPS on, location updates
        // restart if permission is held; otherwise the rationale dialog is shown once.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // invalidate existed my location
            myLocation = null;
            updateLocatedDevices();
            final FragmentManager fm = getSupportFragmentManager();
            if (fm.findFragmentByTag("ASK_GPS") != null) {
                // already showing
                return;
            }
            DialogFragment df = new LocationSettingsDialog();
            df.show(getSupportFragmentManager(), "ASK_GPS");
        } else {
            // check the runtime location permission
            if (MapUtils.hasFineLocationPermission(this)) {
                // tell service to update
                if (service != null) {
                    service.startLocationUpdates();
                }
                return;
            }
            final FragmentManager fm = getSupportFragmentManager();
            if (fm.findFragmentByTag("ASK_GPS_PERMISSION") != null) {
                // already showing
                return;
            }
            DialogFragment df = new PermissionRationaleDialog();
            df.show(getSupportFragmentManager(), "ASK_GPS_PERMISSION");
        }
    }

    /**
     * Non-cancelable dialog that explains the fine-location need. When no rationale is pending, OK
     * requests the permission directly under code 109. Otherwise OK opens this app's details
     * screen in Settings.
     */
    @SuppressLint("ValidFragment")
    public static class PermissionRationaleDialog extends DialogFragment {

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(
                    new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert))
                    .setIcon(R.drawable.event_warning)
                    .setTitle(R.string.permission_required)
                    .setMessage(String.format(getString(R.string.ask_permission_msg), getString(R.string.app_name)))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (!getActivity().shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                getActivity().requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 109);
                            } else {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.parse("package:" + getActivity().getPackageName());
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        }
                    })
                    .create();
            // The button color is set in onShow because AlertDialog.getButton returns the button
            // only once the dialog is showing.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setTextColor(requireContext().getColor(R.color.blue_primary));
                }
            });
            return dialog;
        }
    }

    /**
     * Offers the system location settings, started for a result under code 102. Cancel uses a
     * listener that does nothing.
     */
    @SuppressLint("ValidFragment")
    public static class LocationSettingsDialog extends DialogFragment {
        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.ask_enable_gps_title)
                    .setMessage(R.string.ask_enable_gps_messg)
                    .setPositiveButton(R.string.menu_setting,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int whichButton) {
                                    getActivity().startActivityForResult(
                                            new Intent(
                                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                            102);
                                }
                            })
                    .setNegativeButton(R.string.str_title_cancel, new ScanMapDialogNoOpListener())
                    .create();
        }
    }

    /**
     * Shows at most one permission dialog. bStayOnPage sets both the button label (OK or Settings)
     * and what onPermissionButton does when the button is pressed.
     */
    public final void showPermissionDialog(int msgId, boolean bStayOnPage) {
        if (permissionDialog == null) {
            String sPositive = bStayOnPage ? getString(android.R.string.ok) : getString(R.string.str_title_settings);
            permissionDialog = new AlertDialog.Builder(this)
                    .setMessage(msgId)
                    .setCancelable(true)
                    .setPositiveButton(sPositive, (d, which) -> onPermissionButton(bStayOnPage))
                    .setOnDismissListener(new ScanMapDismissHandler(this,0))
                    .show();
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items.
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home arrow acts like Back, and the item is still passed to the superclass
        // afterwards.
        if (id == android.R.id.home) {
            super.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the map, applies the saved map type and UI settings, and attaches the camera, marker
     * and info-window listeners. If a device was passed in, it draws that device, selects it and
     * clicks its overlay so the focus icons are set.
     */
    @Override
    public final void onMapReady(GoogleMap p1_map) {
        map = p1_map;

        int maptype = DeviceRepository2.getInstance(this).getMapType();
        map.setMapType(maptype);

        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setCompassEnabled(true);
        // Built-in zoom controls, the map toolbar and the my-location button are turned off, while
        // the compass and rotate gestures stay on.
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setRotateGesturesEnabled(true);
        uiSettings.setMapToolbarEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        map.setOnCameraMoveListener(new GwMapCameraListener(this));

        //register my views
        map.setOnCameraChangeListener(new GwMapBearingChangeListener(this));
        map.setOnCameraIdleListener(new GwMapBearingIdleListener(this));

        // clicks on Map
        map.setOnMapClickListener(new NoOpMapListener());
        map.setOnMarkerClickListener(this);

        map.setOnInfoWindowCloseListener(this);

        map.setInfoWindowAdapter(new GwInfoWindowAdapter(this));

        if (selectedDevice != null){
            // show current marker
            updateDeviceStatus(selectedDevice, selectedDevice.address);
            selectDevice(selectedDevice.address);
            final String sdevId = selectedDevice.address;
            ImageView me = (ImageView)markerViews.get(sdevId);
            if (me != null) {
                // Clicking the overlay runs markerClickListener, which sets the focus icons and
                // calls onMarkerClick.
                me.performClick(); //for myTag change list icon
            }
        }
    }

    @Override
    public final boolean onMarkerClick(Marker marker) {
        // Clicks on the my-location marker skip the focus logic.
        if (myLocationMarker != null && marker.getId().equalsIgnoreCase(myLocationMarker.getId())){
            return false;
        }
        // The marker whose tag matches the clicked one gets the focus icon and becomes the
        // selection. All other markers are reset to the normal or unknown icon.
        for(Map.Entry<String, Marker> entry : markers.entrySet()) {
            final String addrStr = entry.getKey();
            final Marker m = entry.getValue();

            String devIdStr = (String) m.getTag(); // marker
            String mTag = (String) marker.getTag(); // clicked marker
            if (devIdStr.equalsIgnoreCase(mTag)){
                // set this marker to focus
                Bitmap iconBmp = BitmapFactory.decodeResource(getResources(), R.drawable.location_device_focus);
                iconBmp = Bitmap.createScaledBitmap(iconBmp, 72, 72, false);
                m.setIcon(GeoMath.toIcon(iconBmp));

                selectDevice(addrStr);
            }else {
                // set other markers back to their default icon
                Bitmap iconBmp;
                int devIcon;
                final DeviceInfo dbItem = deviceDb.findByAddress(addrStr);
                if (dbItem != null) {
                    devIcon = R.drawable.location_device_normal;
                }else{
                    devIcon = R.drawable.location_device_unknown;
                }
                iconBmp = BitmapFactory.decodeResource(getResources(), devIcon);
                iconBmp = Bitmap.createScaledBitmap(iconBmp, 72, 72, false);
                m.setIcon(GeoMath.toIcon(iconBmp));
            }
        }
        // Returning false lets the map keep its default click behavior of centering on the marker
        // and opening its info window.
        return false;
    }

    @Override
    public final void onInfoWindowClose(Marker marker) {
        Logger.info("onInfoWindowClose:"+marker.getTag(), TAG);
        marker.getTag();
    }

    /**
     * Stores the selected device as a string under "mDevItem", which onCreate reads back.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectedDevice != null) {
            outState.putString("mDevItem", selectedDevice.toString());
        }
    }
}
