/*
 * Wraps a connection-priority request as a GATT task with its own retry policy; it succeeds right
 * after issuing the request, without waiting for a result, and also succeeds when there is no GATT
 * handle.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;

/** Asynchronously set the connection parameters */
public final class ConnectionPriorityOperation extends GattTask
{
    public final int priority;

    /**
     * @param priority Desired connection priority: [0, 1, 2], otherwise 0 is used
     */
    public ConnectionPriorityOperation(GattClient connection, int priority, TaskCallback callback)
    {
        super(TaskType.SET_CONNECTION_PRIORITY, TaskPriority.MEDIUM, callback, connection);
        config = new RetryPolicy(5000, 3, 500, 500, 0);

        // Values outside 0 to 2 fall back to 0, e.g. 5 or -1 both become 0.
        if (priority < 0 || priority > 2)
            priority = 0;
        this.priority = priority;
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

        final BluetoothGatt gatt = client.gatt;
        if (gatt != null)
            gatt.requestConnectionPriority(priority);
        succeed();
    }
}
