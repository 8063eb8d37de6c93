package app.device2;

import app.ble.profile.ResultCallback;
import log.Logger;

/**
 * The GW1's answer to "download this tracker now" (command 182, DownloadDelayTask): on success the
 * dialog polls the gateway's download (ConnectDialogFragment.ProgressHandler), else it fails.
 */
public final class DownloadResultCallback implements ResultCallback {
    public final ConnectDialogFragment owner;
    public final String address;
    public final int kind;

    public DownloadResultCallback(ConnectDialogFragment owner, String address, int kind) {
        this.owner = owner;
        this.address = address;
        this.kind = kind;
    }

    @Override
    public final void onResult(long time, byte[] data, Object result, int status) {
        Logger.log("writeDownloadDeviceNow " + address + " => " + status, "e");
        if (status != 0) {
            owner.finishConnect(-1);
            return;
        }
        owner.updateState(ConnectDialogFragment.STATE_DOWNLOADING);
        owner.handler.post(owner.progress);
    }
}
