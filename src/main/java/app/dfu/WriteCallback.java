/*
 * Finishes two kinds of GtAccess writes, chosen by the constructor used. Kind 0 pairs the stored
 * bytes with the returned bytes, parses them into TrackerSettings and passes them on. Kind 1
 * reports a device settings write first; then, on success, it stores the settings description as
 * the device's event and sends an aux command.
 */
package app.dfu;

import com.pelvador.qbsdk.blekit.profile.client.zaldeza.GtModel;

import app.ble.profile.ResultCallback;
import app.support.AnchorCodec;
import app.database.EventRecord;
import app.database.RouteDatabase;
import app.dralania.DeviceSettings;
import app.dralania.Gw1Session;
import sdk.App;

public final class WriteCallback implements ResultCallback {
    public final int kind;
    public final GtAccess callback;
    public final Object payload;
    public final ResultCallback owner;

    @Override
    public final void onResult(long j, byte[] bArr2, Object obj, int i) {
        GtAccess callback = this.callback;
        Object payload = this.payload;
        switch (this.kind) {
            case 0: {
                byte[] bArr = (byte[]) payload;
                ResultCallback resultCallback = this.owner;
                TrackerSettings settings;
                if (i == 0) {
                    // The stored bytes come first and the returned bytes second, the order
                    // parseSettings receives.
                    byte[][] parts = {bArr, bArr2};
                    GtModel model = callback.getModel();
                    callback.getDeviceName();
                    settings = ScheduleCodec.parseSettings(parts, model);
                } else {
                    settings = null;
                }
                // On failure settings is null, but the bytes and status are still passed on.
                ResultCallback.callWith(resultCallback, j, bArr2, settings, i);
                return;
            }
            default: {
                Gw1Session gw1Session = (Gw1Session) callback;
                ResultCallback resultCallback = this.owner;
                AnchorCodec source = (DeviceSettings) payload;
                App.logger.debug("a", "[GWR] onWriteDeviceSettings, status=%d", i);
                // The caller hears the result before the event is stored and the aux command is
                // sent.
                ResultCallback.callWith(resultCallback, j, bArr2, null, i);
                if (i == 0) {
                    GtClientService session = gw1Session.session;
                    long deviceId = session.device.rowId;
                    boolean loaded = RouteDatabase.devicesLoaded;
                    String text = source.describe(false);
                    RouteDatabase.replaceDeviceEvent(deviceId, new EventRecord(text));
                    App.logger.info("[GTR] restartDevice", "GtAccess");
                    // 8388608 is 0x800000 alone; if these flags reach WrappedCallback.onComplete,
                    // its pendingInfo reset, which also needs 0x10, does not run.
                    gw1Session.writeAuxCommand16(8388608, null);
                }
                return;
            }
        }
    }

    /**
     * Kind 0: payload holds the bytes to pair with the result.
     */
    public WriteCallback(GtAccess access, byte[] bArr, ResultCallback resultCallback) {
        this.kind = 0;
        this.callback = access;
        this.payload = bArr;
        this.owner = resultCallback;
    }

    /**
     * Kind 1: payload holds the DeviceSettings whose description is stored on success.
     */
    public WriteCallback(Gw1Session gw1Session, ResultCallback routeCallback, DeviceSettings deviceSettings) {
        this.kind = 1;
        this.callback = gw1Session;
        this.owner = routeCallback;
        this.payload = deviceSettings;
    }
}
