/*
 * Chains the device-parameter sync: each successful step starts the next one with a requested
 * value of -1, and the first failure ends the chain by reporting its status to the listener.
 */
package app.pedometer;

public final class SyncResultCallback extends QbProtocol.CommandCallback {
    public final QbDevice owner;
    public final QbProtocol.Callback listener;

    public SyncResultCallback(QbDevice owner, QbProtocol.Callback listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onResult(long timestamp, byte[] data, Object arg, int status) {
        // on success, step immediately to do next work
        if (status == 0) {
            owner.syncNextDeviceParams(-1, listener);
        } else {
            listener.onResult(-1, status);
        }
    }
}
