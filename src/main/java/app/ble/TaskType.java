/*
 * Kinds of Bluetooth task; GattTask.onTaskResult compares them to route results to the right task.
 */
package app.ble;

public enum TaskType {
    TURN_BLE_ON,
    TURN_BLE_OFF,
    SCAN_DEVICES,
    /** 尝试连接 */
    CONNECT,
    /** 断开连接 */
    DISCONNECT,
    /** 发现服务 */
    DISCOVER_SERVICES,
    /** 配对 */
    BOND,
    /** 解除配对 */
    UNBOND,
    /**
     * A SET_NOTIFICATION task is completed by a WRITE_DESCRIPTOR result on the client
     * configuration descriptor.
     */
    SET_NOTIFICATION,
    SET_CONNECTION_PRIORITY,
    SET_MTU,
    SET_PREFERRED_PHY,
    READ,
    READ_DESCRIPTOR,
    READ_RSSI,
    READ_PHY,
    WRITE,
    /** 可靠写入 */
    WRITE_RELIABLE,
    WRITE_DESCRIPTOR,
    WAIT_NOP;
    TaskType() {
    }
}
