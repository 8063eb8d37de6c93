/*
 * Issues a remote RSSI read as a GATT task and sets itself as the client's current operation for
 * the callbacks to find; a missing handle or a refused request goes to failOrRetry with 129.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;

/** Asynchronously read signal strength of the connected device */
public final class ReadRssiOperation extends GattTask
{
    public ReadRssiOperation(GattClient connection, TaskCallback callback)
    {
        super(TaskType.READ_RSSI, TaskPriority.MEDIUM, callback, connection);
        config = new RetryPolicy(4000, 3, 500, 0, 0);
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

        client.currentOperation = this;

        final BluetoothGatt gatt = client.gatt;
        final boolean started = gatt != null && gatt.readRemoteRssi();

        if (!started)
        {
            failOrRetry(129);
        }
    }
}
