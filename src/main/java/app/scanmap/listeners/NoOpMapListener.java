/*
 * Receives map clicks and does nothing with the tapped coordinates, so registering it gives map
 * taps no effect.
 */
package app.scanmap.listeners;

import android.annotation.SuppressLint;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

/**
 * Map listener that does nothing.
 */
public final class NoOpMapListener implements GoogleMap.OnMapClickListener {
    @SuppressLint("DefaultLocale")
    @Override
    public final void onMapClick(LatLng latLng) {
    }
}
