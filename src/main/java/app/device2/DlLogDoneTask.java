package app.device2;

/**
 * The GW1's logs are downloaded: the gateway's list of sub-devices is rebuilt from the database
 * (SubDeviceItemsLoader), then the connect dialog is done.
 */
public final class DlLogDoneTask implements Runnable {
    public final ConnectDialogFragment host;

    public DlLogDoneTask(ConnectDialogFragment host) {
        this.host = host;
    }

    @Override
    public final void run() {
        new BackgroundExecutor().execute(new SubDeviceItemsLoader(host.requireContext(), host.deviceInfo.uniqueId),
                new DeviceCallbackHandler(host, 16));
    }
}
