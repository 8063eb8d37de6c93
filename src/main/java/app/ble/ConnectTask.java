/*
 * Starts a GATT connection for the client's device and finishes the task as soon as the connect
 * request is accepted, not when the link comes up; later state changes reach the client through
 * ConnectStateRunnable. GattClient.oppoWorkaround picks one of two paths: value 1 always closes
 * any old BluetoothGatt and opens a new one, any other value first tries to reuse the old one with
 * connect(). Either path acts only while the client is DISCONNECTED. Every way the task ends other
 * than success posts the client's state with a status code to the device manager through
 * postResult.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Handler;
import ble.ConnectionState;
import ble.PairingMode;
import sdk.App;

/**
 * 设备连接操作
 */
public final class ConnectTask extends GattTask {

    public ConnectTask(GattClient conn, TaskCallback callback) {
        super(TaskType.CONNECT, TaskPriority.MEDIUM, callback, conn);
        this.config = new RetryPolicy(0, 1, 2_000, 0, 1_000);
    }

    @Override
    public final void execute() {
        // A failed precondition, for example 1002 for a device that is already connected, goes to
        // super.fail so the overridden fail does not post a second result.
        int reason = this.checkPreconditions();
        if (reason != 0) {
            super.fail(reason);
            postResult(reason);
            return;
        }

        GattClient conn = this.client;
        // With currentOperation cleared, result runnables that arrive during the connect find no
        // task to report to.
        conn.currentOperation = null;

        boolean result = false;
        Object lock = conn.lock;
        PairingMode mode = conn.config;
        // Only this state lets a connect proceed; in any other state result stays false and
        // execute ends in failOrRetry(129).
        ConnectionState state = ConnectionState.DISCONNECTED;

        if (GattClient.oppoWorkaround == 1) {
            boolean exists = conn.gatt != null;
            App.logger.d("g", "[GATT] connect0, open=%b, state=%s", exists, conn.state);

            if (conn.state == state) {
                // 清空连接状态机块消息
                conn.cancelPendingCallbacks();

                // re-connect: close old gatt
                if (exists) {
                    // closeDeferred is set for the close done by disconnectDirect and is reset to
                    // false once the new gatt has been requested.
                    conn.closeDeferred = true;
                    conn.disconnectDirect(false);
                }

                // AUTO_PASSIVE passes autoConnect=true to connectGatt, so the stack waits for the
                // device to appear instead of connecting directly.
                boolean auto = mode == PairingMode.AUTO_PASSIVE;
                BluetoothDevice nativeDevice = conn.device.nativeDevice;
                // 创建gatt链接
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    conn.gatt = nativeDevice.connectGatt(App.context, auto, conn.gattCallback, BluetoothDevice.TRANSPORT_LE);
                } else {
                    // 使用BLE传输
                    conn.gatt = nativeDevice.connectGatt(App.context, auto, conn.gattCallback, BluetoothDevice.TRANSPORT_LE);
                }
                // On this path a null return from connectGatt is the only failure signal.
                result = conn.gatt != null;
                App.logger.i("g", "[GATT] connectGatt=%b, device=%s, isAuto=%b, timeout=%d", result, nativeDevice, auto, conn.pendingCount);

                // The three flags are reset for the fresh connection, so values left by an earlier
                // DisconnectTask do not act on it.
                conn.autoReconnect = false;
                conn.closeDeferred = false;
                conn.closePending = false;

                // Both outcomes are announced as CONNECTING: status 0 when a gatt was created, 129
                // when none was.
                if (result) {
                    conn.setState(ConnectionState.CONNECTING, 0);
                    // A connect timeout (pendingCount ms) is armed only for direct connects;
                    // auto connects may wait indefinitely.
                    if (!auto && conn.pendingCount > 0) {
                        Handler handler = GattClient.mainHandler();
                        Runnable runnable = conn.closeTask;
                        // Example: with pendingCount 10000, closeTask runs on the main handler 10
                        // s after the request.
                        BleUtils.postDelayed(handler, runnable, lock, conn.pendingCount, true);
                    }
                } else {
                    conn.setState(ConnectionState.CONNECTING, 129);
                }
            }
        } else {
            // prev records whether an old gatt exists; reconnect starts as its negation, so a
            // client without one always gets a new gatt.
            boolean prev = conn.gatt != null;
            boolean reconnect = !prev;
            BluetoothDevice nativeDevice = conn.device.nativeDevice;
            // 打印日志
            App.logger.d("g", "[GATT] connect1, open=%b, state=%s", prev, conn.state);
            if (conn.state == state) {
                conn.cancelPendingCallbacks();

                // re-connect: try BluetoothGatt.connect()
                if (prev) {
                    // The old gatt is reused first; if connect() refuses, it is closed and a new
                    // one is created below.
                    result = conn.gatt.connect();
                    App.logger.i("g", "[GATT] connect=%b, device=%s", result, nativeDevice);
                    if (result) {
                        reconnect = false;
                    } else {
                        conn.closeGatt();
                        reconnect = true;
                    }
                }

                boolean auto = mode == PairingMode.AUTO_PASSIVE;
                if (reconnect) {
                    // This path calls connectGatt without a transport argument, leaving the
                    // transport to the stack.
                    conn.gatt = nativeDevice.connectGatt(App.context, auto, conn.gattCallback);
                    result = conn.gatt != null;
                    App.logger.i("g", "[GATT] connectGatt=%b, device=%s, isAuto=%b, timeout=%d", result, nativeDevice, auto, conn.pendingCount);

                    // The flags are reset only when a new gatt is made; a reused gatt keeps their
                    // earlier values.
                    conn.autoReconnect = false;
                    conn.closeDeferred = false;
                    conn.closePending = false;
                }

                if (result) {
                    conn.setState(ConnectionState.CONNECTING, 0);
                    if (!auto && conn.pendingCount > 0) {
                        Handler handler = GattClient.mainHandler();
                        Runnable runnable = conn.closeTask;
                        BleUtils.postDelayed(handler, runnable, lock, conn.pendingCount, true);
                    }
                } else {
                    conn.setState(ConnectionState.CONNECTING, 129);
                }
            }
        }

        if (result) {
            // Success here means the request was issued; the task completes now although the link
            // state arrives later.
            this.succeed();
        } else {
            // A pending retry posts nothing; only a final failure reaches the callers.
            if (!super.failOrRetry(129)) {
                postResult(129);
            }
        }
    }

    @Override
    public final void cancel(int status) {
        // Each override keeps the base behaviour and then posts the client's state with the same
        // status, so listeners learn how the task ended.
        super.cancel(status);
        postResult(status);
    }

    @Override
    public final boolean failOrRetry(int status) {
        // A true return means a retry is pending, so nothing is posted; only a final failure is
        // reported.
        boolean result = super.failOrRetry(status);
        if (!result) {
            postResult(status);
        }
        return result;
    }

    @Override
    public final void fail(int status) {
        super.fail(status);
        postResult(status);
    }

    /**
     * 准备任务
     *
     * @return true 准备成功
     */
    @Override
    public final boolean timeout() {
        // 1003 is posted only when super.timeout returns false; otherwise nothing is reported.
        boolean result = super.timeout();
        if (!result) {
            this.postResult(1003);
        }
        return result;
    }
}
