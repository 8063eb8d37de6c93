/*
 * Reads the connection's current transmit and receive PHY, registering itself as the current
 * operation so the result reaches it through ConnectionHolder.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Build;

public final class ReadPhyTask extends GattTask {

    public ReadPhyTask(GattClient gatt, TaskCallback callback) {
        super(TaskType.READ_PHY, TaskPriority.MEDIUM, callback, gatt);
    }

    @Override
    public void execute() {
        int error = checkPreconditions();
        if (error == 0) {
            this.client.currentOperation = this;
            BluetoothGatt interactor = this.client.gatt;
            if (interactor != null) {
                // readPhy needs API 26; on older devices a synthetic onPhyRead with 1M PHYs and
                // GATT_REQUEST_NOT_SUPPORTED goes through the same callback path, so the task
                // still gets a result.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    interactor.readPhy();
                } else {
                    this.client.gattCallback.onPhyRead(interactor, BluetoothDevice.PHY_LE_1M,
                            BluetoothDevice.PHY_LE_1M, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
                }
            } else {
                this.fail(BluetoothGatt.GATT_FAILURE);
            }
        } else {
            this.fail(error);
        }
    }
}
