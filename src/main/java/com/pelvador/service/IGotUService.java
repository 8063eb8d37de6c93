/*
 * Runs as an Android service that scans for Bluetooth LE GPS loggers and gateway devices, connects
 * to one of them at a time through a fixed set of client profiles, and sends GPS fixes to the app.
 * Enabling the service from onCreate initializes the process-wide App state and the shared
 * BleManager once, fills the profile slots and attaches the profile listener, and onDestroy undoes
 * this in a set order. Scan results and Bluetooth state changes arrive through mBleScanListener
 * and are passed on to mHandlerQueue, while profile callbacks go to mProfileManager, so callers
 * subscribe to those queues rather than to the scanner. Location updates are reference-counted and
 * sent as local ACTION_LOC_CHANGED broadcasts. Clients reach the service through LocalBinder.
 */
package com.pelvador.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import files.FileUtil;

import com.pelvador.igotugps.MainActivity;
import com.pelvador.igotugps.R;

import app.messaging.BleScanListener;
import app.messaging.BleCommandHandler;
import app.messaging.ProfileTask;
import app.messaging.StateEventHandler;

import java.io.Closeable;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import geo.GeoMath;

import app.ble.profile.BleClientProfile;
import app.dfu.ZaldezaDfuFeature;
import app.dralania.GtwProfile;
import app.database.RouteDatabase;

import ble.AdvertisementData;
import ble.BleDevice;
import app.util.callback.HandlerQueue;
import ble.BleManager;
import ble.BleUuids;
import ble.BluetoothState;
import ble.DeviceManager;
import ble.ConnectionState;
import ble.DeviceInfo;
import ble.DeviceModel;
import ble.DeviceProfiles;
import ble.PairingMode;
import ble.PowerMode;
import ble.ScanConfig;
import ble.ScanFilter2;
import ble.ScanResultEvent;

import errors.BleException;
import errors.PermissionRequest;

import log.Logger;

import app.state.BleFacade;
import app.state.BleManagerHolder;

import app.util.callback.HandlerQueue.HandlerTask;

import app.location.LocationHelper;


import filter.DeviceFilter;
import filter.DeviceFilterList;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.IntentFilter;
import app.receiver.EventReceiver;

import sdk.App;

import telephony.MonitorConfig;

import callback.ProfileListener;

public class IGotUService extends Service {

  public static final int DEBUG_TAG_ID;

  /**
   * The single binder that every onBind returns; it hands clients a direct reference to this
   * service, so binding works only from within the same process.
   */
  public final LocalBinder mBinder;

  public final Boolean mVerbose;

  public ZaldezaDfuFeature mDeviceProfile;
  /**
   * Five slots: setServiceEnabled(true) puts the DFU-feature profile in slot 0 and the GtwProfile
   * in slot 1 and leaves the rest null, and setServiceEnabled(false) empties every slot, so any
   * loop over the array must skip nulls.
   */
  public final BleClientProfile[] mProfiles;
  /**
   * Receives every profile callback passed on by mProfileListener; its handler list is emptied in
   * onDestroy.
   */
  public final BleCommandHandler mProfileManager;
  /**
   * Receives scan results, Bluetooth state changes and scan exceptions from the scanner; listeners
   * join through postDeviceTask and leave through removeDeviceHandler.
   */
  public final StateEventHandler mHandlerQueue;

  /**
   * Maps the address of each device accepted by mScanFilter to the service UUID of the filter that
   * accepted it; an address seen again overwrites its entry, and onDestroy clears the map.
   */
  public final HashMap mDeviceUuidMap;

  /**
   * Taken from BleManagerHolder in onCreate; stopScan and onDestroy read it without a null check,
   * so they assume onCreate has run.
   */
  public BleManager mBleScanner;
  /**
   * Built in onCreate and read by mScanFilter for every scan result; its filters are tried in
   * array order.
   */
  public DeviceFilterList mDeviceFilters;
  /**
   * Number of active startLocationUpdates callers; GPS updates are registered when the count
   * leaves 0 and removed when it returns to 0.
   */
  public int mLocationRefCount;
  /**
   * Created lazily by the first startLocationUpdates call and reused by later calls.
   */
  public LocationHelper mLocationHelper;

  public float mTargetDegree;
  public float[] mGeomagnetic;
  public float[] mGravity;

  public final ScanFilter2 mScanFilter;

  /**
   * Static because it follows the process-wide App initialization rather than one service
   * instance: it is registered when App is first initialized and unregistered at teardown.
   */
  private static EventReceiver sLogEnableReceiver;

  /**
   * Registered on the BleManager event bus in onCreate and removed in onDestroy; it holds no logic
   * of its own and only passes events on to mHandlerQueue.
   */
  public final BleManager.StateListener mBleScanListener;

