/*
 * App-level device record keyed by a fixed id. Its state holder starts at DISCONNECTED, and the
 * other fields stay null until they are assigned.
 */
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

    public String name;

    public final StateHolder stateHolder;

    public DeviceInfo(String deviceId)
    {
        this.deviceId = deviceId;
        this.stateHolder = new StateHolder(DeviceStateFlag.DISCONNECTED);
    }
}
