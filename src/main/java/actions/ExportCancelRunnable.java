package actions;

import app.device.DeviceInfo;

import com.pelvador.igotugps.ui.home.HomeFragment;

/**
 * Removing a GW1 without exporting its data first: asks to confirm the removal.
 */
public final class ExportCancelRunnable implements Runnable {
    public final HomeFragment fragment;
    public final DeviceInfo device;

    public ExportCancelRunnable(HomeFragment fragment, DeviceInfo device) {
        this.fragment = fragment;
        this.device = device;
    }

    @Override
    public final void run() {
        fragment.confirmRemoveDevice(device);
    }
}
