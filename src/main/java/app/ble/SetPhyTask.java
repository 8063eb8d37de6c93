/*
 * Asks the stack for preferred LE transmit and receive PHYs and a coding option. The task
 * registers as currentOperation, so a SET_PREFERRED_PHY result from PhyResultRunnable completes
 * it.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Build;

public final class SetPhyTask extends GattTask {

    /** 预期 LE PHY 发送速率值 */
    public final int txPhy;
    /** 预期 LE PHY 接收速率值 */
    public final int rxPhy;
    /** 预期 LE 编码策略 */
    public final int codingOption;

    public SetPhyTask(GattClient client, int txPhy, int rxPhy,
               int codingOption, TaskCallback callback) {
        super(TaskType.SET_PREFERRED_PHY, TaskPriority.MEDIUM, callback, client);
        // The masks keep only the low three PHY bits and the low two coding bits; for example,
        // txPhy 0x0A becomes 0x02.
        this.txPhy = txPhy & 7;
        this.rxPhy = rxPhy & 7;
        this.codingOption = codingOption & 3;
    }

    @Override
    public final void execute() {
        int code = this.checkPreconditions();
        if (code != 0) {
            fail(code);
            return;
        }

        GattClient client = this.client;
        client.currentOperation = this;
        BluetoothGatt gatt = client.gatt;
        if (gatt != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // setPreferredPhy exists from API level 26 (O).
                gatt.setPreferredPhy(this.txPhy, this.rxPhy, this.codingOption);
            } else {
                // 系统不支持设置 PHY, 直接回调不支持
                this.client.gattCallback.onPhyUpdate(gatt, 
                    BluetoothDevice.PHY_LE_1M_MASK, 
                    BluetoothDevice.PHY_LE_1M_MASK, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED);
            }
        } else {
            // A missing gatt fails outright, with no retry.
            fail(BluetoothGatt.GATT_FAILURE);
        }
    }
}
