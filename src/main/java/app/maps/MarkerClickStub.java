/*
 * Holds an OnMarkerClickListener in an IMarkerClickCallback subclass; only the constructor and the
 * field are defined here.
 */
package app.maps;

import internal.IMarkerClickCallback;

public final class MarkerClickStub extends IMarkerClickCallback {
    public final MapDelegate.OnMarkerClickListener listener;

    public MarkerClickStub(MapDelegate.OnMarkerClickListener onMarkerClickListener) {
        this.listener = onMarkerClickListener;
    }
}
