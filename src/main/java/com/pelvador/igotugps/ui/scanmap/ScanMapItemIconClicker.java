/*
 * Links a list click to the map: it takes the device at the clicked position from the activity's
 * adapter and looks up the marker image stored under that device's address in markerViews. It then
 * calls performClick on that marker so the marker's click handling runs; a device without a marker
 * changes nothing.
 */
package com.pelvador.igotugps.ui.scanmap;

import android.widget.ImageView;

import java.util.List;

import app.device.NearbyDevice;

public final class ScanMapItemIconClicker implements ScanMapAdapter.ScanMapItemClickCallback {

    public final BaseScanMapActivity activity;

    public ScanMapItemIconClicker(BaseScanMapActivity scanMapActivity) {
        this.activity = scanMapActivity;
    }

    @Override
    public final void onItemClick(int position) {
        BaseScanMapActivity scanMapActivity = this.activity;
        ScanMapAdapter adapter = scanMapActivity.deviceAdapter;
        List<NearbyDevice> items = adapter.items;
        NearbyDevice d = items != null && position >= 0 && position < items.size() ? adapter.items.get(position) : null;
        ImageView markerView = scanMapActivity.markerViews.get(d.address);
        if (markerView != null) {
            markerView.performClick();
        }
    }
}
