/*
 * Switches notify (enType 1) or indicate (enType 2) on, or both off (enType 0), for one
 * characteristic: registers it with the local stack, then writes the client config descriptor
 * 0x2902 (value given, else the standard value for enType). The descriptor write's result ends
 * the task through GattTask.onTaskResult.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import ble.BleUuids;

public final class SetNotificationTask extends GattTask {
    public final int enType;
    public final byte[] value;

    public SetNotificationTask(GattClient conn, BluetoothGattCharacteristic c, int enType, byte[] value, TaskCallback callback) {
        super(TaskType.SET_NOTIFICATION, TaskPriority.MEDIUM, callback, conn);
        this.config = new RetryPolicy(4000, 3, 500, 0, 0);
        this.characteristic = c;
        this.enType = enType;
        this.value = value;
    }

    @Override
    public final void execute() {
        int code = this.checkPreconditions();
        if (code != 0) {
            fail(code);
            return;
        }
        GattClient conn = this.client;
        conn.currentOperation = this;
        BluetoothGatt gatt = conn.gatt;
        BluetoothGattCharacteristic c = this.characteristic;
        descriptor = c != null ? c.getDescriptor(BleUuids.CLIENT_CONFIG_DESCRIPTOR) : null;
        boolean success = false;
        if (gatt != null && descriptor != null && gatt.setCharacteristicNotification(c, enType != 0)) {
            byte[] cccd = value;
            if (cccd == null) {
                cccd = enType == 0 ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                        : enType == 2 ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            }
            descriptor.setValue(cccd);
            success = gatt.writeDescriptor(descriptor);
        }
        if (!success) {
            failOrRetry(129);
        }
    }
}
