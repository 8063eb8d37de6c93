/*
 * Base for tasks that act on one GattClient connection. It checks connection preconditions, is the
 * client's currentOperation from execute until onEnd, and turns status codes from the result
 * runnables into succeed, fail or failOrRetry. postResult and publishState send the client's
 * current state with a status to the device manager.
 */
package app.ble;

import app.state.BleFacade;
import ble.BleDevice;
import ble.BleUuids;
import ble.ConnectionState;
import ble.DeviceStateFlag;
import sdk.App;

import java.util.UUID;

public abstract class GattTask extends BaseScanOperation {

    /** 操作目标设备对应的连接持有者 */
    public final GattClient client; 

    public GattTask(TaskType type, TaskPriority prio, TaskCallback cb, GattClient client) {
        // The client and its device are read here, so neither may be null when a task is built.
        super(type, prio, client.device.getAddress(), cb);
        this.client = client;
    }

    @Override
    public final int checkPreconditions() {
        int code = super.checkPreconditions();
        if (code != 0) {
            return code;
        }

        GattClient conn = this.client;

        // Codes: 1002 for a connect on a connected device; 1000 for any other task on a
        // disconnected device, unless it disconnects a device still CONNECTING; 1006 when
        // connected but the gatt is null.
        if (this.type == TaskType.CONNECT) {
            if (conn.device.isConnected()) {
                code = 1002;
            }
        } else if (!conn.device.isConnected()) {
            // 未连接时仅允许断开正在连接中的设备
            if (!(this.type == TaskType.DISCONNECT 
                    && conn.device.hasState(DeviceStateFlag.CONNECTING))) {
                code = 1000;
            }
        } else if (conn.gatt == null) {
            code = 1006;
        }

        return code;
    }

    @Override
    public final BleDevice getTarget() {
        return client.device;
    }

    /**
     * 解除连接上的当前任务
     */
    @Override
    public final void onEnd() {
        GattClient connection = this.client;
        if (connection != null) {
            connection.currentOperation = null;
        }
    }

    public final void onTaskResult(TaskType type, UUID uuid, int status) {
        // A SET_NOTIFICATION task also accepts the WRITE_DESCRIPTOR result for the client
        // configuration descriptor; any other type mismatch is logged and ignored.
        if (this.type == type || 
                (this.type == TaskType.SET_NOTIFICATION && type == TaskType.WRITE_DESCRIPTOR
                    && BleUuids.CLIENT_CONFIG_DESCRIPTOR.equals(uuid))) {
        } else {
            App.logger.w("a0", "[TASK] onTaskResult mismatch type=(%s, %s), status=%d", this.type, type, status);
            return;
        }

        if (status == 0) {
            this.succeed();
        } else if (status == 6 || status == 1007) {
            fail(status);
        } else {
            this.failOrRetry(status);
        }
    }

    /** 从回调线程发送操作结果 */
    public final void postResult(int status) {
        BleManager manager = currentTask();
        (manager != null ? manager.handler : null).post(() -> publishState(status));
    }

    /**
     * Reports the connection's current state to the device manager again, with this status.
     */
    public final void publishState(int status) {
        final GattClient client = this.client;
        final ConnectionState state = client.state;
        BleFacade.manager.onBleConnectionChange(client, state, status);
    }
}
