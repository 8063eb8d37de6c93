package app.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import ble.ScanCallback2;
import ble.ScanSettings2;

import java.util.HashMap;

/**
 * Builds the BLE task of one TaskType from named values: "session" (GattClient) for every GATT
 * task, "chars", "value", "enType", "hiPriority", "ackNeed", "extTag" (kept as the task's data),
 * "remove" and "priority" (disconnect), "mtu", "txPhy"/"rxPhy"/"phyOpts", "delay" (wait),
 * "config"/"duration"/"callback" (scan). The callback given here hears the task's end.
 */
public final class RequestBuilder {
    public final TaskType type;
    public final TaskCallback callback;
    public final HashMap<String, Object> values = new HashMap<>();

    public RequestBuilder(TaskType type, TaskCallback callback) {
        this.type = type;
        this.callback = callback;
    }

    public final RequestBuilder put(Object value, String key) {
        values.put(key, value);
        return this;
    }

    public final int getInt(String key, int fallback) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : fallback;
    }

    public final boolean getBoolean(String key) {
        return Boolean.TRUE.equals(values.get(key));
    }

    /**
     * Null for the types that have no task (BOND, UNBOND, WRITE_RELIABLE); the queue refuses it.
     */
    public final BleTask build() {
        GattClient session = (GattClient) values.get("session");
        BluetoothGattCharacteristic chars = (BluetoothGattCharacteristic) values.get("chars");
        BluetoothGattDescriptor desc = (BluetoothGattDescriptor) values.get("desc");
        byte[] value = (byte[]) values.get("value");
        BleTask task;
        switch (type) {
            case TURN_BLE_ON:
                task = new TurnBleOnTask(callback);
                break;
            case TURN_BLE_OFF:
                task = new TurnBleOffTask(callback);
                break;
            case SCAN_DEVICES:
                task = new ScanOperation((ScanSettings2) values.get("config"), getInt("duration", 0),
                        (ScanCallback2) values.get("callback"));
                break;
            case CONNECT:
                task = new ConnectTask(session, callback);
                break;
            case DISCONNECT:
                Object priority = values.get("priority");
                task = new DisconnectTask(session, priority instanceof TaskPriority ? (TaskPriority) priority : TaskPriority.MEDIUM,
                        false, getBoolean("remove"), callback);
                break;
            case DISCOVER_SERVICES:
                task = new DiscoverServicesTask(session, callback);
                break;
            case SET_NOTIFICATION:
                task = new SetNotificationTask(session, chars, getInt("enType", 0), value, callback);
                break;
            case SET_CONNECTION_PRIORITY:
                task = new ConnectionPriorityOperation(session, getInt("priority", 0), callback);
                break;
            case SET_MTU:
                task = new MtuOperation(session, getInt("mtu", 23), callback);
                break;
            case SET_PREFERRED_PHY:
                task = new SetPhyTask(session, getInt("txPhy", 1), getInt("rxPhy", 1), getInt("phyOpts", 0), callback);
                break;
            case READ:
                task = new ReadCharacteristicTask(session, chars, getBoolean("hiPriority"), callback);
                break;
            case READ_DESCRIPTOR:
                task = new ReadDescriptorTask(session, desc, callback);
                break;
            case READ_RSSI:
                task = new ReadRssiOperation(session, callback);
                break;
            case READ_PHY:
                task = new ReadPhyTask(session, callback);
                break;
            case WRITE:
                task = new WriteCharacteristicTask(session, chars, value, getBoolean("ackNeed"), callback);
                break;
            case WRITE_DESCRIPTOR:
                task = new WriteDescriptorTask(session, desc, value, callback);
                break;
            case WAIT_NOP:
                task = new WaitTask(getInt("delay", 0));
                break;
            default:
                return null;
        }
        task.data = values.get("extTag");
        return task;
    }
}
