/*
 * Base for one GATT service inside a client profile. It remembers the discovered
 * BluetoothGattService and turns notification, read and write calls into BleTask objects queued on
 * the shared GattRequestQueue, each carrying the profile's current session. The three request
 * methods return false until onDiscovered has stored the service. Subclasses react to discovery
 * and to changed characteristics, and pass values up through forwardEvent and notifyStatus, which
 * go to the owning BleClientProfile.
 */
package app.ble.profile;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

import app.ble.BleTask;
import app.ble.GattRequestQueue;
import app.ble.RequestBuilder;
import app.ble.TaskCallback;
import app.ble.TaskType;
import app.pedometer.AckForwardCallback;
import ble.ConnectionState;
import sdk.App;
import app.work.SetNotificationAction;
import androidx.collection.SimpleArrayMap;

public abstract class GattServiceProfile
{
    public final UUID uuid;

    /**
     * Set by the BleClientProfile constructor; the request methods, forwardEvent and notifyStatus
     * all dereference it.
     */
    public BleClientProfile profile;
    public BluetoothGattService service;
    /**
     * True by default; subclasses check it in onDiscovered before subscribing or reading.
     */
    public boolean autoConfigEnabled;
    /**
     * Cleared on reset and on disconnect.
     */
    public final SimpleArrayMap pending;

    public GattServiceProfile(UUID uuid)
    {
        autoConfigEnabled = true;
        pending = new SimpleArrayMap();
        this.uuid = uuid;
    }

    public void reset()
    {
        // Clearing the service makes isDiscovered false and makes every request method return
        // false until the next discovery.
        this.service = null;
        pending.clear();
    }

    public void onConnectionStateChanged(ConnectionState conn, int n)
    {
        if (ConnectionState.DISCONNECTED == conn) {
            pending.clear();
        }
    }

    public void onDiscovered(BluetoothGattService service)
    {
        this.service = service;
    }

    public final boolean setNotification(BluetoothGattCharacteristic c, int entype, byte[] value, AckForwardCallback callback)
    {
        if (null == service || null == c) {
            return false;
        }

        // Any nonzero entype enables and 0 disables; the exact entype value also goes into the
        // task.
        final boolean enable = entype != 0;
        final UUID uuid = c.getUuid();
        final SetNotificationAction action = new SetNotificationAction(this, uuid, enable, entype, callback);

        final RequestBuilder builder = new RequestBuilder(TaskType.SET_NOTIFICATION, action);
        // currentSession is the client from the last onConnectionStateChange and is null before
        // any has arrived.
        builder.put(profile.currentSession, "session");
        builder.put(c, "chars");
        builder.put(entype, "enType");
        builder.put(value, "value");
        final BleTask task = builder.build();
        return GattRequestQueue.getInstance(null).enqueue(task);
    }

    public final boolean readCharacteristic(BluetoothGattCharacteristic chars, Object extTag, boolean hiPriority, TaskCallback callback)
    {
        if (null == service || null == chars) {
            return false;
        }

        final RequestBuilder builder = new RequestBuilder(TaskType.READ, callback);
        builder.put(profile.currentSession, "session");
        builder.put(chars, "chars");
        builder.put(extTag, "extTag");
        // The priority flag is only recorded in the task; ordering is up to the queue.
        builder.put(hiPriority, "hiPriority");
        final BleTask task = builder.build();
        return GattRequestQueue.getInstance(null).enqueue(task);
    }

    public final boolean writeCharacteristic(BluetoothGattCharacteristic chars, byte[] bytes, boolean ack, int delay, Object extTag, TaskCallback callback)
    {
        if (null == service || null == chars) {
            return false;
        }

        final RequestBuilder builder = new RequestBuilder(TaskType.WRITE, callback);
        builder.put(profile.currentSession, "session");
        builder.put(chars, "chars");
        builder.put(bytes, "value");
        builder.put(extTag, "extTag");
        builder.put(ack, "ackNeed");
        final BleTask task = builder.build();
        final GattRequestQueue requestQueue = GattRequestQueue.getInstance(null);

        // The wait task is only added after the write is accepted. Its own enqueue result is
        // ignored, so the method still returns true. Example: delay 0 adds nothing, while delay 50
        // adds a WAIT_NOP with delay 50.
        if (!requestQueue.enqueue(task)) {
            return false;
        } else if (delay > 0) {
            // a no-op task keeps the queue waiting for the given delay
            final RequestBuilder waitBuilder = new RequestBuilder(TaskType.WAIT_NOP, null);
            waitBuilder.put(delay, "delay");
            requestQueue.enqueue(waitBuilder.build());
        }
        return true;
    }

    /**
     * Base version ignores changes; BatteryService overrides it for the level characteristic.
     */
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic)
    {
    }

    public void forwardEvent(UUID uuid, Object data)
    {
        profile.handleUuidEvent(uuid, data);
    }

    /**
     * True from onDiscovered until reset; an onDiscovered call with null leaves it false.
     */
    public boolean isDiscovered()
    {
        return null != service;
    }

    public final BluetoothGattCharacteristic findCharacteristic(UUID uuid)
    {
        // Null when the service is not discovered or has no such characteristic.
        return (null != service) ? service.getCharacteristic(uuid) : null;
    }

    public void notifyStatus(int status, Object role)
    {
        App.logger.info("BleClientProfile", "notify, profile=%s, role=%s, status=%d", profile.name, role, status);
        // Sends message 10 with the status as arg1 and the role as obj, which dispatchMessage
        // passes to onProfileReady.
        profile.sendMessage(role, 10, status, 0);
    }
}
