/*
 * Turns the Bluetooth adapter off; checkPreconditions rejects the task with 1005 when the adapter
 * is already off or turning off.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import app.state.BleManagerHolder;

public final class TurnBleOffTask extends BleTask {

    public TurnBleOffTask(TaskCallback callback) {
        super(TaskType.TURN_BLE_OFF, TaskPriority.CRITICAL, null, callback);
        this.config = new RetryPolicy(30_000, 2, 0, 1_000, 0);
    }

    @Override
    public final int checkPreconditions() {
        int state = BleManagerHolder.manager.getAdapter().getState();
        return state == BluetoothAdapter.STATE_OFF
                || state == BluetoothAdapter.STATE_TURNING_OFF
                ? 1005 : 0;
    }

    @Override
    public final void execute() {
        BluetoothAdapter adapter = BleManagerHolder.manager.getAdapter();
        int state = adapter.getState();
        // In any state other than ON and TURNING_ON, execute does nothing. A refused disable()
        // goes to failOrRetry(1301), and an accepted one reports nothing here.
        if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_TURNING_ON) {
            if (!adapter.disable()) {
                failOrRetry(1301);
            }
        }
    }
}
