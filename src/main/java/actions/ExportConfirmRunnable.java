package actions;

import app.device.DeviceInfo;

import com.pelvador.igotugps.ui.home.HomeFragment;

/**
 * Removing a GW1 after exporting its data: opens the GW1's export (menu entry 5); the device stays
 * pending, so its removal is asked for once the export has been shared.
 */
public final class ExportConfirmRunnable implements Runnable {
    public final HomeFragment fragment;
    public final DeviceInfo device;

    public ExportConfirmRunnable(HomeFragment fragment, DeviceInfo device) {
        this.fragment = fragment;
        this.device = device;
    }

    @Override
    public final void run() {
        fragment.onItemSelected(device.toString(), 0, 5);
        fragment.pendingDevice = device;
    }
}
