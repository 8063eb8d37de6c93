/*
 * Writes a byte array to one characteristic; the result comes back through
 * CharacteristicResultRunnable as WRITE to this task, which is the currentOperation.
 */
package app.ble;

import android.bluetooth.BluetoothGattCharacteristic;

public class WriteCharacteristicTask extends GattTask {

    public final byte[] value;
    public final boolean writeWithResponse;

    public WriteCharacteristicTask(GattClient conn,
            BluetoothGattCharacteristic c, byte[] data, boolean respond, TaskCallback callback) {
        super(TaskType.WRITE, TaskPriority.MEDIUM, callback, conn);
        this.config = new RetryPolicy(4_000, 3, 500, 0, 0);
        this.characteristic = c;
        // A null payload becomes an empty array, so value is never null.
        if (data == null) {
            data = new byte[0];
        }
        this.value = data;
        this.writeWithResponse = respond;
    }

    @Override
    public void execute() {
        int code = this.checkPreconditions();
        if (code != 0) {
            fail(code);
            return;
        }

        GattClient conn = this.client;
        conn.currentOperation = this;
        BluetoothGattCharacteristic c = this.characteristic;

        boolean success = false;
        if (conn.gatt != null) {
            int type = this.writeWithResponse 
                ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT 
                : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
            // The value and write type are set on the characteristic object just before the write,
            // because writeCharacteristic takes both from it.
            c.setValue(this.value);
            c.setWriteType(type);
            success = conn.gatt.writeCharacteristic(c);
        }

        // A missing gatt or a refused write goes to failOrRetry(129).
        if (!success) {
            failOrRetry(129);
        }
    }
}
