/*
 * Holds an info-window click listener as an IInfoWindowClickCallback; MapDelegate builds one only
 * for a non-null listener.
 */
package app.maps;

import internal.IInfoWindowClickCallback;

public final class InfoWindowClickStub extends IInfoWindowClickCallback {
    public final MapDelegate.OnInfoWindowClickListener listener;

    public InfoWindowClickStub(MapDelegate.OnInfoWindowClickListener onInfoWindowClickListener) {
        this.listener = onInfoWindowClickListener;
    }
}
