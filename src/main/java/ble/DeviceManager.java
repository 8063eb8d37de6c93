/*
 * Keeps connection bookkeeping for BLE devices: tracked GATT sessions, those with a connect
 * queued, those a user is disconnecting, each device's client profiles, and a DeviceInfo per name.
 * connect and disconnect check adapter and device state, then enqueue CONNECT or DISCONNECT
 * requests on GattRequestQueue or start a lookup scan. onBleConnectionChange updates device state,
 * notifies profiles, prunes the lists and calls scheduleProcessing, which posts a DelayedTask on
 * the queue's handler. Public mutators lock this object; devicesByName also locks itself.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import androidx.collection.ArrayMap;
import app.ble.GattClient;
import app.ble.GattConstantNames;
import app.ble.GattRequestQueue;
import app.ble.RequestBuilder;
import app.ble.TaskPriority;
import app.ble.TaskType;
import app.ble.TimeoutRunnable;
import app.ble.profile.BleClientProfile;
import app.pedometer.AddressConverter;
import app.pedometer.QbClientHandler;
import errors.BleException;
import app.state.BleManagerHolder;
import app.state.DeviceInfo;
import tasks.DelayedTask;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import sdk.App;

public final class DeviceManager
{
    /**
     * Sessions with a CONNECT enqueued; an entry leaves on any connection event except a
     * successful CONNECTING, or when the adapter turns off, and processSessions skips entries
     * still here.
     */
    public final ArrayList<GattClient> pendingSessions = new ArrayList<>();
    /**
     * Tracked sessions, searched by findSession(device, true); connect adds one only when none is
     * found for the device, and scheduleProcessing can move one to the end.
     */
    public final ArrayList<GattClient> sessions = new ArrayList<>();
    /**
     * Sessions a user-initiated disconnect moved out of sessions, so a later DISCONNECTED event
     * finds them here and is handled as manual.
     */
    public final ArrayList<GattClient> disconnectingSessions = new ArrayList<>();

    public final ArrayList<BleClientProfile> connectedDevices = new ArrayList<>();
    public final ArrayMap<String, DeviceInfo> devicesByName;

    public DeviceManager()
    {
        devicesByName = new ArrayMap<>();
    }

    /**
     * Gets or creates under the devicesByName lock, so callers with one name share a single
     * DeviceInfo; a null name returns null without touching the map.
     */
    public final DeviceInfo obtainDevice(String name)
    {
        DeviceInfo result;

        if (name != null)
        {
            synchronized (devicesByName)
            {
                result = devicesByName.getOrDefault(name, null);

                if(result == null)
                {
                    result = new DeviceInfo(name);
                    devicesByName.put(name, result);
                }
            }
        }
        else {
            result = null;
        }

        return result;
    }

    public final ArrayList<BleClientProfile> getSessionsFor(BleDevice device)
    {
        // Takes no lock itself; within this class it runs only from synchronized methods.
        ArrayList<BleClientProfile> sessions = new ArrayList<>(connectedDevices.size());

        for (BleClientProfile search : connectedDevices)
        {
            if (device.equals(search.session)) {
                sessions.add(search);
            }
        }

        return sessions;
    }

    public final synchronized void onBleAdapterStateChange(int newState, int oldState)
    {
        ArrayList<GattClient> sessions = new ArrayList<>(this.sessions);
        ArrayList<GattClient> disconnectingSessions = new ArrayList<>(this.disconnectingSessions);

        App.logger.debug("b","[BLE:DMGR] onBleAdapterStateChange, newState=%d, oldState=%d", newState, oldState);

        synchronized (devicesByName)
        {
            // For STATE_OFF, every tracked and disconnecting session gets a TimeoutRunnable with
            // code 2 posted to the main handler; for other states both loops post nothing.
            for (GattClient session : sessions) {
                if (newState == BluetoothAdapter.STATE_OFF) {
                    App.logger.info("[GATT] onBleAdapterStateChange, BT OFF", "g");
                    GattClient.mainHandler().post(new TimeoutRunnable(session, 2));
                }
            }

            for (GattClient session : disconnectingSessions) {
                if (newState == BluetoothAdapter.STATE_OFF) {
                    App.logger.info("[GATT] onBleAdapterStateChange, BT OFF", "g");
                    GattClient.mainHandler().post(new TimeoutRunnable(session, 2));
                }
            }

            // Turning off also empties pendingSessions and sets each known DeviceInfo to
            // DISCONNECTED under that device's stateHolder lock.
            if (newState == BluetoothAdapter.STATE_OFF )
            {
                pendingSessions.clear();

                for (DeviceInfo device : devicesByName.values())
                {
                    Object[] args = {DeviceStateFlag.DISCONNECTED};
                    synchronized (device.stateHolder)
                    {
                        device.stateHolder.update(0, args);
                    }
                }
            }
            else if ((newState == BluetoothAdapter.STATE_ON) && BleManagerHolder.manager.stopOtherScans)
            {
                // On STATE_ON this runs only if the manager's stopOtherScans is set; the null
                // handler leaves sessions in order. Other states only log.
                scheduleProcessing(null, 0);
            }
        }
    }

    public final void onBleConnectionChange(GattClient gatt, ConnectionState state, int status)
    {
        final BleManager bleManager = BleManagerHolder.manager;
        final boolean inUse;
        // The manager's monitor is always taken before this one (as on an adapter state change),
        // so it is read here before this monitor is taken, never inside it.
        synchronized (bleManager)
        {
            inUse = bleManager.refCount > 0;
        }
        // With no references held on the manager, the event is dropped: no device state, list or
        // profile is touched.
        if (!inUse) { return; }
        synchronized (this)
        {
            onBleConnectionChangeLocked(gatt, state, status, bleManager);
        }
    }

    private void onBleConnectionChangeLocked(GattClient gatt, ConnectionState state, int status, BleManager bleManager)
    {
        BleDevice device = gatt.device;

        App.logger.debug("b","[BLE:DMGR] onBleConnectionChange, device=%s, newState=%s, status=%s", device, state, GattConstantNames.describe(GattConstantNames.gattErrorNames, status));

        // A DISCONNECTED reported as success while the device is still flagged CONNECTING is
        // rewritten to GattCodes.GATT_ERROR, so the state update and the profiles see a failed
        // connect, not a clean disconnect.
        if( (state == ConnectionState.DISCONNECTED) && (status == BluetoothGatt.GATT_SUCCESS) && device.hasState(DeviceStateFlag.CONNECTING))
        {
            App.logger.info("[BLE:DMGR] Unable to connect! Change status 0 -> 133", "b");
            status = GattCodes.GATT_ERROR;
        }

        final int connectionState = state.value;

        // A session stays pending only on a successful CONNECTING; CONNECTED with status 0, or
        // CONNECTING with an error, removes it.
        if((state != ConnectionState.CONNECTING) || (status != BluetoothGatt.GATT_SUCCESS))
        {
            pendingSessions.remove(gatt);
        }

        DeviceStateFlag key = null;
        // state.value picks the DeviceStateFlag with that ordinal, so 2 gives values()[2]; a value
        // outside 0 to 3 passes a null flag to updateState.
        if ((connectionState >= 0) && (connectionState <= 3)) {
            key = DeviceStateFlag.values()[connectionState];
        }

        device.updateState(status, key);

        // Device state is already updated by now; a session found only in disconnectingSessions
        // marks the event manual, and one found in neither list ends the call before profiles are
        // notified or processing is scheduled.
        GattClient session = findSession(device, true);

        final boolean manual;
        if (session == null)
        {
            session = findSession(device, false);
            if (session == null)
            {
                App.logger.error("[BLE:DMGR] Ghost GATT session object!?", "b");
                return;
            }
            manual = true;
        } else {
            manual = false;
        }

        final int minDelay;
        boolean removeSession = false;
        // Local list shadowing the field, which is why the field is written as this.sessions
        // below.
        final ArrayList<BleClientProfile> sessions = getSessionsFor(device);

        for (BleClientProfile handler : sessions)
        {
            handler.onConnectionStateChange(session, state, status);
        }

        if (state == ConnectionState.CONNECTED)
        {
            // A successful CONNECTED adds the device to the manager's devices once; minDelay is
            // the postDelayed wait in milliseconds.
            if (status == BluetoothGatt.GATT_SUCCESS && !bleManager.devices.contains(device))
            {
                bleManager.devices.add(device);
            }

            minDelay = 1000;
        }
        else if (state == ConnectionState.DISCONNECTED)
        {
            if (manual)
            {
                disconnectingSessions.remove(gatt);
                removeSession = true;
            }

            // PairingMode.NONE sessions are closed and dropped from tracking; other modes stay in
            // this.sessions, where processSessions can queue a new connect for them.
            if (session.config == PairingMode.NONE)
            {
                gatt.disconnect(false);
                this.sessions.remove(gatt);
                removeSession = true;
            }

            // The device's profiles are dropped only when its session left a list, so a session
            // kept for reconnection keeps them.
            if (removeSession)
            {
                connectedDevices.removeAll(sessions);
            }

            minDelay = 500;
        } else {
            minDelay = 0;
        }

        final BluetoothState manState = bleManager.state;
        if ( manState == BluetoothState.ON)
        {
            scheduleProcessing(gatt, minDelay);
        }
    }


    /**
     * Returns true when a connect is queued, deferred by a running scan, or waiting on a lookup
     * scan; false on Bluetooth off, a busy or connected device, a scan blocking a non-AUTO mode, a
     * duplicate CONNECT, or a failed enqueue. Missing scan permissions throw BleException.
     */
    public final synchronized boolean connect(final BleDevice device, final PairingMode autoMode, final int timeoutMs)
    {
        App.initGuard.check();

        final BleManager bleManager = BleManagerHolder.manager;

        App.logger.info("b","[BLE:DMGR] connect: device=%s, autoMode=%s, timeout=%d", device, autoMode, timeoutMs);

        if (!bleManager.isBluetoothEnabled())
        {
            App.logger.error("connect fail! Bluetooth OFF!", "b");
            return false;
        }

        if (device.hasState(DeviceStateFlag.CONNECTING))
        {
            App.logger.warn("b", "connect fail! Already connecting! stateMask=0x%x", device.getStateFlags());
            return false;
        }

        String[] denied = AddressConverter.getScanPermissions(App.context, false);

        if (denied.length != 0)
        {
            String message = "Need permissions for BLE " + Arrays.toString(denied);

            App.logger.critical("[BLE:DMGR] connect error! " + message, "b");

            throw new BleException(message, denied);
        }

        // A CONNECTED flag with no tracked session holding a gatt is treated as stale: the device
        // is set DISCONNECTED and the connect proceeds.
        if( device.hasState(DeviceStateFlag.CONNECTED))
        {
            GattClient session = findSession(device, true);
            int deviceState = device.getStateFlags();

            final boolean activeSession = (session != null) && (session.gatt != null);
            if (activeSession)
            {
                App.logger.warn("b", "connect fail! Already connected! stateMask=0x%x", deviceState);
                return false;
            }

            // stale device state
            App.logger.warn("b", "set as disconnect state and try to connect! stateMask=0x%x", deviceState);
            device.updateState(0, DeviceStateFlag.DISCONNECTED);
        }

        // A null mode becomes AUTO and a negative timeout 40000, so reconnect's -1 yields 40000
        // while 0 is kept.
        PairingMode pairingMode = autoMode == null ? PairingMode.AUTO : autoMode;
        int timeout = timeoutMs >= 0 ? timeoutMs : 40000;

        final boolean isScanning = bleManager.state == BluetoothState.SCANNING;

        if (isScanning && (pairingMode != PairingMode.AUTO))
        {
            App.logger.error("connect fail! Bluetooth scanning...", "b");
            return false;
        }

        GattRequestQueue process = GattRequestQueue.getInstance(null);
        final TaskType taskType = TaskType.CONNECT;

        Class taskClass = (Class) GattRequestQueue.taskTypes.getOrDefault(taskType, null);
        if (taskClass != null && process.hasTask(taskClass, device))
        {
            App.logger.error("connect fail! Task already in queue!", "b");
            return false;
        }

        // A reused session keeps its own pairing mode; pairingMode applies only to a new one,
        // while the timeout overwrites pendingCount either way.
        GattClient session = findSession(device, true);
        if (session == null)
        {
            session = new GattClient(device, pairingMode);
            sessions.add(session);
        }

        session.pendingCount = timeout;

        // While scanning the session is only tracked; for AUTO with an unknown address and a zero
        // scanStartTime a lookup scan starts instead; otherwise a CONNECT is enqueued, the only
        // path that can return false.
        if (isScanning)
        {
            App.logger.info("connect is pending, wait for scanning to finish!", "b");
        }
        else if ((pairingMode == PairingMode.AUTO) && !bleManager.isDeviceKnown(device.getAddress()) && (bleManager.scanStartTime == 0L))
        {
            App.logger.info("connect is pending, wait for looking up device!", "b");

            // The scan filter covers every tracked session, not just this device; service UUIDs
            // are deduplicated, addresses are added one per session.
            ArrayList<UUID> serviceUuids = new ArrayList<UUID>(sessions.size());
            ArrayList<String> addresses = new ArrayList<String>(sessions.size());

            // iterate over a copy of the tracked sessions
            for (GattClient handler : new ArrayList<GattClient>(sessions))
            {
                ArrayList<BleClientProfile> sessions = getSessionsFor(handler.device);

                for (BleClientProfile profile : sessions)
                {
                    UUID serviceId = profile.primaryService.uuid;

                    if (!serviceUuids.contains(serviceId)) {
                        serviceUuids.add(serviceId);
                    }
                }

                String deviceId = handler.device.getAddress();
                addresses.add(deviceId);
            }

            App.logger.info("b", "[BLE:DMGR] scanTargetDevices, devices=%s", Arrays.toString(addresses.toArray()));
            UUID[] serviceUuidsArray = serviceUuids.toArray(new UUID[serviceUuids.size()]);
            bleManager.startScan(null, 50000, serviceUuidsArray, new AddressFilter(addresses));
        }
        else
        {
            RequestBuilder builder = new RequestBuilder(taskType, null);
            builder.put(session, "session");

            if (process.enqueue(builder.build()))
            {
                pendingSessions.add(session);
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * isUserAction decides whether the session leaves tracking: when true it is removed from
     * sessions, and on a real disconnect moved to disconnectingSessions; when false it stays
     * tracked.
     */
    public final synchronized boolean disconnect(BleDevice device, boolean isUserAction)
    {
        App.initGuard.check();

        final BleManager bleManager = BleManagerHolder.manager;

        App.logger.info("b","[BLE:DMGR] disconnect: device=%s, forever=%b, priority=%b", device, isUserAction, true);

        GattRequestQueue process = GattRequestQueue.getInstance(null);
        GattClient session = findSession(device, true);

        if (!bleManager.isBluetoothEnabled())
        {
            App.logger.error("disconnect fail! Bluetooth OFF!", "b");
            if (isUserAction)
            {
                sessions.remove(session);
            }
            return false;
        }

        final TaskType taskType = TaskType.DISCONNECT;

        Class taskClass = (Class) GattRequestQueue.taskTypes.getOrDefault(taskType, null);
        // With a DISCONNECT already queued, a user action still moves the session into
        // disconnectingSessions, without duplicates, before returning false.
        if (taskClass != null && process.hasTask(taskClass, device))
        {
            if (isUserAction && (session != null) && sessions.remove(session) && !disconnectingSessions.contains(session))
            {
                disconnectingSessions.add(session);
            }

            App.logger.error("disconnect fail! Task already in queue!", "b");
            return false;
        }

        // Only sessions was searched, so a session already in disconnectingSessions counts as
        // untracked here.
        if (session == null)
        {
            App.logger.error("disconnect fail! Device is not under tracking!", "b");
            return false;
        }

        final DeviceStateFlag[] statesToCheck = new DeviceStateFlag[] { DeviceStateFlag.CONNECTED, DeviceStateFlag.CONNECTING };
        int length = statesToCheck.length;
        boolean isActive = false;

        for(int i = 0; i < length; ++i)
        {
            DeviceStateFlag state = statesToCheck[i];
            if (device.hasState(state))
            {
                isActive = true;
                break;
            }
        }

        // Neither CONNECTED nor CONNECTING: nothing to disconnect, and a user action just drops
        // the session.
        if (!isActive)
        {
            App.logger.warn("b", "disconnect fail! Not connected! stateMask=0x%x", device.getStateFlags());
            if (isUserAction)
            {
                sessions.remove(session);
            }
            return false;
        }

        // This move lets onBleConnectionChange find the session through findSession(device, false)
        // and treat the disconnect as manual.
        if (isUserAction && sessions.remove(session))
        {
            disconnectingSessions.add(session);
        }

        // A discovery still queued or running for this device is cancelled before the
        // disconnect request is enqueued.
        process.cancelTasks(TaskType.DISCOVER_SERVICES, device);

        RequestBuilder builder = new RequestBuilder(taskType, null);
        builder.put(session, "session");
        builder.put(isUserAction, "remove");
        builder.put(TaskPriority.MEDIUM, "priority");
        return process.enqueue(builder.build());
    }

    /**
     * Clears the name registry under its own lock, resets each profile's listeners and status to
     * -1, closes every tracked and disconnecting session, then empties all four lists.
     */
    public final synchronized void clearAll()
    {
        synchronized (devicesByName)
        {
            devicesByName.clear();
        }

        for (BleClientProfile profile : connectedDevices)
        {
            profile.listeners.clear();
            profile.status = -1;

            if(profile instanceof QbClientHandler)
            {
                QbClientHandler handler = (QbClientHandler) profile;
            }
        }


        for (GattClient session : sessions) {
            session.disconnect(false);
        }

        for (GattClient session : disconnectingSessions) {
            session.disconnect(false);
        }

        pendingSessions.clear();
        sessions.clear();
        disconnectingSessions.clear();
        connectedDevices.clear();
    }


    public final synchronized void scheduleProcessing(GattClient handler, int minDelay)
    {
        GattRequestQueue process = GattRequestQueue.getInstance(null);

        // With sessions [A, B, C] and handler A the list becomes [B, C, A], so processSessions
        // visits A last; one session or an untracked handler moves nothing.
        if (handler != null && sessions.size() > 1 && sessions.remove(handler)) {
            sessions.add(handler);
        }

        // Runs after minDelay milliseconds: 1000 after CONNECTED, 500 after DISCONNECTED,
        // otherwise 0.
        process.queue.handler.postDelayed(new DelayedTask(2, this), minDelay);
    }


    /**
     * Queues a connect for each tracked session that is not pending and whose device is neither
     * connected nor connecting: connects that waited for a scan to end, and auto-reconnects after a
     * disconnect. Nothing is queued while the manager is not ON, e.g. still scanning.
     */
    public final synchronized void processSessions()
    {
        final BleManager bleManager = BleManagerHolder.manager;
        if (bleManager.state != BluetoothState.ON)
            return;

        GattRequestQueue process = GattRequestQueue.getInstance(null);
        // A failed enqueue leaves the session out of pendingSessions, so it stays eligible on the
        // next call.
        for (GattClient session : new ArrayList<GattClient>(sessions))
        {
            BleDevice device = session.device;
            if (pendingSessions.contains(session) || device.hasState(DeviceStateFlag.CONNECTED) || device.hasState(DeviceStateFlag.CONNECTING))
                continue;

            RequestBuilder builder = new RequestBuilder(TaskType.CONNECT, null);
            builder.put(session, "session");
            if (process.enqueue(builder.build()))
                pendingSessions.add(session);
        }
    }


    public final GattClient findSession(BleDevice device, boolean forward)
    {
        GattClient result = null;

        ArrayList<GattClient> holdersCopy = new ArrayList<>(forward ? sessions : disconnectingSessions);

        for (GattClient study : holdersCopy)
        {
            if (study.device.equals(device))
            {
                result = study;
                break;
            }
        }

        return result;
    }


    /**
     * A device not connected gets connect with AUTO and a 40000 timeout; a connected one gets a
     * non-user disconnect, which leaves its session tracked.
     */
    public final boolean reconnect(BleDevice device)
    {
        App.logger.info("b", "[BLE:DMGR] reconnect, device=%s, priority=%b", device, true);

        if (!device.isConnected()) {
            return connect(device, null, -1);
        } else {
            return disconnect(device, false);
        }
    }

}
