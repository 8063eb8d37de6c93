/*
 * Carries a descriptor read or write result onto another thread and delivers it to the
 * connection's current GATT task, which ignores it if the type does not match.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

public final class DescriptorResultRunnable implements Runnable {

    public final ConnectionHolder owner;
    public final BluetoothGattDescriptor descriptor;
    public final int status;
    public final int opType;

    public DescriptorResultRunnable(ConnectionHolder client, BluetoothGatt gatt, 
            BluetoothGattDescriptor d, int status, int opType) {
        this.opType = opType;
        this.owner = client;
        this.descriptor = d;
        this.status = status;
    }

    @Override
    public final void run() {
        int opType = this.opType;
        int status = this.status;
        BluetoothGattDescriptor d = this.descriptor;
        ConnectionHolder cb = this.owner;
        GattClient conn = cb.manager;

        // Here opType 0 means a read and any other value a write, the reverse of
        // CharacteristicResultRunnable, where 0 is a write.
        switch (opType) {
            case 0:
                GattTask operation0 = conn.currentOperation;
                if (operation0 != null) {
                    operation0.onTaskResult(TaskType.READ_DESCRIPTOR, d.getUuid(), status);
                }
                return;

            // A WRITE_DESCRIPTOR result for the client configuration descriptor also completes a
            // SET_NOTIFICATION task, as GattTask.onTaskResult allows.
            default:
                GattTask operation1 = conn.currentOperation;
                if (operation1 != null) {
                    operation1.onTaskResult(TaskType.WRITE_DESCRIPTOR, d.getUuid(), status);
                }
                return;
        }
    }
}
