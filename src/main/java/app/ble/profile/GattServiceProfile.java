package app.ble.profile;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

import action.SetNotificationAction;
import app.ble.BleTask;
import app.ble.GattRequestQueue;
import app.ble.TaskCallback;
import app.ble.TaskType;
import app.pedometer.AckForwardCallback;
import ble.ConnectionState;
import sdk.App;
import util.SimpleArrayMap;

public abstract class GattServiceProfile
{
    public final UUID uuid;

    public BleClientProfile profile;
    public BluetoothGattService service;
    public boolean autoConfigEnabled;
    public final SimpleArrayMap pending;

    public GattServiceProfile(UUID uuid)
    {
        autoConfigEnabled = true;
        // Pending entries are cleared on reset and whenever the connection drops.
        pending = new SimpleArrayMap();
        this.uuid = uuid;
    }

    public void reset()
    {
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
        // Returns false without queueing when the service is not discovered or the characteristic
        // is missing.
        if (null == service || null == c) {
            return false;
        }

        // Any nonzero entype enables; the raw entype is still passed on to the task.
        final boolean enable = entype != 0;
        final UUID uuid = c.getUuid();
        final SetNotificationAction action = new SetNotificationAction(this, uuid, enable, entype, callback);

        final androidx.navigation.i_2 builder = new androidx.navigation.i_2(TaskType.SET_NOTIFICATION, action);
        builder.d(profile.currentSession, "session");
        builder.d(c, "chars");
        builder.d(entype, "enType");
        builder.d(value, "value");
        final BleTask task = builder.c();
        return GattRequestQueue.getInstance(null).enqueue(task);
    }

    public final boolean readCharacteristic(BluetoothGattCharacteristic chars, Object extTag, boolean hiPriority, TaskCallback callback)
    {
        if (null == service || null == chars) {
            return false;
        }

        final androidx.navigation.i_2 builder = new androidx.navigation.i_2(TaskType.READ, callback);
        builder.d(profile.currentSession, "session");
        builder.d(chars, "chars");
        builder.d(extTag, "extTag");
        builder.d(hiPriority, "hiPriority");
        final BleTask task = builder.c();
        return GattRequestQueue.getInstance(null).enqueue(task);
    }

    public final boolean writeCharacteristic(BluetoothGattCharacteristic chars, byte[] bytes, boolean ack, int delay, Object extTag, TaskCallback callback)
    {
        if (null == service || null == chars) {
            return false;
        }

        final androidx.navigation.i_2 builder = new androidx.navigation.i_2(TaskType.WRITE, callback);
        builder.d(profile.currentSession, "session");
        builder.d(chars, "chars");
        builder.d(bytes, "value");
        builder.d(extTag, "extTag");
        builder.d(ack, "ackNeed");
        final BleTask task = builder.c();
        final GattRequestQueue requestQueue = GattRequestQueue.getInstance(null);

        // The wait task is queued only after the write was accepted; its own enqueue result is not
        // checked, so true is returned regardless.
        if (!requestQueue.enqueue(task)) {
            return false;
        } else if (delay > 0) {
            // a no-op task keeps the queue waiting for the given delay
            final androidx.navigation.i_2 waitBuilder = new androidx.navigation.i_2(TaskType.WAIT_NOP, null);
            waitBuilder.d(delay, "delay");
            requestQueue.enqueue(waitBuilder.c());
        }
        return true;
    }

    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic)
    {
    }

    public void forwardEvent(UUID uuid, Object data)
    {
        profile.handleUuidEvent(uuid, data);
    }

    /**
     * Discovered simply means a BluetoothGattService is attached; reset clears it.
     */
    public boolean isDiscovered()
    {
        return null != service;
    }

    public final BluetoothGattCharacteristic findCharacteristic(UUID uuid)
    {
        return (null != service) ? service.getCharacteristic(uuid) : null;
    }

    public void notifyStatus(int status, Object role)
    {
        App.logger.info("BleClientProfile", "notify, profile=%s, role=%s, status=%d", profile.name, role, status);
        profile.sendMessage(role, 10, status, 0);
    }
}
