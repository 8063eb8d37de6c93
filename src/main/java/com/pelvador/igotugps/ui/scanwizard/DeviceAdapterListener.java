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

    // the tapped device is the one to connect: the button now reads "next"
    @Override
    public void onItemClick(int position) {
        fragment.selectedIndex = position;
        fragment.updateButtonText(1);
    }
}
