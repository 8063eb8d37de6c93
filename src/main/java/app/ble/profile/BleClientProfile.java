/*
 * Base of a device profile that owns a list of GATT service profiles, tracks the connection state
 * and reports events to weakly held listeners through a Handler. The constructor builds the child
 * list from option bits and the subclass's createServices, and points each child's profile field
 * back here. Connection changes arrive in onConnectionStateChange, which posts message 0, forwards
 * the change to every child, resets the children on disconnect and starts service discovery after
 * a successful connect. Children report values through handleUuidEvent. Commands go out on the
 * primary service's command characteristic, and failures come back as message 229 or through a
 * ResultCallback posted on the handler.
 */
package app.ble.profile;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Message;

import app.ble.BleTask;
import app.ble.GattClient;
import app.ble.GattConstantNames;
import app.ble.GattRequestQueue;
import app.ble.RequestBuilder;
import app.ble.TaskType;
import app.pedometer.QbRole;
import ble.BleDevice;
import ble.BleUuids;
import ble.ConnectionState;
import ble.DeviceInfo;
import ble.DeviceManager;
import ble.DeviceStateFlag;
import app.util.callback.HandlerQueue;
import callback.ProfileListener;
import app.state.BleFacade;
import app.state.BleManagerHolder;
import protocol.CommandEncoder;
import sdk.App;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;

public abstract class BleClientProfile
{
    private static final String TAG = "BleClientProfile";

    /**
     * Messages pass through CallbackMessageHandler kind 0 to handleMessage here, so listener calls
     * run on the thread of this Handler's Looper. The Handler(Callback) constructor uses the
     * calling thread's Looper, so the profile must be built on a thread that has one.
     */
    public final Handler handler;
    /**
     * Weak references let a listener be collected without unregistering it; handleMessage skips
     * cleared entries rather than removing them.
     */
    public final ArrayList<WeakReference<ProfileListener>> listeners;
    public final String name;
    /**
     * Raw list of GattServiceProfile children, in order: battery service, device information
     * service, then the subclass services.
     */
    public final ArrayList childProfiles;
    public int discoverCount;
    public GattClient currentSession;

    public BleDevice session;
    public ConnectionState state;
    /**
     * Starts at -1, so a first DISCONNECTED report with status 0 is not taken for a duplicate of
     * the initial state.
     */
    public int status;
    /**
     * Bit 1 adds a BatteryService and bit 2 adds a DeviceInfoService; toString prints the value in
     * hex.
     */
    public int flags;

    public GattServiceProfile primaryService;

    public BleClientProfile(int opts, String name)
    {
        handler = new Handler(new CallbackMessageHandler(0, this /*BleClientProfile*/));
        listeners = new ArrayList<WeakReference<ProfileListener>>();

        this.state = ConnectionState.DISCONNECTED;
        this.status = -1;
        childProfiles = new ArrayList();

        this.name = name;
        this.flags = opts;

        // This runs inside the base constructor, before the subclass's own field initializers, so
        // an override cannot rely on those fields.
        final GattServiceProfile[] services = this.createServices();
        childProfiles.clear();
        {
            // Example: opts 3 gives [battery, device info, subclass services...], while opts 0
            // gives only the subclass services.
            if ((this.flags & 1) != 0) {
                final GattServiceProfile batteryService = new BatteryService();
                childProfiles.add(batteryService);
                batteryService.profile = this;
            }
            if ((this.flags & 2) != 0) {
                final GattServiceProfile deviceInfoService = new DeviceInfoService();
                childProfiles.add(deviceInfoService);
                deviceInfoService.profile = this;
            }
            if (null != services && services.length > 0) {
                // The first returned service becomes the primary one, used for commands and for
                // checkError.
                this.primaryService = services[0];
                for (GattServiceProfile profile : services) {
                    childProfiles.add(profile);
                    profile.profile = this;
                }
            }
        }
    }

    public abstract GattServiceProfile[] createServices();

    public boolean isReady()
    {
        App.initGuard.check();

        if (!BleFacade.manager.reconnect(session)) {
            return false;
        }
        return true;
    }

    public boolean requestConnect()
    {
        App.initGuard.check();

        // Bit 0x10000 of flags is cleared before the disconnect request.
        flags &= ~0x10000;

        if (!BleFacade.manager.disconnect(session, true)) {
            return false;
        }
        return true;
    }

    /**
     * Tests three conditions in order and returns the code of the first that holds. Example:
     * Bluetooth on, CONNECTED and primary service discovered gives 130. If the primary service is
     * null or not yet discovered, the result is 10.
     */
    public final int checkError(GattServiceProfile service)
    {
        if (!(BleManagerHolder.manager.isBluetoothEnabled())) {
            return 1308;
        } else if (ConnectionState.CONNECTED != state) {
            return 1000;
        } else if ((null != service && service.isDiscovered())) {
            return 130;
        }
        return 10;
    }

