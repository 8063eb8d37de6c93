/*
 * Gives the device list adapter's click listener a reference to this scan fragment.
 */
package app.callback;

public final class ScanAdapterListener implements ScanDeviceAdapter.OnScanDeviceClickListener {

    public final GW1ScanFragment scanFragment;

    public ScanAdapterListener(GW1ScanFragment fragment) {
        scanFragment = fragment;
    }
}
