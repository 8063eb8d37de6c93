/*
 * Holds an InfoWindowAdapter in an InfoWindowAdapterListenerStub subclass;
 * MapDelegate.setInfoWindowAdapter creates one for the remote map.
 */
package app.maps;

import internal.InfoWindowAdapterListenerStub;

public final class InfoWindowAdapterStub extends InfoWindowAdapterListenerStub {
    public final MapDelegate.InfoWindowAdapter listener;

    public InfoWindowAdapterStub(MapDelegate.InfoWindowAdapter infoWindowAdapter) {
        this.listener = infoWindowAdapter;
    }
}
