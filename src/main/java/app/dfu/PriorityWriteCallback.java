/*
 * Acts at two points of a connection-setup chain. As a task callback, it finishes a
 * connection-priority write: on success it sets or clears bit 0x08 of the session sync state's
 * done mask, then logs and passes the status to the wrapped callback. As a result callback, it
 * stores a read MemoryUsage in the session. If the session is not connected and low priority was
 * asked for, it then chains a settings read through SettingsCallback; otherwise it reports the
 * session device to the wrapped callback.
 */
package app.dfu;

import android.bluetooth.BluetoothGatt;

import app.ble.BleTask;
import app.ble.TaskCallback;
import app.ble.profile.ResultCallback;

import sdk.App;

public final class PriorityWriteCallback implements TaskCallback, ResultCallback {

    public final GtAccess owner;
    public final boolean highPriority;
    public final ResultCallback callback;

    public PriorityWriteCallback(GtAccess owner, boolean highPriority, ResultCallback callback){
        this.owner = owner;
        this.highPriority = highPriority;
        this.callback = callback;
    }

    @Override
    public void onComplete(BleTask task) {
        ResultCallback callback = this.callback;
        GtAccess owner = this.owner;
        // States before done are ignored, so the wrapped callback hears nothing until the task
        // ends.
        if(task.state.isDone()){
            int code = task.status;
            boolean highPriority = this.highPriority;
            if(code == BluetoothGatt.GATT_SUCCESS){
                GtAccess.SyncState c = owner.session.cache;
                int flags = c.doneMask;
                // Bit 0x08 tracks the high connection priority
                c.doneMask = highPriority? flags | 8: flags & ~8;
            }
            App.log.debug("GtAccess", "[GTR] onWriteConnectionPriority, hi=%b, status=%d",
                    highPriority, code);
            // The status passes through as it is, so a failed write reaches the callback with its
            // GATT code and the mask unchanged.
            ResultCallback.callWith(callback, task.id, null, null, code);
        }
    }

    @Override
    public void onResult(long time, byte[] key, Object data, int code) {
        ResultCallback callback = this.callback;
        GtAccess owner = this.owner;
        GtClientService session = owner.session;
        // On failure firmwareInfo keeps its earlier value, but the chain still continues below.
        if(code == BluetoothGatt.GATT_SUCCESS)
            session.firmwareInfo = (MemoryUsage) data;

        if(!session.connected && !highPriority)
            owner.readDeviceSettings(new SettingsCallback(owner, callback, 8));
        else
            ResultCallback.callWith(callback, time, key, session.device, BluetoothGatt.GATT_SUCCESS);
    }
}
