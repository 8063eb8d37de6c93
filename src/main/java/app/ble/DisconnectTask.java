/*
 * Requests a disconnect and completes right after issuing it, without waiting for the state
 * callback.
 */
package app.ble;

public final class DisconnectTask extends GattTask {

    /**
     * Copied into GattClient.autoReconnect; when true, ConnectStateRunnable refreshes the GATT
     * cache on the next DISCONNECTED and clears the flag.
     */
    public final boolean reconnect;
    /**
     * Copied into GattClient.closeDeferred before disconnect(true) runs.
     */
    public final boolean closeGatt;

    public DisconnectTask(GattClient conn, TaskPriority prio,
            boolean refresh, boolean prep, TaskCallback callback) {
        super(TaskType.DISCONNECT, prio, callback, conn);
        this.config = new RetryPolicy(5_000, 2, 1_000, 0, 0);
        this.reconnect = refresh;
        this.closeGatt = prep;
    }

    @Override
    public final void execute() {
        int code = this.checkPreconditions();
        if (code != 0) {
            fail(code);
            return;
        }

        GattClient conn = this.client;
        conn.autoReconnect = this.reconnect;
        conn.closeDeferred = this.closeGatt;
        conn.currentOperation = null;
        conn.disconnect(true);
        this.succeed();
    }

    @Override
    public final boolean timeout() {
        boolean result = super.timeout();
        if (!result) {
            this.postResult(1003);
        }
        return result;
    }
}
