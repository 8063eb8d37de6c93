package app.state;

import ble.DeviceManager;

public abstract class BleFacade
{
    public static final DeviceManager DEFAULT_CONFIG = new DeviceManager();
}