  /**
   * Kept in a strong field because profiles hold their listeners only through WeakReferences;
   * without this field the listener could be garbage-collected and profile callbacks would stop
   * arriving.
   */
  public final ProfileListener mProfileListener;
  public final ServiceStub mServiceStub;
  /**
   * Receives each GPS fix from LocationHelper on the main looper, as set up in
   * startLocationUpdates.
   */
  public final LocationHelper.LocationListener mLocationListener;

  static {
    DEBUG_TAG_ID = 0;
  }

  /**
   * Builds the callbacks as inner objects so each one can reach the service's fields; nothing is
   * registered here, since registration happens in onCreate and setServiceEnabled.
   */
  public IGotUService() {
    this.mBinder = new LocalBinder();
    this.mVerbose = false;
    this.mProfiles = new BleClientProfile[5];
    this.mProfileManager = new BleCommandHandler();
    this.mHandlerQueue = new StateEventHandler();
    this.mDeviceUuidMap = new HashMap();
    this.mTargetDegree = 0.0f;
    this.mGeomagnetic = new float[3];
    this.mGravity = new float[3];
    // A device passes on the first filter whose name exclusions, model patterns (or, for a filter
    // without models, a known device profile) and advertised service UUID all agree.
    // String.matches needs the whole name to match, so a model pattern GT600B accepts the name
    // GT600B but not GT600B-1.
    this.mScanFilter = new ScanFilter2() {
      @Override
      public final boolean matches(final String name, final String address, final AdvertisementData advertisementData) {
        Logger.debug("isAcceptable name:" + name, "IGotUService");
        nextFilter:
        for (final DeviceFilter deviceFilter : IGotUService.this.mDeviceFilters.filters) {
          // The UUID check passes when either the filter or the advertisement has no UUIDs; it is
          // computed first but only applied after the name checks.
          final boolean b = deviceFilter.uuid == null || advertisementData.serviceUuids == null || advertisementData.serviceUuids.contains(deviceFilter.uuid);
          // Only a device without a name is looked up by its address in findProfile; a named
          // device is matched by its name alone.
          final String text = TextUtils.isEmpty(name) ? address : null;
          // a name matching one of these patterns rules the filter out
          if (deviceFilter.namePatterns != null) {
            final Iterator<String> iterator = deviceFilter.namePatterns.iterator();
            while (iterator.hasNext()) {
              // A null name is never excluded here, because each pattern test needs a name.
              if (name != null && name.matches(iterator.next())) {
                continue nextFilter;
              }
            }
          }
          // A filter with model patterns needs the name to match at least one of them; a null name
          // fails every pattern, so unnamed devices pass only filters without models.
          if (deviceFilter.models != null) {
            boolean modelMatched = false;
            final Iterator<String> iterator2 = deviceFilter.models.iterator();
            while (iterator2.hasNext()) {
              if (name != null && name.matches(iterator2.next())) {
                modelMatched = true;
                break;
              }
            }
            if (!modelMatched) {
              continue;
            }
          }
          else if (DeviceProfiles.findProfile(name, text) == null) {
            continue;
          }
          if (!b) {
            continue;
          }
          // Remembers which filter's service UUID accepted this address; a filter without a UUID
          // stores null.
          IGotUService.this.mDeviceUuidMap.put(address, deviceFilter.uuid);
          return true;
        }
        return false;
      }
    };
    this.mBleScanListener = new BleManager.StateListener() {
      @Override
      public final void onScanResult(final ScanResultEvent scanResultEvent) {
        // The runOnMain part of the log shows whether the scanner delivered the event on the main
        // thread.
        Logger.debug("onBleScanDevice event: " + scanResultEvent + " what: " + scanResultEvent.type + " runOnMain:" + (Looper.getMainLooper().getThread() == Thread.currentThread()), "IGotUService");
        IGotUService.this.mHandlerQueue.onScanResult(scanResultEvent);
      }
      
      @Override
      public final void onStateChanged(final BluetoothState bluetoothState, final BluetoothState bluetoothState2) {
        Log.v("IGotUService", "onBleStateChanged, new=" + bluetoothState + ", old=" + bluetoothState2);
        IGotUService.this.mHandlerQueue.onStateChanged(bluetoothState, bluetoothState2);
      }
    };
    // Passes every profile callback unchanged to mProfileManager after logging it; the service's
    // own state is not updated here.
    this.mProfileListener = new ProfileListener() {
      @Override
      public final void onDeviceInfoUpdated(final BleClientProfile bleClientProfile, final DeviceInfo deviceInfo) {
        Logger.debug("onDeviceInfoUpdated, profile=" + bleClientProfile + ", di=" + deviceInfo, "IGotUService");
        ZaldezaDfuFeature mDeviceProfile = IGotUService.this.mDeviceProfile;
        IGotUService.this.mProfileManager.onDeviceInfoUpdated(bleClientProfile, deviceInfo);
      }
      
      @Override
      public final void onConnectionStateChange(final BleClientProfile bleClientProfile, final BleDevice bleDevice, final ConnectionState connectionState, final int n) {
        App.logger.info("onConnectionStateChange, profile=" + bleClientProfile + ", status=" + n, "IGotUService");
        IGotUService.this.mProfileManager.onConnectionStateChange(bleClientProfile, bleDevice, connectionState, n);
      }
      
      @Override
      public final void onSetNotificationEnabled(final BleClientProfile bleClientProfile, final UUID uuid, final boolean b, final int n) {
        Logger.debug("onSetNotificationEnabled " + bleClientProfile + " UUID:" + uuid + " enabled:" + b + " status:" + n, "IGotUService");
        IGotUService.this.mProfileManager.onSetNotificationEnabled(bleClientProfile, uuid, b, n);
      }
      
      @Override
      public final void onDataUpdated(final BleClientProfile bleClientProfile, final UUID uuid, final Object o) {
        Logger.debug("onDataUpdated, profile=" + bleClientProfile + ", data=" + o, "IGotUService");
        IGotUService.this.mProfileManager.onDataUpdated(bleClientProfile, uuid, o);
      }
      
      @Override
      public final void onBatteryUpdated(final BleClientProfile bleClientProfile, final int n) {
        Logger.debug("onBatteryUpdated, profile=" + bleClientProfile + ",bat=" + n, "IGotUService");
        IGotUService.this.mProfileManager.onBatteryUpdated(bleClientProfile, n);
      }
      
      @Override
      public final void onProfileReady(final BleClientProfile bleClientProfile, final Object o, final int n) {
        Logger.debug("onProfileReady " + bleClientProfile + " role:" + o + " status:" + n, "IGotUService");
        IGotUService.this.mProfileManager.onProfileReady(bleClientProfile, o, n);
      }
    };
    this.mServiceStub = new ServiceStub();
    this.mLocationListener = new ServiceLocationListener() {
      @Override
      public final void onLocationChanged(final Location location) {
        Logger.debug("onLocationChanged lat:" + location.getLatitude() + " lon:" + location.getLongitude(), "IGotUService");
        // Each fix is sent as a local broadcast carrying the Location under the extra key
        // location, so it stays within this app's process.
        final Intent intent = new Intent("ACTION_LOC_CHANGED");
        intent.putExtra("location", location);
        LocalBroadcastManager.getInstance(IGotUService.this.getApplicationContext()).sendBroadcast(intent);
      }
    };
    new SensorEventListener() {
      @Override
      public final void onAccuracyChanged(final Sensor sensor, final int n) {
      }
      
      @Override
      public final void onSensorChanged(final SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == 1) {
          IGotUService.this.mGravity = sensorEvent.values;
        }
        if (sensorEvent.sensor.getType() == 2) {
          IGotUService.this.mGeomagnetic = sensorEvent.values;
        }
        final float[] array = new float[3];
        final float[] array2 = new float[9];
        SensorManager.getRotationMatrix(array2, (float[])null, IGotUService.this.mGravity, IGotUService.this.mGeomagnetic);
        SensorManager.getOrientation(array2, array);
        Logger.debug("calculateOrientation Azimuth:" + array[0] + " Pitch:" + array[1] + " Roll: " + array[2], "IGotUService");
        array[0] = (float)Math.toDegrees(array[0]);
        array[1]= (float)Math.toDegrees(array[1]);
        array[2] =  (float)Math.toDegrees(array[2]);
        Logger.debug("calculateOrientation x:" + array[0] + " y:" + array[1] + " z:" + array[2], "IGotUService");
        IGotUService.this.mTargetDegree = (360.0f + -array[0]) % 360.0f;
        Logger.debug(" targetDegree: " + IGotUService.this.mTargetDegree, "IGotUService");
      }
    };
    new Runnable() {
      @Override
      public final void run() {
        IGotUService.this.getClass();
      }
    };
  }
  
  /**
   * Connects to a stored device record. It first drops every profile connection and any running
   * scan, maps deviceType to a model (11 GT600B, 12 G2S, 13 GW1, 14 G6S, any other value GT120B),
   * then binds the device to the first free profile slot that suits that model. A GW1 uses only a
   * GtwProfile; other models use only the DFU-feature profile, and only when their capability bits
   * pass both mask tests.
   */
  public final void connectDevice(final app.device.DeviceInfo deviceRecord) {
    this.disconnectAll();
    this.stopScan();
    final Object creator = BleDevice.CREATOR;
    final String address = deviceRecord.address;
    DeviceModel deviceModel;
    switch (deviceRecord.deviceType) {
      case 11:
        deviceModel = DeviceModel.GT600B;
        break;
      case 12:
        deviceModel = DeviceModel.G2S;
        break;
      case 13:
        deviceModel = DeviceModel.GW1;
        break;
      case 14:
        deviceModel = DeviceModel.G6S;
        break;
      default:
        deviceModel = DeviceModel.GT120B;
        break;
    }
    // For example, a record with deviceType 13 becomes a GW1, so only a free GtwProfile slot can
    // take it, with a connect timeout of 30000 ms.
    final BleDevice bleDevice = new BleDevice(null, address, deviceModel);
    final BleClientProfile[] mProfiles = this.mProfiles;
    for (int length = mProfiles.length, i = 0; i < length; ++i) {
      final BleClientProfile bleClientProfile = mProfiles[i];
      // flag 0x10000 marks a profile that is already in use
      if (bleClientProfile != null && (bleClientProfile.flags & 0x10000) == 0) {
        final DeviceModel type = bleDevice.type;
        if (type == DeviceModel.GW1) {
          if (!(bleClientProfile instanceof GtwProfile)) {
            continue;
          }
        }
        else {
          if (!(bleClientProfile instanceof ZaldezaDfuFeature)) {
            continue;
          }
          boolean b = false;
          if (type != null) {
            final int capabilityFlags = type.capabilityFlags;
            // A null model type is never accepted, since b then stays false.
            b = (capabilityFlags & 0xFF000000) == 0x2000000 && (capabilityFlags & 0x20800) == 0x20800;
          }
          if (!b) {
            continue;
          }
        }
        final PairingMode pairingMode = PairingMode.AUTO;
        App.threadGuard.check();
        final DeviceManager connectionManager = BleFacade.manager;
        if ((bleClientProfile.flags & 0x10000) != 0) {
          App.logger.error("Connect failed! Already in use, disconnect first!", "BleClientProfile");
          return;
        }
        App.threadGuard.check();
        // The profile joins the manager's list before the connect attempt and stays there even
        // when connect returns false.
        final ArrayList profiles = connectionManager.connectedDevices;
        if (!profiles.contains(bleClientProfile)) {
          profiles.add(bleClientProfile);
        }
        if (!connectionManager.connect(bleDevice, pairingMode, 30000)) {
          return;
        }
        // Only a started connection records the device as the profile's session and sets the
        // in-use flag, so a failed attempt leaves the slot free; either way the method returns
        // after the first qualifying slot, so at most one profile is tried.
        bleClientProfile.session = bleDevice;
        bleClientProfile.flags |= 0x10000;
        return;
      }
    }
  }
  
  public final void disconnectAll() {
    for (final BleClientProfile bleClientProfile : this.mProfiles) {
      if (bleClientProfile != null) {
        bleClientProfile.requestConnect();
      }
    }
  }
  
  /**
   * Subscribes a listener to scan and Bluetooth-state events through mHandlerQueue;
   * removeDeviceHandler reverses this.
   */
  public final void postDeviceTask(final BleScanListener bleScanListener) {
    this.mHandlerQueue.addListener(bleScanListener);
  }
  
  /**
   * Under the queue's callbacks lock it finds the listener's handler, discards that handler's
   * pending messages so no queued event reaches the listener afterwards, then removes it; an
   * unknown listener is ignored.
   */
  public final void removeDeviceHandler(final BleScanListener bleScanListener) {
    final HandlerQueue mHandlerQueue = this.mHandlerQueue;
    synchronized (mHandlerQueue.callbacks) {
      final Handler findHandler = mHandlerQueue.findHandler(bleScanListener);
      if (findHandler != null) {
        findHandler.removeCallbacksAndMessages(null);
        mHandlerQueue.callbacks.remove(findHandler);
      }
    }
  }
  
  /**
   * The same removal as removeDeviceHandler, applied to a profile task registered with
   * mProfileManager.
   */
  public final void removeProfileHandler(final ProfileTask profileTask) {
    final HandlerQueue mProfileManager = this.mProfileManager;
    synchronized (mProfileManager.callbacks) {
      final Handler findHandler = mProfileManager.findHandler(profileTask);
      if (findHandler != null) {
        findHandler.removeCallbacksAndMessages(null);
        mProfileManager.callbacks.remove(findHandler);
      }
    }
  }

  @Override
  public final IBinder onBind(final Intent intent) {
    return mBinder;
  }

  /**
   * Enables the service first so that App and the shared BleManager are initialized before the
   * scanner is read from BleManagerHolder; only then does it subscribe the scan listener and set
   * up the device filters.
   */
  @Override
  public final void onCreate() {
    super.onCreate();
    Logger.info("onCreate()", "IGotUService");
    setServiceEnabled(true);
    RouteDatabase.loadDeviceItems(null);
    final BleManager bleManager = this.mBleScanner = BleManagerHolder.manager;
    final BleManager.StateListener mBleScanListener = this.mBleScanListener;
    final HandlerQueue eventBus = bleManager.eventBus;
    // The find-then-add runs under the callbacks lock, so the listener is registered at most once
    // even if it is already on this manager's bus.
    synchronized (eventBus.callbacks) {
      if (eventBus.findHandler(mBleScanListener) == null) {
        final HandlerTask listenerNode = new HandlerTask(eventBus, mBleScanListener);
        eventBus.callbacks.add(listenerNode);
      }
    }
    // The first filter covers GT120B, GT600B, G2S and G6S names under the GPS logger service UUID,
    // and the second covers GW1 names under the GW1 service UUID; mScanFilter tries them in this
    // order.
    this.mDeviceFilters = new DeviceFilterList(new DeviceFilter[] {
            new DeviceFilter("GPS Logger", BleUuids.GPS_LOGGER_SERVICE_UUID, new String[] { "GT120B", "GT600B", "G2S", "G6S" }),
            new DeviceFilter("GW1", BleUuids.GW1_SERVICE_UUID, new String[] { "GW1" }) });
  }
  
  /**
   * Tears down in order: forgets accepted addresses, unsubscribes the scan listener, drops every
   * profile handler with its pending messages, leaves the foreground, disables the service
   * (tearing down App and destroying the shared BleManager if App was initialized), and finally
   * force-stops GPS updates.
   */
  @Override
  public final void onDestroy() {
    Logger.info("onDestroy()", "IGotUService");
    super.onDestroy();
    this.mDeviceUuidMap.clear();
    final BleManager bleManager = this.mBleScanner;
    final BleManager.StateListener mBleScanListener = this.mBleScanListener;
    final HandlerQueue eventBus = bleManager.eventBus;
    synchronized (eventBus.callbacks) {
      final Handler handler = eventBus.findHandler(mBleScanListener);
      if (handler != null) {
        handler.removeCallbacksAndMessages(null);
        eventBus.callbacks.remove(handler);
      }
    }
    final HandlerQueue mProfileManager = this.mProfileManager;
    // Unlike removeProfileHandler, this clears every subscriber at once, after cancelling each
    // one's queued messages.
    synchronized (mProfileManager.callbacks) {
      for (final HandlerQueue.HandlerTask handlerTask : (ArrayList<HandlerQueue.HandlerTask>) mProfileManager.callbacks) {
        handlerTask.removeCallbacksAndMessages(null);
      }
      mProfileManager.callbacks.clear();
    }
    this.stopForeground(true);
    this.setServiceEnabled(false);
    this.stopLocationUpdates();
  }
  
  @Override
  public final int onStartCommand(final Intent intent, final int n, final int n2) {
    Logger.info("onStartCommand(), intent=" + intent + ", flags=" + n + ", sid=" + n2, "IGotUService");
    // The system restarts the service after a kill and redelivers the last intent.
    return START_REDELIVER_INTENT;
  }
  
  /**
   * When the user removes the app's task, the service stops itself instead of running on without
   * it.
   */
  @Override
  public final void onTaskRemoved(final Intent intent) {
    Logger.info("onTaskRemoved", "IGotUService");
    super.onTaskRemoved(intent);
    this.stopSelf();
  }
  
  /**
   * Enables or disables both the process-wide App state and this service's profiles. Disabling
   * detaches all listeners from each profile, sets its status to -1 and empties its slot, then,
   * only if App is initialized, closes the registered closeables, destroys the shared BleManager
   * and unregisters the log receiver. Enabling initializes App only if no earlier call did, then
   * always fills slots 0 and 1 with new profiles and attaches mProfileListener.
   */
  public final void setServiceEnabled(final boolean b) {
    PermissionRequest permissionRequest = null;
    if (!b) {
      for (int i = 0; i < this.mProfiles.length; ++i) {
        final BleClientProfile bleClientProfile = this.mProfiles[i];
        if (bleClientProfile != null) {
          bleClientProfile.listeners.clear();
          bleClientProfile.status = -1;
          this.mProfiles[i] = null;
        }
      }
      // Locking on App.class makes the initialized check and the teardown atomic against a
      // concurrent enable on another thread.
      synchronized (App.class) {
        if (App.initialized) {
          final ArrayList closeables = App.closeables;
          if (closeables != null) {
            for (final WeakReference weakReference : (ArrayList<WeakReference>) closeables) {
              FileUtil.closeQuietly((Closeable)weakReference.get());
            }
            App.closeables.clear();
            App.closeables = null;
          }
          BleManagerHolder.manager.destroy();
          if (sLogEnableReceiver != null) {
            LocalBroadcastManager.getInstance(App.context).unregisterReceiver(sLogEnableReceiver);
            sLogEnableReceiver = null;
          }
          App.logger.debug("deinit", "QbSdk");
          App.initialized = false;
        }
      }
      // The DFU-feature reference is dropped as well, so it is null while the service is disabled.
      this.mDeviceProfile = null;
      return;
    }
    // mVerbose decides whether the SDK logs in debug mode and whether the startup details and the
    // storage permission check run.
    final boolean booleanValue = this.mVerbose;
    synchronized (App.class) {
      if (!App.initialized) {
        // The application context is stored rather than the service itself, so App does not keep
        // the service alive after it is destroyed.
        App.context = this.getApplicationContext();
        App.logDirectory = null;
        App.debug = booleanValue;
        App.log = App.logger = new Logger("QbSdk", booleanValue);
        // The receiver listens for Logger.ACTION_SET_ENABLED local broadcasts and is unregistered
        // in the disable path.
        sLogEnableReceiver = new EventReceiver(0, App.logger);
        LocalBroadcastManager.getInstance(App.context).registerReceiver(sLogEnableReceiver, new IntentFilter(Logger.ACTION_SET_ENABLED));
        File file;
        // App.logDirectory was set to null just above, so the log file is qbsdk.log in the app's
        // external files directory.
        if (App.logDirectory != null) {
          file = new File(App.logDirectory, "qbsdk.log");
        }
        else {
          File externalFilesDir = App.context.getExternalFilesDir(null);
          file = new File(externalFilesDir, "qbsdk.log");
        }
        App.logger.setLogFile(file);
        if (booleanValue) {
          final Context applicationContext = App.context;
          if (App.logDirectory != null) {
            file = new File(App.logDirectory, "qbsdk.log");
          }
          else {
            File externalFilesDir = applicationContext.getExternalFilesDir(null);
            file = new File(externalFilesDir, "qbsdk.log");
          }
          final String absolutePath = file.getAbsolutePath();
          final File externalFilesDir2 = applicationContext.getExternalFilesDir(null);
          final String other = (externalFilesDir2 != null) ? externalFilesDir2.getAbsolutePath() : "";
          // The log path counts as inside the app's own storage when it starts with the external
          // or internal files directory; if getExternalFilesDir returns null its prefix is the
          // empty string, which every path starts with, so the check passes.
          boolean insideAppDirs = false;
          if (absolutePath.startsWith(other)) {
            insideAppDirs = true;
          } else {
            final File filesDir = applicationContext.getFilesDir();
            final String other2 = (filesDir != null) ? filesDir.getAbsolutePath() : "";
            if (absolutePath.startsWith(other2)) {
              insideAppDirs = true;
            }
          }
          // Only a log path outside the app's directories needs WRITE_EXTERNAL_STORAGE; the
          // request is posted after initialization finishes, not here.
          if (!insideAppDirs && GeoMath.checkPermission(App.context, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            final String[] permissions = new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" };
            permissionRequest = new PermissionRequest(1);
            permissionRequest.permissions = permissions;
          }
        }
        // Set while the App.class lock is still held, so a second enable skips this whole block.
        App.initialized = true;
        if (booleanValue) {
          App.logger.format("QbSdk", "init, sdk=%s, sysInfo=%s", "2.0.2311.236", "{id=\"" + Build.DISPLAY + "\", product=\"" + Build.PRODUCT + "\", brand=\"" + Build.BRAND + "\", manuf=\"" + Build.MANUFACTURER + "\", model=\"" + Build.MODEL + "\", device=\"" + Build.DEVICE + "\", hardware=\"" + Build.HARDWARE + "\", androidSdk=" + Build.VERSION.SDK_INT + "}");
        }
        // A ScanConfig is created only on first initialization, so its settings last until App is
        // torn down.
        final ScanConfig scanConfig = new ScanConfig();
        App.scanConfig = scanConfig;
        scanConfig.scanMode = 2;
        scanConfig.reportOnly = false;
        scanConfig.filterDuplicates = true;
        scanConfig.active = false;
        final BleManager bleScanner2 = BleManagerHolder.manager;
        synchronized (bleScanner2) {
          App.initGuard.check();
          // The shared BleManager is reference-counted: only the call that raises refCount from 0
          // to 1 runs init.
          if (bleScanner2.refCount++ == 0) {
            bleScanner2.init();
          }
        }
        boolean b2 = false;
        try {
          // Any failure in the lookup simply leaves the monitor disabled.
          final ServiceInfo[] services = App.context.getPackageManager().getPackageInfo(App.context.getPackageName(), PackageManager.GET_SERVICES).services;
          for (final ServiceInfo serviceInfo : services) {
            if (serviceInfo.name.startsWith("com.pelvador.qbsdk.service.notification.QbAppNotificationMonitor")) {
              b2 = true;
              break;
            }
          }
        }
        catch (Throwable t) {}
        // The notification monitor is enabled only when the app declares a service whose name
        // starts with the given class name.
        if (b2) {
          MonitorConfig.config.enable();
        }
        // A missing storage permission is reported through App.postError instead of stopping
        // initialization.
        if (permissionRequest != null) {
          App.postError(permissionRequest);
        }
      }
    }

    // New profile instances are created on every enable, so profiles from an earlier enable are
    // never reused.
    this.mDeviceProfile = new ZaldezaDfuFeature();
    final GtwProfile mDeviceProfile2 = new GtwProfile();
    this.mProfiles[0] = this.mDeviceProfile;
    this.mProfiles[1] = mDeviceProfile2;
    // Slots 2 to 4 stay null and are skipped.
    for (final BleClientProfile bleClientProfile2 : this.mProfiles) {
      if (bleClientProfile2 != null) {
        final ProfileListener mProfileListener = this.mProfileListener;
        final ArrayList listeners = bleClientProfile2.listeners;
        final Iterator<WeakReference> iterator7 = listeners.iterator();
        // Listeners are compared by identity through their WeakReferences, so mProfileListener is
        // attached at most once per profile.
        boolean b3 = false;
        while (iterator7.hasNext()) {
          if (iterator7.next().get() == mProfileListener) {
            b3 = true;
            break;
          }
        }
        if (!b3) {
          listeners.add(new WeakReference(mProfileListener));
          // A profile that already has a session replays its current connection state (status 0)
          // and any cached device info to the newly attached listener, so the listener does not
          // wait for the next change.
          if (bleClientProfile2.session != null) {
            mProfileListener.onConnectionStateChange(bleClientProfile2, bleClientProfile2.session, bleClientProfile2.state, 0);
            final DeviceInfo d = bleClientProfile2.session.getDeviceCache().connection;
            if (d != null) {
              mProfileListener.onDeviceInfoUpdated(bleClientProfile2, d);
            }
          }
        }
      }
    }
  }
  
  /**
   * Moves the service to the foreground with an ongoing notification that opens MainActivity like
   * a launcher tap. On API 26 and later it first creates a channel named after the app label
   * (falling back to the non-localized label, then to igotUGPS) followed by Service; calling this
   * again with the same channel ID does not add a second channel.
   */
  public final void showForegroundNotification(final String contentTitle, final String contentText) {
    final Intent intent = new Intent(this, MainActivity.class);
    intent.setAction("android.intent.action.MAIN");
    intent.addCategory("android.intent.category.LAUNCHER");
    Notification.Builder builder;
    if (Build.VERSION.SDK_INT >= 26) {
      final ApplicationInfo applicationInfo = this.getApplicationInfo();
      final int labelRes = applicationInfo.labelRes;
      String appName;
      if (labelRes == 0) {
        final CharSequence nonLocalizedLabel = applicationInfo.nonLocalizedLabel;
        appName = nonLocalizedLabel != null ? nonLocalizedLabel.toString() : "igotUGPS";
      }
      else {
        appName = this.getString(labelRes);
      }
      // With package p the channel ID is p:com.pelvador.service.IGotUService, one channel per
      // service class.
      final String channelId = this.getPackageName() + ":" + this.getClass().getName();
      final String channelName = appName + " Service";
      // The default importance and private visibility; sound is turned off explicitly.
      final NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
      channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      channel.setSound(null, null);
      ((NotificationManager)this.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
      builder = new Notification.Builder(this, channelId);
    }
    else {
      builder = new Notification.Builder(this);
    }
    builder.setContentTitle(contentTitle)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setOngoing(true)
            .setWhen(0L)
            .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE));
    if (contentText != null) {
      builder.setContentText(contentText);
    }
    final Notification notification = builder.getNotification();
    notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
    // Every call uses notification ID 1688, so later calls replace the same foreground
    // notification instead of adding another.
    this.startForeground(1688, notification);
  }
  
  /**
   * Starts a medium-power scan filtered by mScanFilter for n seconds; for example, n = 10 gives a
   * 10000 ms scan. It returns false only when the scanner refuses to start, after also calling
   * stopScan; a BleException is passed to mHandlerQueue's listeners and the method still returns
   * true.
   */
  public final Boolean startScan(final int n) {
    try {
      final PowerMode powerMode = PowerMode.MEDIUM_POWER;
      final int n2 = n * 1000;
      final ScanFilter2 mScanFilter = this.mScanFilter;
      if (!this.mBleScanner.startScan(powerMode, n2, null, mScanFilter)) {
        this.stopScan();
        return false;
      }
    }
    catch (BleException ex) {
      this.mHandlerQueue.onBleException(ex);
    }
    return true;
  }
  
  /**
   * Stops the scanner only while it reports SCANNING, so calling this when the scanner is idle
   * does nothing.
   */
  public final void stopScan() {
    Logger.debug("stopScan", "IGotUService");
    final BleManager mBleScanner = this.mBleScanner;
    if (mBleScanner.state == BluetoothState.SCANNING) {
      mBleScanner.stopScan();
    }
  }

  /**
   * Starts or joins GPS updates and returns whether the fine location permission is held. Without
   * the permission it writes an error log entry and returns false without touching the count. The
   * first successful caller registers GPS updates every 1000 ms with no distance threshold and
   * arms a 30 s timeout task keyed gps; later callers only raise mLocationRefCount.
   */
  public final boolean startLocationUpdates() {
    final int checkPermission = GeoMath.checkPermission(this, "android.permission.ACCESS_FINE_LOCATION");
    boolean b = false;
    if (checkPermission == PackageManager.PERMISSION_GRANTED) {
      b = true;
    }
    if (!b) {
      final String defaultTag = Logger.TAG;
      final Logger logger = Logger.instance;
      final Logger.Level level = Logger.Level.ERROR;
      if (logger.enabled) {
        final Logger writer = logger.writer;
        // The write is synchronized on the writer so concurrent log calls do not interleave.
        synchronized (writer) {
          writer.write(System.currentTimeMillis(), android.os.Process.myTid(), level, "IGotUService",
                  "Miss FINE location permission!", null);
        }
      }
      return false;
    }
    LocationHelper.LocationTimeoutTask p4 = null;
    if (this.mLocationHelper == null) {
      // The helper's handler runs on the main looper, so the GPS callbacks and the timeout task
      // run on the main thread.
      this.mLocationHelper = new LocationHelper(this);
      final LocationHelper mLocationHelper = this.mLocationHelper;
      final LocationHelper.LocationListener mLocationListener = this.mLocationListener;
      final Looper mainLooper = Looper.getMainLooper();
      if (mLocationListener == null) {
        mLocationHelper.listener = null;
        mLocationHelper.handler = null;
      }
      else if (mLocationHelper.listener != mLocationListener) {
        mLocationHelper.listener = mLocationListener;
        mLocationHelper.handler = mainLooper != null ? new Handler(mainLooper) : new Handler();
      }
      // The count is reset to 0 only when the helper is first created.
      this.mLocationRefCount = 0;
    }
    Logger.info("startLocationUpdate, refCount=" + this.mLocationRefCount, "IGotUService");
    // Example: the first call moves the count from 0 to 1 and registers GPS; a second call moves
    // it to 2 and registers nothing.
    if (this.mLocationRefCount++ == 0) {
      boolean b2 = false;
      final LocationHelper mLocationHelper2 = this.mLocationHelper;
      // Any earlier GPS registration is removed first so the helper is not registered twice.
      mLocationHelper2.removeGpsUpdates();
      if (mLocationHelper2.locationManager.getProviders(false).contains("gps")) {
        final Handler handler2 = mLocationHelper2.handler;
        Looper looper;
        if (handler2 != null) {
          looper = handler2.getLooper();
        }
        else {
          looper = null;
        }
        mLocationHelper2.locationManager.requestLocationUpdates("gps", 1000L, 0.0f, mLocationHelper2, looper);
        final Handler handler3 = mLocationHelper2.handler;
        if (handler3 != null) {
          // The timeout is posted for uptime plus 30000 ms and also stored in timeoutTasks under
          // gps; if the helper has no handler, null is stored.
          p4 = mLocationHelper2.new LocationTimeoutTask(handler3);
          p4.remainingTime = 30000;
          handler3.removeCallbacks(p4, "gps");
          handler3.postAtTime(p4, "gps", SystemClock.uptimeMillis() + 30000);
        }
        mLocationHelper2.timeoutTasks.put("gps", p4);
        b2 = true;
      }
      // Without a gps provider nothing was registered, so the increment is undone and the next
      // call tries again.
      if (!b2) {
        --this.mLocationRefCount;
      }
    }
    // This runs for every permitted caller, not only the first, so a cached fix is broadcast right
    // away to anyone listening.
    final Location lastKnownLocation = ((LocationManager)this.getSystemService("location")).getLastKnownLocation("gps");
    if (lastKnownLocation != null) {
      // Uses the same action and location extra as onLocationChanged, so receivers handle cached
      // and live fixes the same way.
      final Intent intent = new Intent("ACTION_LOC_CHANGED");
      intent.putExtra("location", lastKnownLocation);
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    return true;
  }
  
  /**
   * A forced stop: the count is clamped to 1 and then dropped to 0, so one call ends GPS updates
   * however many callers started them. Example: a count of 3 becomes 1, then 0, and the helper's
   * GPS updates are removed; with a count of 0 nothing happens.
   */
  public final void stopLocationUpdates() {
    Logger.info("stopLocationUpdate, isForce=true, refCount=" + this.mLocationRefCount, "IGotUService");
    if (this.mLocationRefCount > 0) {
      if (this.mLocationRefCount > 1) {
        this.mLocationRefCount = 1;
      }
      if (--this.mLocationRefCount == 0 && this.mLocationHelper != null) {
        this.mLocationHelper.removeGpsUpdates();
      }
    }
  }
  
  /**
   * Returned by onBind; getService gives bound clients in the same process this service instance.
   */
  public final class LocalBinder extends Binder
  {
    public final IGotUService getService() {
      return IGotUService.this;
    }
  }

  /**
   * The service's GPS listener; the location helper hands its timeout to {@link #service}.
   */
  public abstract class ServiceLocationListener extends LocationHelper.LocationListener
  {
    public final IGotUService service = IGotUService.this;
  }
}
