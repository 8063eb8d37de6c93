/*
 * Carries an OnMapReadyCallback as an IMapReadyCallback; MapFragment creates one for each callback
 * it forwards.
 */
package app.maps;

import internal.IMapReadyCallback;

public final class MapReadyStub extends IMapReadyCallback {
    public final OnMapReadyCallback callback;

    public MapReadyStub(OnMapReadyCallback onMapReadyCallback) {
        this.callback = onMapReadyCallback;
    }
}
