/*
 * Click handler for ScanMapActivity buttons, chosen by the mode fixed at construction. Mode 0
 * advances and stores the map type. Any other mode moves the camera so every marker, plus the
 * user's location when known, fits on screen with a 60 dp margin.
 */
package app.scanmap.listeners;

import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.pelvador.igotugps.ui.scanmap.ScanMapActivity;

import device.store.DeviceRepository2;
import app.util.DisplayUtil;
import log.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ScanMapClickHandler implements View.OnClickListener {
    public final int mode;
    public final ScanMapActivity activity;

    public ScanMapClickHandler(ScanMapActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                // Switch to the next map type, wrapping back to 1
                int type = DeviceRepository2.getInstance(this.activity).getMapType() + 1;
                // Stored types 1 to 3 cycle in order: 2 becomes 3, and 3 becomes 4, which wraps to
                // 1.
                if (type >= 4) {
                    type = 1;
                }
                this.activity.map.setMapType(type);
                DeviceRepository2.getInstance(this.activity).prefs.edit().putInt("KEY_MAP_TYPE", type).apply();
                return;
            default:
                Logger.info("centerByAllMarker", "ScanMapActivity");
                LinkedHashMap<String, Marker> markers = this.activity.markers;
                // Returning on an empty marker map keeps LatLngBounds.Builder.build() from
                // throwing for lack of points.
                if (markers == null || markers.size() <= 0) {
                    return;
                }

                // The 60 dp margin is converted to pixels for the current screen density, since
                // newLatLngBounds takes its padding in pixels.
                int padding = (int)DisplayUtil.dpToPx(60f, this.activity);
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                if (this.activity.myLocation != null) {
                    builder.include(new LatLng(this.activity.myLocation.getLatitude(), this.activity.myLocation.getLongitude()));
                }

                for (Map.Entry<String, Marker> entry : markers.entrySet()) {
                    builder.include(entry.getValue().getPosition());
                }
                CameraUpdate bounds = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
                // Any exception from moveCamera is ignored, so the camera stays where it was.
                try {
                    this.activity.map.moveCamera(bounds);
                }
                catch(Exception ex) {
                }
                return;
        }
    }
}
