/*
 * Holds a single shared DeviceManager in a static field, created when the class initializes.
 */
package app.state;

import ble.DeviceManager;

public abstract class BleFacade
{
    public static final DeviceManager manager = new DeviceManager();
}
