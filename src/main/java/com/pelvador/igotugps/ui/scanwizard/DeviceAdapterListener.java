package com.pelvador.igotugps.ui.scanwizard;

/**
 * click callback
 */
public final class DeviceAdapterListener implements ScanDeviceAdapter.OnItemClickListener {

    /**
     * Holds the scan fragment that item clicks are reported back to.
     */
    public final SWScanFragment fragment;

    public DeviceAdapterListener(SWScanFragment fragment) {
        this.fragment = fragment;
    }
}
