/*
 * Wraps a MapDelegate.OnMapLoadedListener in an IMapLoadedCallback subclass, keeping it in a
 * public final field.
 */
package app.maps;

import internal.IMapLoadedCallback;

public final class MapLoadedStub extends IMapLoadedCallback {
    public final MapDelegate.OnMapLoadedListener listener;

    public MapLoadedStub(MapDelegate.OnMapLoadedListener onMapLoadedListener) {
        // No null check is made, so the field may hold null.
        this.listener = onMapLoadedListener;
    }
}
