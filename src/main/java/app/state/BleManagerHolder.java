/*
 * Holds a single shared BleManager in a static field, created by the static initializer.
 */
package app.state;

import ble.BleManager;

public abstract class BleManagerHolder
{

    public static final BleManager manager;

    static {
        manager = new BleManager();
    }
}
