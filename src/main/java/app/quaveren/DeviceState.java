/*
 * Per-address parse state: the device model, plus a sync position and count where -1 means not yet
 * loaded.
 */
package app.quaveren;

import com.pelvador.qbsdk.blekit.profile.client.zaldeza.GtModel;

public final class DeviceState
{

    public final GtModel model;

    ////
    public DeviceState(GtModel m)
    {
        model = m;
    }

    public long syncPos = -1L;

    public int syncCount;

}
