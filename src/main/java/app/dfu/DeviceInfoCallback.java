package app.dfu;

import app.ble.profile.ResultCallback;
import app.database.DeviceRecord;
import app.database.RouteDatabase;
import decode.DecoderTask;
import sdk.App;

/**
 * Callback for parsing device information and then continuing
 * with the next read step.
 *
 * After the device info is read, parses it via the provided parser,
 * persists it to the database, then starts the next read.
 */
public final class DeviceInfoCallback implements ResultCallback {
    public final GtAccess owner;
    public final ResultCallback callback;
    public final GtAccess.Decoder parser;
    public final boolean autoConnect;

    public DeviceInfoCallback(GtAccess instance,
                              SettingsCallback listener,
                              DecoderTask parserRef,
                              boolean flag) {
        owner = instance;
        callback = listener;
        parser = parserRef;
        autoConnect = flag;
    }

    @Override
    public void onResult(long handle,
                         byte[] data,
                         Object result,
                         int status) {
        ResultCallback cb = callback;
        GtAccess gtAccess = owner;
        // On failure no parsing or storing is done, and the chain stops with this status.
        if (status != 0) {
            App.logger.warn("GtAccess", "[GTR] onReadDeviceInfo, status=%d", status);
            ResultCallback.callWith(cb, handle, data, null, status);
        } else {
            int flags = 0xc0;
            // Marks both bits of 0xc0 as done before parsing, so a parse exception leaves them
            // set.
            gtAccess.session.cache.doneMask |= flags;
            DeviceRecord deviceInfo = (DeviceRecord) parser.decode(data);
            // The record is stored before all records are read.
            RouteDatabase.addDeviceItem(null, deviceInfo, true);
            App.logger.info("GtAccess", "[GTR] onReadDeviceInfo, status=%d, di=%s",
                    status, deviceInfo);
            // The auto-connect flag and the callback are carried into the next step.
            PriorityWriteCallback readOp = new PriorityWriteCallback(gtAccess, autoConnect, cb);
            gtAccess.readAllRecords(readOp);
        }
    }
}
