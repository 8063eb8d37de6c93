/*
 * Mirrors a list click on the map. It takes the device at the clicked position from the activity's
 * adapter and finds the marker image stored under that device's address in markerViews. It then
 * calls performClick on that marker so the marker's own click handling runs, and devices without a
 * marker are ignored.
 */
package com.pelvador.igotugps.ui.scanmap;

import android.widget.ImageView;

import java.util.List;

import app.device.NearbyDevice;

public final class GW1ScanMapItemIconClicker implements GW1ScanMapAdapter.GW1ScanMapItemClickCallback {

    public final GW1ScanMapActivity activity;

    public GW1ScanMapItemIconClicker(GW1ScanMapActivity scanMapActivity) {
        this.activity = scanMapActivity;
    }

    @Override
    public final void onItemClick(int position) {
        GW1ScanMapActivity gw1ScanMapActivity = this.activity;
        GW1ScanMapAdapter adapter = gw1ScanMapActivity.deviceAdapter;
        List<NearbyDevice> items = adapter.items;
        NearbyDevice d = items != null && position >= 0 && position < items.size() ? adapter.items.get(position) : null;
        ImageView markerView = gw1ScanMapActivity.markerViews.get(d.address);
        if (markerView != null) {
            markerView.performClick();
        }
    }
}
