/*
 * Holds a lookup array that is filled once when the class loads.
 */
package sensor;

import ble.ConnectionState;

// Switch table from SensorState ordinals to case labels.
public abstract class RscSwitchMap {
    /**
     * Ordinal 2 maps to label 1 and ordinal 0 maps to label 2. Every other ordinal stays 0 and so
     * matches no case.
     */
    public static final int[] $SwitchMap$state$SensorState = new int[ConnectionState.values().length];

    static {
        try {
            $SwitchMap$state$SensorState[2] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$state$SensorState[0] = 2;
        } catch (NoSuchFieldError e) {}
    }
}
