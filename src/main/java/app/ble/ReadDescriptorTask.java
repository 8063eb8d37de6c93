/*
 * Reads one GATT descriptor: after validation it registers itself as the connection's current
 * operation and starts an asynchronous readDescriptor, whose result returns through
 * ConnectionHolder.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

public final class ReadDescriptorTask extends GattTask {
    public ReadDescriptorTask(GattClient gatt,
                              BluetoothGattDescriptor descriptor, TaskCallback callback) {
        super(TaskType.READ_DESCRIPTOR, TaskPriority.MEDIUM, callback, gatt);
        this.config = new RetryPolicy(4000, 3, 500, 0, 0);
        this.descriptor = descriptor;
    }

    @Override
    public void execute() {
        int error = checkPreconditions();
        if (error == 0) {
            this.client.currentOperation = this;
            BluetoothGatt bluetoothGatt = this.client.gatt;
            boolean success = bluetoothGatt != null && bluetoothGatt.readDescriptor(this.descriptor);
            if (!success) {
                // A missing gatt or a refused request goes through failOrRetry, which may post
                // another attempt instead of failing.
                failOrRetry(129);
            }
        } else {
            this.fail(error);
        }
    }
}
