/*
 * Reads one characteristic on the client's gatt; the value arrives later through
 * CharacteristicResultRunnable, which finds this task as currentOperation.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public final class ReadCharacteristicTask extends GattTask {

    public ReadCharacteristicTask(GattClient conn, BluetoothGattCharacteristic c,
                           boolean ack, TaskCallback callback) {
        // ack raises the priority from MEDIUM to MEDIUM_HIGH.
        super(TaskType.READ, ack ? TaskPriority.MEDIUM_HIGH : TaskPriority.MEDIUM, callback, conn);
        this.config = new RetryPolicy(4_000, 3, 500, 0, 0);
        this.characteristic = c;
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
        BluetoothGattCharacteristic c = this.characteristic;
        BluetoothGatt gatt = conn.gatt;
        // A missing gatt and a refused read are treated alike and go to failOrRetry(129).
        boolean success = gatt != null && gatt.readCharacteristic(c);
        if (!success) {
            failOrRetry(129);
        }
    }
}
