package app.ble;

import ble.BluetoothState;
import app.state.BleManagerHolder;

public abstract class BaseScanOperation extends BleTask
{
    @Override
    public int checkPreconditions()
    {
        int errorCode = 0;

        // Reports 1305 once the task has used all the attempts its policy allows.
        if (!(retryCount < config.maxAttempts))
            errorCode = 1305;

        if (errorCode != 0)
            return errorCode;

        // Scanning needs an adapter that is on or already scanning
        final BluetoothState adapterState = BleManagerHolder.manager.state;
        if (adapterState == BluetoothState.UNSUPPORTED)
            return 1307;
        if (adapterState != BluetoothState.ON && adapterState != BluetoothState.SCANNING)
            return 1308;

        return 0;
    }

    public BaseScanOperation()
    {
        super(TaskType.SCAN_DEVICES, TaskPriority.MEDIUM, null, null);
    }

    public BaseScanOperation(TaskType type, TaskPriority priority, String name, TaskCallback task)
    {
        super(type, priority, name, task);
    }

    @Override
    public final boolean shouldPreempt(BleTask newOperation)
    {
        // A scan also conflicts with turning Bluetooth off
        if (newOperation.type == TaskType.TURN_BLE_OFF)
            return true;

        return super.shouldPreempt(newOperation);
    }
}
