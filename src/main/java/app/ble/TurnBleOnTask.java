/*
 * Turns the Bluetooth adapter on; checkPreconditions returns 1005 when the adapter is already on
 * or turning on.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import app.state.BleManagerHolder;

public final class TurnBleOnTask extends BleTask {

    public TurnBleOnTask(TaskCallback callback) {
        super(TaskType.TURN_BLE_ON, TaskPriority.CRITICAL, null, callback);
        this.config = new RetryPolicy(30_000, 2, 0, 2_000, 0);
    }

    @Override
    public final int checkPreconditions() {
        int state = BleManagerHolder.manager.getAdapter().getState();
        return state == BluetoothAdapter.STATE_ON
                || state == BluetoothAdapter.STATE_TURNING_ON
                ? 1005 : 0;
    }

    @Override
    public final void execute() {
        BluetoothAdapter adapter = BleManagerHolder.manager.getAdapter();
        int state = adapter.getState();
        // Only OFF or TURNING_OFF leads to enable(). A false return goes to failOrRetry(1301), and
        // a true return leaves the task running with nothing reported here.
        if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
            if (!adapter.enable()) {
                failOrRetry(1301);
            }
        }
    }
}
