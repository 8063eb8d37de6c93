/*
 * Adapter states plus UNSUPPORTED, SCANNING and RESETTING, which share the value -1 and are never
 * returned by fromValue.
 */
package ble;

import android.bluetooth.BluetoothAdapter;

public enum BluetoothState {
    UNSUPPORTED(-1),
    OFF(BluetoothAdapter.STATE_OFF),
    TURNING_ON(BluetoothAdapter.STATE_TURNING_ON),
    ON(BluetoothAdapter.STATE_ON),
    TURNING_OFF(BluetoothAdapter.STATE_TURNING_OFF),
    SCANNING(-1),
    RESETTING(-1);
    
    public final int value;

    /**
     * Values below STATE_OFF (10) give null at once. Otherwise the first constant with an equal
     * value wins, so 12 gives ON, and an unmatched value gives null.
     */
    public static BluetoothState fromValue(int value) {
        if (value < BluetoothAdapter.STATE_OFF) {
            return null;
        }
        for (BluetoothState state : values()) {
            if (value == state.value) {
                return state;
            }
        }
        return null;
    }

    BluetoothState(int stateValue) {
        value = stateValue;
        ordinal();
    }
}
