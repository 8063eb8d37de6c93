/*
 * Tracks the Bluetooth adapter's state and runs BLE scans through the GATT request queue. init
 * must run first: it logs the LE features, registers scanReceiver for adapter, bond and clock
 * broadcasts, creates the worker thread and hands the worker's handler to the request queue.
 * destroy undoes these steps. startScan and stopScan add or cancel SCAN_DEVICES tasks in that
 * queue. setState records each state change and forwards it through eventBus, and onBroadcast
 * turns adapter and bond broadcasts into worker messages.
 */
package ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.collection.ArrayMap;
import androidx.navigation.BleEnableCallback;

import app.ble.GattClient;
import app.ble.GattConstantNames;
import app.ble.GattRequestQueue;
import app.ble.RequestBuilder;
import app.ble.TaskType;

import app.util.callback.HandlerQueue;
import app.support.WakeLockHolder;
import geo.GeoMath;
import errors.BleException;
import errors.PermissionRequest;
import errors.ThreadException;
import log.Logger;
import app.state.BleFacade;
import app.util.callback.HandlerQueue.HandlerTask;
import sdk.App;
import tasks.DelayedTask;
import app.pedometer.AddressConverter;
import app.receiver.EventReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;

public final class BleManager {
    /**
     * destroy tears down only while this is non-zero, and it resets the count to 0.
     */
    public int refCount;
    public WakeLockHolder scanController;
    /**
     * Known BleDevice entries; isDeviceKnown searches them by address and destroy clears them.
     */
    public final ArrayList devices = new ArrayList();
    /**
     * Always true, so startScan disconnects every open session before each scan.
     */
    public final boolean stopOtherScans = true;
    /**
     * destroy resets this to 0.
     */
    public long scanStartTime;
    public final BleStateDispatcher eventBus = new BleStateDispatcher();
    public final EventReceiver scanReceiver = new EventReceiver(2, this);
    public final DelayedTask stopScanTask = new DelayedTask(3, this);
    public final BleMessageHandler bleCallback = new BleMessageHandler(this);
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public BleHandler worker;
    /**
     * The last state recorded by setState, read by startScan and stopScan; the constructor sets it
     * from queryState.
     */
    public BluetoothState state;
    public final BluetoothManager bluetoothManager;

    /**
     * Both methods have empty default bodies, so a listener overrides only the one it needs.
     */
    public interface StateListener {
        default void onStateChanged(BluetoothState oldState, BluetoothState newState) {}
        default void onScanResult(ScanResultEvent res) {}
    }

    public static boolean isLocationEnabled() {
        return AddressConverter.isLocationServiceEnabled(App.context);
    }

    public BleManager() {
        // This is null on a system with no Bluetooth service; isDeviceKnown checks for that before
        // using it.
        bluetoothManager = (BluetoothManager) App.context.getSystemService(Context.BLUETOOTH_SERVICE);
        state = queryState();
    }

