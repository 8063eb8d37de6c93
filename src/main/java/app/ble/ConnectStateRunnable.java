/*
 * Applies a connection-state change and its status to the GattClient, and on a disconnect fails
 * any data task that is still running.
 */
package app.ble;

import ble.ConnectionState;
import sdk.App;

public final class ConnectStateRunnable implements Runnable {

    public final ConnectionHolder owner;
    public final ConnectionState state;
    public final int status;

    public ConnectStateRunnable(ConnectionHolder owner, ConnectionState state, int status) {
        this.owner = owner;
        this.state = state;
        this.status = status;
    }

    @Override
    public final void run() {
        ConnectionHolder cb = this.owner;
        GattClient conn = cb.manager;
        // autoReconnect is set by DisconnectTask from its reconnect argument; the first
        // DISCONNECTED that follows clears it and refreshes the GATT cache once.
        if (conn.autoReconnect && this.state == ConnectionState.DISCONNECTED) {
            conn.autoReconnect = false;
            boolean result = conn.refreshGattCache();
            App.logger.i("g", "[GATT] refreshGattCache=%b", result);
        }
        conn.setState(this.state, this.status);

        BleTask task = conn.currentOperation;
        // Connect and disconnect tasks are excluded; any other running task, such as a read, fails
        // with 1000, the same code checkPreconditions gives for a device that is not connected.
        if (task != null && task.type != TaskType.CONNECT 
                && task.type != TaskType.DISCONNECT && this.state == ConnectionState.DISCONNECTED) {
            task.fail(1000);
        }
    }
}