    /**
     * Handler callback of the profile: each message goes to every listener still alive.
     */
    public final boolean handleMessage(Message msg)
    {
        // Returns true for every message, so the Handler never falls back to its own
        // handleMessage.
        for (WeakReference<ProfileListener> ref : listeners) {
            final ProfileListener l = ref.get();
            if (null != l) dispatchMessage(msg, l);
        }
        return true;
    }

    public boolean dispatchMessage(Message msg, ProfileListener listener)
    {
        boolean handled = true;
        // 10 comes from notifyStatus, 0 from onConnectionStateChange, 1 and 2 from
        // handleUuidEvent, and 3 for other UUID events. Any other code, including 229 from
        // reportFailure, returns false so an override can handle it.
        switch (msg.what)
        {
        case 10:
            listener.onProfileReady(this, msg.obj, msg.arg1);
            break;
        case 0:
            listener.onConnectionStateChange(this, session, (ConnectionState)msg.obj, msg.arg1);
            break;
        case 1:
            listener.onBatteryUpdated(this, msg.arg1/*battery level*/);
            break;
        case 2:
            listener.onDeviceInfoUpdated(this, (DeviceInfo)msg.obj);
            break;
        case 3:
            // The state is checked when the message is dispatched, not when it was sent, so data
            // queued just before a disconnect is dropped.
            if (state == ConnectionState.CONNECTED) {
                final HandlerQueue.Payload payload = (HandlerQueue.Payload)msg.obj;
                listener.onDataUpdated(this, (UUID)payload.first, payload.second);
            }
            break;
        case 4:
            final boolean enabled = msg.arg1 != 0;
            listener.onSetNotificationEnabled(this, (UUID)msg.obj, enabled, msg.arg2);
            break;
        default:
            handled = false;
            break;
        }
        return handled;
    }

    public void handleUuidEvent(UUID uuid, Object data)
    {
        if (BatteryService.levelUuid.equals(uuid)) {
            // The unboxing requires data to be an Integer; BatteryService passes its int level,
            // which is boxed.
            int level = (Integer)data;
            session.getDeviceCache().getClass();
            sendMessage(null, 1, level, 0);
        } else if (DeviceInfoService.serviceUuid.equals(uuid)) {
            // The new DeviceInfo is stored as the device cache's connection and is also sent as
            // message 2.
            final DeviceInfo vendorId = new DeviceInfo((DeviceInfo)data);
            session.getDeviceCache().connection = vendorId;
            sendMessage(vendorId, 2, 0, 0);
        } else {
            // Any other UUID is sent as message 3 with the UUID and the value paired in a Payload.
            sendMessage(new HandlerQueue.Payload(uuid, data), 3, 0, 0);
        }
    }

    public final void discoverServices()
    {
        App.logger.info(TAG, "discoverServices, profile=%s, times=%d", name, discoverCount + 1);

        final ProfileTaskCallback callback = new ProfileTaskCallback(7, this);

        // Children are reset first, so services and pending entries from an earlier discovery do
        // not linger.
        for (GattServiceProfile service : (ArrayList<GattServiceProfile>)childProfiles) {
            service.reset();
        }
        final DeviceManager manager = BleFacade.manager;
        final BleDevice device = session;
        manager.getClass();

        // proceeds only when enabled, a session exists and the device is connected
        if ((BleManagerHolder.manager.isBluetoothEnabled())
                && null != manager.findSession(device, true)
                ? device.hasState(DeviceStateFlag.CONNECTED) : false) {
            final GattClient client = manager.findSession(device, true);

            final RequestBuilder builder = new RequestBuilder(TaskType.DISCOVER_SERVICES, callback);
            builder.put(client, "session");
            final BleTask task = builder.build();
            // Discovery is only queued here; the result comes back through the kind-7
            // ProfileTaskCallback.
            GattRequestQueue.getInstance(null).enqueue(task);
        } else {
            App.logger.error("[BLE:DMGR] discoverServices fail! Not connected!", "b");
        }
    }

    /**
     * Does nothing for a null callback. Otherwise onResult runs later on the handler's thread,
     * with command as its status argument.
     */
    public final void postCallback(ResultCallback callback, long err, byte[] response, Object ext, int command)
    {
        if (null == callback) {
            return;
        }
        handler.post(new NotifyRunnable(command, 0, err, callback, ext, response));
    }