    public final BluetoothState queryState() {
        BluetoothState state;
        BluetoothAdapter a = getAdapter();
        if (a == null) {
            state = BluetoothState.UNSUPPORTED;
        } else {
            Context ctx = App.context;
            boolean hasPerms = true;
            // On API 31 and later, for apps that target it, a non-zero permission result means
            // BLUETOOTH_SCAN is missing. isDiscovering is then not called, and the adapter's plain
            // state is reported instead.
            if (Build.VERSION.SDK_INT >= 31 && ctx.getApplicationInfo().targetSdkVersion >= 31 && GeoMath.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_SCAN) != 0) {
                hasPerms = false;
            }
            if (hasPerms && a.isDiscovering()) {
                state = BluetoothState.SCANNING;
            } else {
                // A value that no BluetoothState maps to (such as 0 before the adapter reports
                // one) counts as OFF, so the state is never null.
                state = BluetoothState.fromValue(a.getState());
                if (state == null) {
                    state = BluetoothState.OFF;
                }
            }
        }
        return state;
    }

    @SuppressLint("MissingPermission")
    public final void init() {
        boolean has2MPhy;
        boolean hasCoded;
        boolean hasExtAdv;
        ScanConfig config = App.scanConfig;
        // The three LE feature queries exist from API 26 on; older systems, or a missing adapter,
        // report all three as false.
        if (Build.VERSION.SDK_INT >= 26 && getAdapter() != null) {
            BluetoothAdapter adapter = getAdapter();
            has2MPhy = adapter.isLe2MPhySupported();
            hasCoded = adapter.isLeCodedPhySupported();
            hasExtAdv = adapter.isLeExtendedAdvertisingSupported();
        } else {
            hasExtAdv = false;
            has2MPhy = false;
            hasCoded = false;
        }
        Object[] features = {Boolean.valueOf(has2MPhy), Boolean.valueOf(hasCoded), Boolean.valueOf(hasExtAdv)};
        App.logger.log(Logger.Level.INFO, "BleManager", "[BLE:MGR] LE features: 2MPhy=%b, CodedPhy=%b, ExtAdv=%b", features);
        stopScanTask.run();
        BleFacade.manager.clearAll();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // The receiver stays registered until destroy unregisters it, so every init must be paired
        // with a destroy.
        App.context.registerReceiver(scanReceiver, filter);
        this.worker = new BleHandler(config.scanMode, bleCallback);
        // The no-argument Handler binds to the calling thread's looper, so init must run on a
        // thread that has one. The worker's handler reaches the request queue only when that
        // looper next runs.
        new Handler().post(() -> GattRequestQueue.getInstance(worker.getHandler2()));
    }

    public final synchronized void destroy() {
        App.initGuard.check();
        int i = this.refCount;
        // A call while refCount is already 0 returns at once and tears nothing down.
        if (i == 0) {
            return;
        }
        this.refCount = i - 1;
        this.refCount = 0;
        BleFacade.manager.clearAll();
        App.context.unregisterReceiver(scanReceiver);
        scanStartTime = 0L;
        devices.clear();
        // All pending main-thread callbacks are dropped, which includes any scheduled
        // stopScanTask.
        mainHandler.removeCallbacksAndMessages(null);
        BleHandler bleHandler = worker;
        // worker is set only by init, so destroy before init fails here.
        Handler threadHandler = bleHandler.getHandler2();
        if (threadHandler != null) {
            threadHandler.removeCallbacksAndMessages(null);
            // The worker's looper is quit only for looperType 2; quitSafely still lets messages
            // already due be handled first.
            if (bleHandler.looperType == 2) {
                threadHandler.getLooper().quitSafely();
            }
        }
        GattRequestQueue queue = GattRequestQueue.getInstance(null);
        // The queue's executor is released and the static instance cleared under the class lock,
        // so other threads do not reach a released queue through getInstance.
        synchronized (GattRequestQueue.class) {
            synchronized (GattRequestQueue.class) {
                queue.queue.release();
            }
            GattRequestQueue.instance = null;
        }
        HandlerQueue eventBus = this.eventBus;
        // Each registered handler drops its pending messages before the list is emptied, so no
        // state event is delivered after destroy.
        synchronized (eventBus.callbacks) {
            for (HandlerTask node : (ArrayList<HandlerTask>) eventBus.callbacks) {
                node.removeCallbacksAndMessages(null);
            }
            eventBus.callbacks.clear();
        }
    }

    public final void enableBluetooth(BleEnableCallback service) {
        // Must run on the main thread, else ThreadException; an adapter that is already enabled
        // returns without prompting.
        boolean isMainThread = Looper.getMainLooper().getThread() == Thread.currentThread();
        if (!(isMainThread)) {
            throw new ThreadException();
        }
        if (isBluetoothEnabled()) {
            return;
        }
        String[] perms = AddressConverter.getScanPermissions(App.context, false);
        // Missing permissions throw a BleException that carries their names, so the caller can
        // request them.
        if (perms.length != 0) {
            String error = "Need permissions for BLE " + Arrays.toString(perms);
            App.logger.e("[BLE:MGR] enableBluetooth error! " + error, "BleManager");
            throw new BleException(error, perms);
        }
        // The system enable dialog is launched with request code 500 from the first host present:
        // the activity, then the support fragment, then the platform fragment. The answer returns
        // to that host's onActivityResult.
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        Activity activity = service.activity;
        if (activity != null) {
            activity.startActivityForResult(intent, 500);
            return;
        }
        androidx.fragment.app.Fragment supportFragment = service.supportFragment;
        if (supportFragment != null) {
            supportFragment.startActivityForResult(intent, 500);
        } else {
            ((Fragment) service.fragment).startActivityForResult(intent, 500);
        }
    }

    @SuppressLint({"MissingPermission"})
    public final boolean isDeviceKnown(String address) {
        // Checked in order: the known device list, then GATT-connected devices, then whether the
        // adapter holds a cached name for the address.
        for (BleDevice device : (ArrayList<BleDevice>) devices) {
            if (device.getAddress().equals(address)) {
                return true;
            }
        }
        BluetoothManager manager = bluetoothManager;
        if (manager != null) {
            for (BluetoothDevice connectedDevice : manager.getConnectedDevices(BluetoothProfile.GATT)) {
                if (connectedDevice.getAddress().equals(address)) {
                    return true;
                }
            }
        }
        Parcelable.Creator<BleDevice> creator = BleDevice.CREATOR;
        String name = null;
        BluetoothDevice btDevice = null;
        // If the adapter rejects the address, btDevice stays null; the next getName then throws
        // and is caught, so name stays null and the result is false.
        try {
            btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        } catch (Exception ignored) {
        }
        try {
            name = btDevice.getName();
        } catch (Exception ignored2) {
        }
        // A device the system already knows has a cached name
        return !TextUtils.isEmpty(name);
    }

    public final boolean startScan(PowerMode powerMode, int duration, UUID[] serviceUUIDs, ScanFilter2 scanFilter) {
        App.initGuard.check();
        // The state is read before the checks, so the log below shows the state from before this
        // scan.
        BluetoothState state = this.state;
        if (!isBluetoothEnabled()) {
            App.logger.w("[BLE:MGR] startScanDevice failed! Bluetooth OFF!", "BleManager");
            return false;
        }
        if (state == BluetoothState.RESETTING) {
            App.logger.w("[BLE:MGR] startScanDevice failed! Bluetooth Resetting...", "BleManager");
            return false;
        }
        Context ctx = App.context;
        // Permission and location checks run only when scanConfig.filterDuplicates is set. Missing
        // permissions throw BleException, while disabled location services only log and post
        // PermissionRequest(5), and the scan still goes ahead.
        if (App.scanConfig.filterDuplicates) {
            String[] perms = AddressConverter.getScanPermissions(ctx, true);
            if (perms.length != 0) {
                String error = "Need permissions for BLE " + Arrays.toString(perms);
                App.logger.e("[BLE:MGR] startScanDevice error! " + error, "BleManager");
                throw new BleException(error, perms);
            }
            if (!AddressConverter.isLocationServiceEnabled(ctx)) {
                App.logger.w("[BLE:MGR] Scanning, but Location Services has been disabled!", "BleManager");
                App.postError(new PermissionRequest(5));
            }
        }
        if (scanController == null) {
            scanController = new WakeLockHolder(ctx, false);
        }
        // The wake lock holder is created once and reused, and is acquired for the scan's
        // duration.
        scanController.acquire(duration, false);
        if (serviceUUIDs == null) {
            serviceUUIDs = new UUID[0];
        }
        App.logger.d("BleManager", "[BLE:MGR] startScanDevice: power=%s, duration=%d, serviceUUIDs=%s, state=%s", powerMode, Integer.valueOf(duration), Arrays.toString(serviceUUIDs), state);
        GattRequestQueue requestQueue = GattRequestQueue.getInstance(null);
        TaskType taskType = TaskType.SCAN_DEVICES;
        // Any scan task already queued is cancelled first, so only the new one remains.
        requestQueue.cancelTasks(taskType, null);
        setState(BluetoothState.SCANNING, null);
        if (this.stopOtherScans) {
            DeviceManager deviceManager = BleFacade.manager;
            if (deviceManager.sessions.size() != 0) {
                // The sessions are copied before iterating because disconnect can change the live
                // list.
                Iterator it = new ArrayList(deviceManager.sessions).iterator();
                while (it.hasNext()) {
                    GattClient session = (GattClient) it.next();
                    deviceManager.disconnect(session.device, false);
                }
            }
        }
        // The task carries the settings, duration and a DispatchCallback under the keys "config",
        // "duration" and "callback". The method returns what enqueue reports, after the state has
        // already been set to SCANNING.
        RequestBuilder request = new RequestBuilder(taskType, null);
        ScanSettings2 settings = new ScanSettings2(powerMode, serviceUUIDs, scanFilter);
        request.put(settings, "config");
        request.put(duration, "duration");
        DispatchCallback dispatchCallback = new DispatchCallback(0, this);
        request.put(dispatchCallback, "callback");
        boolean queueResult = requestQueue.enqueue(request.build());
        return queueResult;
    }

    /**
     * When the running task is a scan it is cancelled in place; otherwise the queued scans are
     * cancelled.
     */
    public final void stopScan() {
        boolean didCancelScan;
        boolean didCancelScan2;
        App.initGuard.check();
        BluetoothState state = this.state;
        App.logger.d("BleManager", "[BLE:MGR] stopScanDevice: state=%s", state);
        GattRequestQueue requestQueue = GattRequestQueue.getInstance(null);
        BluetoothState bluetoothState = this.state;
        BluetoothState filter = BluetoothState.SCANNING;
        TaskType taskType = TaskType.SCAN_DEVICES;
        // Only a manager in the SCANNING state, with a task class registered for scans, tries to
        // cancel the running task.
        if (bluetoothState == filter) {
            Class taskClass = (Class) GattRequestQueue.taskTypes.getOrDefault(taskType, null);
            if (taskClass != null) {
                app.ble.BleManager executor = requestQueue.queue;
                // Holding the executor's lock keeps current from changing between the match test
                // and the cancel, which passes code 1004.
                synchronized (executor) {
                    if (app.ble.BleManager.matches(executor.current, taskClass, null)) {
                        executor.current.cancel(1004);
                        didCancelScan2 = true;
                    } else {
                        didCancelScan2 = false;
                    }
                }
                didCancelScan = didCancelScan2;
            } else {
                didCancelScan = false;
            }
        } else {
            didCancelScan = false;
        }
        boolean didCancelScan3 = didCancelScan;
        // Nothing running could be cancelled, so the queued scans are cancelled instead
        if (!didCancelScan3) {
            requestQueue.cancelTasks(taskType, null);
        }
    }

    public final synchronized void setState(BluetoothState newState, BluetoothState oldState) {
        BluetoothState state;
        // A non-null oldState replaces the stored state as the value compared and reported. If it
        // equals newState, nothing is recorded or sent.
        if (oldState != null) {
            state = oldState;
        } else {
            state = this.state;
        }
        if (newState != state) {
            this.state = newState;
            App.logger.d("BleManager", "[BLE:MGR] setState: newState=%s, oldState=%s", newState, state);
            // Listeners receive event 10 with ordinals, so a change from ON to SCANNING enqueues
            // 10 with 5 and 3.
            this.eventBus.enqueue(null, 10, newState.ordinal(), state.ordinal());
        }
    }

    /**
     * Broadcasts of scanReceiver: adapter and bond changes go to the worker as messages 100 and
     * 101 (true); other actions are left to the caller (false).
     */
    public final boolean onBroadcast(Intent data) {
        final String s = data.getAction();
        // An adapter or bond change is only logged here and handed to the manager's worker
        // thread as a message.
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(s))
        {
            // Integer.MIN_VALUE marks a missing extra. It is passed on unchanged, both
            // to the state names in the log and to the worker.
            int newState = data.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
            int oldState = data.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, Integer.MIN_VALUE);
            Logger lg = App.logger;
            ArrayMap names = GattConstantNames.adapterStateNames;

            lg.info("BleManager", "[BLE:MGR] Receive ACTION_STATE_CHANGED: newState=%s, oldState=%s",
                    GattConstantNames.describe(names, newState),
                    GattConstantNames.describe(names, oldState));

            // Any pending stopScanTask on the main handler is cancelled before the
            // worker hears of the new adapter state, so a previously scheduled scan
            // stop does not fire after the change.
            this.mainHandler.removeCallbacks(this.stopScanTask);
            // Message 100 carries the new and old adapter states as its two int
            // arguments and no object.
            this.worker.sendMessage(100, newState, oldState, null);
            return true;
        }
        else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(s))
        {
            int bond = data.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
            int oldBond = data.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, Integer.MIN_VALUE);
            BluetoothDevice btDev = data.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            App.logger.info("BleManager", "[BLE:MGR] Receive ACTION_BOND_STATE_CHANGED: device=%s, newBond=%d, oldBond=%d", btDev, bond, oldBond);
            // Message 101 carries the new and old bond states as arguments and the
            // BluetoothDevice as its object, which may be null if the extra is absent.
            this.worker.sendMessage(101, bond, oldBond, btDev);
            return true;
        }
        // ACTION_FOUND and the date, time and time zone broadcasts all come here and return false.
        return false;
    }

    /**
     * The state once a scan has ended: ON while the adapter is on, else the adapter's own state.
     */
    public final BluetoothState getIdleState() {
        return isBluetoothEnabled() ? BluetoothState.ON : queryState();
    }

    /**
     * A scanner saw a connectable advert: the device manager processes its sessions (the connects
     * that wait for a device), which takes effect once the manager is no longer scanning.
     */
    public final void onConnectableFound() {
        BleFacade.manager.scheduleProcessing(null, 0);
    }

    /**
     * Every adapter access in this class goes through this call on bluetoothManager.
     */
    public final BluetoothAdapter getAdapter() {
        return this.bluetoothManager.getAdapter();
    }

    public final boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = getAdapter();
        // A missing adapter counts as disabled, so startScan refuses to run without one.
        return adapter != null && adapter.isEnabled();
    }
}
