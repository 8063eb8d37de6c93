package app.state;

import ble.BleManager;

public abstract class BleManagerHolder
{

    public static final BleManager DEFAULT_SETTINGS;

    static {
        DEFAULT_SETTINGS = new BleManager();
    }
}
