/*
 * Writes a byte value to one GATT descriptor: after validation it becomes the connection's current
 * operation and starts an asynchronous write whose result returns through ConnectionHolder.
 */
package app.ble;

import android.bluetooth.BluetoothGattDescriptor;

public final class WriteDescriptorTask extends GattTask {
    public final byte[] value;

    public WriteDescriptorTask(GattClient gatt,
                               BluetoothGattDescriptor descriptor, byte[] value, TaskCallback callback) {
        super(TaskType.WRITE_DESCRIPTOR, TaskPriority.MEDIUM, callback, gatt);
        this.config = new RetryPolicy(4000,3, 500, 0, 0);
        this.descriptor = descriptor;
        // A null value becomes an empty array, so setValue never receives null.
        this.value = value == null ? new byte[0] : value;
    }

    @Override
    public void execute() {
        int error = checkPreconditions();
        if (error == 0) {
            this.client.currentOperation = this;
            boolean success;
            if (client.gatt == null) {
                success = false;
            } else {
                // writeDescriptor sends the descriptor's stored value, so the value is set again
                // on every attempt, including retries.
                this.descriptor.setValue(this.value);
                success = client.gatt.writeDescriptor(this.descriptor);
            }
            if (!success) {
                failOrRetry(129);
            }
        } else {
            this.fail(error);
        }
    }
}
