package app.state;

import bitset.StateHolder;

import ble.DeviceStateFlag;

public final class DeviceInfo
{
    public String alias;

    public ble.DeviceInfo connection;

    public final String deviceId;

    public Object extra;

    public String model;

    public final StateHolder state;

    public DeviceInfo(String deviceId)
    {
        this.deviceId = deviceId;
        this.state = new StateHolder(DeviceStateFlag.DISCONNECTED);
    }
}