    public final void reportFailure(int command, Long tag, String what)
    {
        // resolveStatus here ignores its argument and returns checkError of the primary service. A
        // status of 0 suppresses the report, and the base checkError only returns nonzero codes.
        final int error = resolveStatus(QbRole.RoleType.PEDOMETER);
        if (error == 0) {
            return;
        }

        final String errName = GattConstantNames.describe(GattConstantNames.gattErrorNames, error);
        App.logger.warn(TAG, "[%s] %s failed! status=%s", name, what, errName);

        // Message 229 carries the tag as obj, the command as arg1 and the error code as arg2.
        sendMessage(tag, 229, command, error);
    }

    /** The command characteristic 0x2AFF of the primary service (trackers, GW1, QB devices), or null. */
    public final BluetoothGattCharacteristic findCommandCharacteristic()
    {
        return null != primaryService ? primaryService.findCharacteristic(BleUuids.fromShort32(0x2AFF)) : null;
    }

    /**
     * Writes command cmd (option 0) with its data to the command characteristic; a command that
     * can't be queued goes to the listeners as message 229 (reportFailure).
     */
    public final void sendCommand(int cmd, byte[] data, String what)
    {
        // Null when there is no primary service, it is not discovered, or it lacks the
        // characteristic.
        final BluetoothGattCharacteristic c = findCommandCharacteristic();
        // writeCharacteristic returns false when the service is not discovered or the queue
        // refuses the task; either way the failure is reported with the command number.
        if (null == c || !primaryService.writeCharacteristic(c, CommandEncoder.encode(cmd, 0, data), true, 0, null, null)) {
            reportFailure(cmd, null, what);
        }
    }

    public final void postFailure(QbRole.RoleType type, ResultCallback callback, String what)
    {
        final int error = resolveStatus(type);
        if (error == 0) {
            return;
        }

        final String errName = GattConstantNames.describe(GattConstantNames.gattErrorNames, error);
        App.logger.warn(TAG, "[%s] %s failed! status=%s", name, what, errName);

        // The error becomes the code field, so the callback receives onResult(-1, null, null,
        // error) on the handler's thread.
        final NotifyRunnable r = new NotifyRunnable(error, 0, -1L, callback, null, null);
        handler.post(r);
    }

    public final void readBatteryLevel()
    {
        App.initGuard.check();

        // Null when flag bit 1 was not set; the cast relies on the only child with this UUID being
        // a BatteryService.
        final BatteryService service = (BatteryService)findService(BatteryService.serviceUuid);
        // Reads only while no level is known, and the service itself handles the result in
        // onComplete.
        if (null != service && service.batteryLevel == -1) {
            service.readCharacteristic(service.findCharacteristic(BatteryService.levelUuid),
                    null, false, service);
        }
    }

    public int resolveStatus(Object payload)
    {
        return checkError(primaryService);
    }

    public final void onConnectionStateChange(GattClient client, ConnectionState newState, int status)
    {
        App.logger.info(TAG, "onConnectionStateChange, profile=%s, newState=%s, status=%s",
                name, newState, GattConstantNames.describe(GattConstantNames.gattErrorNames, status));

        final ConnectionState oldState = state;
        final int oldStatus = this.status;
        // A report with the same state and status as the last one is dropped, so listeners and
        // children see each change once.
        if (newState == oldState && status == oldStatus) {
            return;
        }

        currentSession = client;
        state = newState;
        this.status = status;

        // Listeners are notified before the children react to the change.
        sendMessage(newState, 0, status, 0);

        for (GattServiceProfile service : (ArrayList<GattServiceProfile>)childProfiles) {
            service.onConnectionStateChanged(newState, status);
        }
        switch (newState)
        {
        case DISCONNECTED:
            // Discovery counting and all child state start again after a disconnect.
            discoverCount = 0;
            for (GattServiceProfile service : (ArrayList<GattServiceProfile>)childProfiles) {
                service.reset();
            }
            break;
        case CONNECTED:
            // A CONNECTED report with a nonzero status is passed on to listeners but does not
            // start discovery.
            if (status == 0) {
                discoverServices();
            }
            break;
        default:
            break;
        }
    }

    public void sendMessage(Object data, int which, int arg1, int arg2)
    {
        final Handler handler = this.handler;
        // Message.obtain fills in the target, what, arg1, arg2 and obj. Delivery is asynchronous,
        // through handleMessage on the handler's thread.
        handler.sendMessage(Message.obtain(handler, which, arg1, arg2, data));
    }

    public final GattServiceProfile findService(UUID uuid)
    {
        // Linear search in child order, so if two children share a UUID the earlier one is
        // returned.
        for (GattServiceProfile service : (ArrayList<GattServiceProfile>)childProfiles) {
            if (service.uuid.equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    @Override
    public final String toString()
    {
        return "{name=" + name + ", opts=0x" + Integer.toHexString(flags) + ", device=" + session + ", state=" + state + "}";
    }
}
