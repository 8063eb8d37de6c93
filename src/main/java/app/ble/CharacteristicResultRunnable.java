/*
 * Carries a characteristic read or write result, together with its connection holder, onto another
 * thread and hands it to the connection's current GATT task. The task is looked up when run()
 * executes, not when the result arrived, and GattTask.onTaskResult drops the result if that task's
 * type does not match.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public final class CharacteristicResultRunnable implements Runnable {

    public final ConnectionHolder owner;
    public final BluetoothGattCharacteristic characteristic;
    public final int status;
    public final int opType;

    public CharacteristicResultRunnable(ConnectionHolder client, BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic, int status, int opType) {
        this.opType = opType;
        this.owner = client;
        this.characteristic = characteristic;
        this.status = status;
    }

    @Override
    public final void run() {
        int opType = this.opType;
        int status = this.status;
        BluetoothGattCharacteristic c = this.characteristic;
        ConnectionHolder cb = this.owner;
        GattClient conn = cb.manager;

        // opType 0 marks a write and every other value a read, so a result with opType 0 reaches
        // onTaskResult as WRITE with the characteristic's UUID.
        switch (opType) {
            default:
                GattTask operation0 = conn.currentOperation;
                if (operation0 != null) {
                    operation0.onTaskResult(TaskType.READ, c.getUuid(), status);
                }
                return;

            case 0:
                GattTask operation1 = conn.currentOperation;
                if (operation1 != null) {
                    operation1.onTaskResult(TaskType.WRITE, c.getUuid(), status);
                }
                return;
        }
    }
}
