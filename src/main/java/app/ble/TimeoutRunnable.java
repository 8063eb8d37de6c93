/*
 * Handles a timer firing for a connection, acting on the GattClient's state by type: a connect
 * timeout, a request timeout, or any other type value.
 */
package app.ble;

import ble.ConnectionState;
import sdk.App;

/**
 * 设备连接/请求超时结果通知
 */
public final class TimeoutRunnable implements Runnable {

    /** 回调目标设备 */
    public final GattClient connection;
    /** 
     * 超时类型:
     * 0=连接, 1=请求
     */
    public final int timeoutType;

    public TimeoutRunnable(GattClient connection, int timeoutType) {
        this.timeoutType = timeoutType;
        this.connection = connection;
    }

    @Override
    public final void run() {
        GattClient conn = this.connection;

        switch (this.timeoutType) {
        case 0:
            // 默认连接超时
            App.logger.d("g", "[GATT] connect timeout! (%s)", conn.device.getAddress());
            conn.disconnect(true);
            return;

        case 1:
            // 正在执行的任务超时
            App.logger.d("g", "[GATT] %s timeout! (%s)", conn.state, conn.device.getAddress());
            // Pending client callbacks are cancelled first, then the state becomes DISCONNECTED
            // with status 1003; no disconnect call is made on this branch.
            conn.cancelPendingCallbacks();
            conn.setState(ConnectionState.DISCONNECTED, 1003);
            return;

        default:
            // Any other type marks the state DISCONNECTED with 1308, fails a running data task
            // with 1000 as ConnectStateRunnable does, then calls disconnect(false).
            conn.setState(ConnectionState.DISCONNECTED, 1308);
            BleTask operation = conn.currentOperation;
            if (operation != null && operation.type != TaskType.CONNECT 
                    && operation.type != TaskType.DISCONNECT) {
                operation.fail(1000);
            }
            conn.disconnect(false);
        }
    }
}
