/*
 * Callback that MapFragment.getMapAsync wraps in a MapReadyStub; it receives a MapDelegate.
 */
package app.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapDelegate map);
}
