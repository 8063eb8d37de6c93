/*
 * Handles clicks for two screens, picking the action by the mode fixed at construction. Mode 0
 * cycles and saves the map type. Mode 1 fits the camera around every device marker and the user's
 * location. Any other mode stores the wizard's device and closes its activity. The target must
 * match the mode: a BaseScanMapActivity for 0 and 1, and an SWSettingFragment otherwise. Each
 * branch casts it, so a mismatch throws ClassCastException on click.
 */
package app.scanmap.listeners;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.pelvador.igotugps.ui.scanmap.BaseScanMapActivity;
import com.pelvador.igotugps.ui.scanwizard.SWSettingFragment;

import device.store.DeviceRepository;
import device.store.DeviceRepository2;
import app.util.DisplayUtil;
import log.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ClickActionHandler implements View.OnClickListener {
    public final int mode;
    public final Object target;

    public ClickActionHandler(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                BaseScanMapActivity activity = (BaseScanMapActivity) this.target;
                // Switch to the next map type, wrapping back to 1
                int type = DeviceRepository2.getInstance(activity).getMapType() + 1;
                // Map types stay in the range 1 to 3: a stored 3 becomes 4 here and wraps to 1,
                // while a stored 1 becomes 2.
                if (type >= 4) {
                    type = 1;
                }
                if (activity.map != null) activity.map.setMapType(type);
                // The new type is saved even when the map is absent, so the next read of the
                // stored type continues the cycle from here.
                DeviceRepository2.getInstance(activity).prefs.edit().putInt("KEY_MAP_TYPE", type).apply();
                return;
            }
            case 1: {
                BaseScanMapActivity activity = (BaseScanMapActivity) this.target;
                Logger.info("centerByAllMarker", "GW1ScanMapActivity");
                LinkedHashMap<String, Marker> markers = activity.deviceMarkers;
                // An empty marker map is skipped because LatLngBounds.Builder.build() throws when
                // no point was included; with one marker, at least one point is present.
                if (markers != null && markers.size() > 0) {
                    int padding = (int) DisplayUtil.dpToPx(60f, activity);
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    Location loc = activity.myLocation;
                    if (loc != null) {
                        builder.include(new LatLng(loc.getLatitude(), activity.myLocation.getLongitude()));
                    }
                    for (Map.Entry<String, Marker> entry: markers.entrySet()) {
                        builder.include(entry.getValue().getPosition());
                    }
                    CameraUpdate bounds = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
                    // Any exception from moving the camera is dropped, leaving the camera where it
                    // was.
                    try {
                        activity.map.moveCamera(bounds);
                    } catch (Exception ex) {
                    }
                }
                return;
            }
            default: {
                SWSettingFragment fragment = (SWSettingFragment) this.target;
                // The host activity is finished with RESULT_OK whether or not a device was stored.
                if (fragment.device != null) {
                    Context context = fragment.getContext();
                    DeviceRepository repository = new DeviceRepository(context);
                    repository.addDevice(fragment.device);
                    repository.saveData();
                }
                fragment.getActivity().setResult(Activity.RESULT_OK);
                fragment.getActivity().finish();
                return;
            }
        }
    }
}
