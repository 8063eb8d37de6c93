/*
 * Map click listener whose handler ignores the tapped position, so map taps cause no action here.
 */
package app.scanmap.listeners;

import android.annotation.SuppressLint;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

public final class NoOpScanMapListener implements GoogleMap.OnMapClickListener {
    @SuppressLint("DefaultLocale")
    @Override
    public final void onMapClick(LatLng latLng) {
    }
}
