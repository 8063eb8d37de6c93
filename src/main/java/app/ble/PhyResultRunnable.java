/*
 * Delivers a PHY read or PHY update result to the connection's current GATT task, storing the
 * reported transmit and receive PHYs on that task before passing on the status.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import sdk.App;

public final class PhyResultRunnable implements Runnable {

    public final ConnectionHolder owner;
    public final int txPhy;
    public final int rxPhy;
    public final int status;
    public final int opType;

    public PhyResultRunnable(ConnectionHolder client, BluetoothGatt gatt, 
            int txPhy, int rxPhy, int status, int opType) {
        this.opType = opType;
        this.owner = client;
        this.txPhy = txPhy;
        this.rxPhy = rxPhy;
        this.status = status;
    }

    @Override
    public final void run() {
        int opType = this.opType;
        int status = this.status;
        int rxPhy = this.rxPhy;
        int txPhy = this.txPhy;
        ConnectionHolder cb = this.owner;
        GattClient conn = cb.manager;

        // opType 0 is a PHY update, reported as SET_PREFERRED_PHY; every other value is a PHY
        // read, reported as READ_PHY.
        switch (opType) {
            default:
                GattTask operation0 = conn.currentOperation;
                if (operation0 == null) {
                    return;
                }
                App.logger.d("a0", "[TASK] onPhyRead, txPhy=0x%x, rxPhy=0x%x, status=%d", txPhy, rxPhy, status);

                // Only a successful result copies the reported values; other statuses leave the
                // task's values unchanged, except 1007.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    operation0.txPhy = txPhy;
                    operation0.rxPhy = rxPhy;
                }

                // 不支持时按 1M 处理
                if (status == 1007) {
                    operation0.txPhy = BluetoothDevice.PHY_LE_1M;
                    operation0.rxPhy = BluetoothDevice.PHY_LE_1M;
                }
                // For a matching task, onTaskResult fails status 1007 without a retry, so the task
                // ends with both PHYs at PHY_LE_1M.
                operation0.onTaskResult(TaskType.READ_PHY, null, status);

                return;

            case 0:
                GattTask operation1 = conn.currentOperation;
                if (operation1 == null) {
                    return;
                }
                App.logger.d("a0", "[TASK] onPhyUpdate, txPhy=0x%x, rxPhy=0x%x, status=%d", txPhy, rxPhy, status);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    operation1.txPhy = txPhy;
                    operation1.rxPhy = rxPhy;
                }

                // 不支持时按 1M 处理
                if (status == 1007) {
                    operation1.txPhy = BluetoothDevice.PHY_LE_1M;
                    operation1.rxPhy = BluetoothDevice.PHY_LE_1M;
                }
                // A mismatch, such as a READ_PHY task receiving this update, is logged and ignored
                // by onTaskResult.
                operation1.onTaskResult(TaskType.SET_PREFERRED_PHY, null, status);


                return;
        }
    }
}
