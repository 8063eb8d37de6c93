package app.ble;

import android.bluetooth.BluetoothGatt;

/** Asynchronously request Maximum Transmission Unit (MTU) to perform larger data transfer operations */
public final class MtuOperation extends GattTask
{
    public final int mtu;

    /**
     * @param mtu New MTU size, at least 23 bytes
     */
    public MtuOperation(GattClient connection, int mtu, TaskCallback callback)
    {
        super(TaskType.SET_MTU, TaskPriority.MEDIUM, callback, connection);

        // Values below 23 are raised to 23, e.g. 10 -> 23.
        this.mtu = Math.max(mtu, 23);
    }

    @Override
    public final void execute()
    {
        final int errorCode = checkPreconditions();
        if (errorCode != 0)
        {
            fail(errorCode);
            return;
        }

        // Registered so the MTU callback can find this task.
        client.currentOperation = this;

        final BluetoothGatt gatt = client.gatt;
        final boolean started = gatt != null && gatt.requestMtu(mtu);
        if (!started)
        {
            failOrRetry(129);
        }
    }
}
