/*
 * Applies a service-discovery result to the device's state flags and then reports it to the
 * current GATT task.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import ble.BleDevice;
import ble.DeviceStateFlag;

public final class DiscoverResultRunnable implements Runnable {

    public final ConnectionHolder owner;
    public final int status;

    public DiscoverResultRunnable(int status, ConnectionHolder cb) {
        this.owner = cb;
        this.status = status;
    }

    @Override
    public final void run() {
        ConnectionHolder cb = this.owner;
        int status = this.status;
        GattClient conn = cb.manager;

        BleDevice device = conn.device;

        // Both branches clear SERVICES_DISCOVERING; SERVICES_DISCOVERED is set only for
        // GATT_SUCCESS, so a failed discovery leaves the device marked as not discovered.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            device.notifyState(status, DeviceStateFlag.SERVICES_DISCOVERING, false, DeviceStateFlag.SERVICES_DISCOVERED, true);
        } else {
            device.notifyState(status, DeviceStateFlag.SERVICES_DISCOVERING, false, DeviceStateFlag.SERVICES_DISCOVERED, false);
        }

        // 通知当前任务服务发现结果
        GattTask currentOperation = conn.currentOperation;
        // The flags above are updated even when no task is waiting for the result.
        if(currentOperation != null){
            currentOperation.onTaskResult(TaskType.DISCOVER_SERVICES, null, status);
        }
    }
}
