/*
 * A runnable posted with a delay that calls back into its target, picked by kind: 2 lets the
 * device manager process its sessions (pending and auto-reconnect connects), 3 stops the BLE scan,
 * 4 restarts a long system scan before Android's 30-minute limit, 5 ends a wait task.
 */
package tasks;

import app.ble.BleScanner;
import app.ble.WaitTask;
import ble.BleManager;
import ble.DeviceManager;

public final class DelayedTask implements Runnable {
    public final int kind;
    public final Object target;

    public DelayedTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2:
                ((DeviceManager) target).processSessions();
                break;
            case 3:
                ((BleManager) target).stopScan();
                break;
            case 4:
                ((BleScanner) target).restart();
                break;
            case 5:
                ((WaitTask) target).succeed();
                break;
            default:
                // kind 1 (AccRole's accelerometer poll) has no read written yet
                break;
        }
    }
}
