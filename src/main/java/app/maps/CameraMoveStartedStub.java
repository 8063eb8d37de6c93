/*
 * Carries a camera-move-started listener as a CameraMoveStartedListenerStub;
 * MapDelegate.setOnCameraMoveStartedListener builds one and passes it to the remote.
 */
package app.maps;

import internal.CameraMoveStartedListenerStub;

public final class CameraMoveStartedStub extends CameraMoveStartedListenerStub {
    public final MapDelegate.OnCameraMoveStartedListener listener;

    public CameraMoveStartedStub(MapDelegate.OnCameraMoveStartedListener onCameraMoveStartedListener) {
        this.listener = onCameraMoveStartedListener;
    }
}
