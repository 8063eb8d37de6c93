package ble;

/**
 * Status codes of GATT results and BLE tasks, by name for the logs (GattConstantNames reads the
 * GATT_ and ERR_ fields): the values below 1000 come from the Bluetooth stack, the others from
 * this SDK's tasks and profiles.
 */
public abstract class GattCodes {
    public static final int GATT_SUCCESS = 0;
    public static final int GATT_REQUEST_NOT_SUPPORTED = 6;
    public static final int GATT_NOT_FOUND = 10;
    public static final int GATT_INTERNAL_ERROR = 129;
    public static final int GATT_WRONG_STATE = 130;
    public static final int GATT_ERROR = 133;

    public static final int ERR_NOT_CONNECTED = 1000;
    public static final int ERR_ALREADY_CONNECTED = 1002;
    public static final int ERR_TIMEOUT = 1003;
    public static final int ERR_CANCELLED = 1004;
    public static final int ERR_NOTHING_TO_DO = 1005;
    public static final int ERR_NO_GATT = 1006;
    public static final int ERR_NOT_SUPPORTED = 1007;
    public static final int ERR_ROLE_CHANGED = 1008;
    public static final int ERR_WRONG_ROLE = 1009;
    public static final int ERR_BAD_REPLY = 1010;
    public static final int ERR_CLOSED = 1012;
    public static final int ERR_OUT_OF_RANGE = 1013;
    public static final int ERR_BUSY = 1014;
    public static final int ERR_DOWNLOADING = 1016;
    public static final int ERR_DENIED = 1301;
    public static final int ERR_RETRIES_USED = 1305;
    public static final int ERR_ADAPTER_STATE = 1307;
    public static final int ERR_BLUETOOTH_OFF = 1308;
    public static final int ERR_VERSION_UNCHANGED = 1310;
}
