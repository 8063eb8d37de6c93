/*
 * Carries an MTU-change (kind 0) or RSSI (any other kind) result from ConnectionHolder onto the
 * handler thread and reports it to the connection's current GattTask through onResult; with no
 * current task the result is dropped.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;

import sdk.App;

public final class MtuRssiRunnable implements Runnable {
    public final int           kind;
    public final ConnectionHolder owner;
    public final int           value;
    public final int           status;

    public MtuRssiRunnable(ConnectionHolder owner, BluetoothGatt gatt, int value, int status, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
        this.status = status;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                GattTask task = owner.manager.currentOperation;
                if (task != null) {
                    App.logger.trace("a0", "[TASK] onMtuChanged, mtu=%d, status=%d", value, status);
                    // A failed MTU change leaves task.mtu untouched but is still reported, so the
                    // task can finish.
                    if (status == 0) {
                        task.mtu = value;
                    }
                    task.onTaskResult(TaskType.SET_MTU, null, status);
                }
                break;
            }
            default: {
                GattTask task = owner.manager.currentOperation;
                if (task != null) {
                    App.logger.trace("a0", "[TASK] onReadRemoteRssi, rssi=%d, status=%d", value, status);
                    // As with the MTU, a failed read leaves task.rssi untouched.
                    if (status == 0) {
                        task.rssi = value;
                    }
                    task.onTaskResult(TaskType.READ_RSSI, null, status);
                }
                break;
            }
        }
    }
}
