/*
 * Receives camera-move calls over Binder and passes transaction code 1 to the listener of the
 * CameraMoveStub subclass; other codes are declined.
 */
package maps.internal;

import android.os.Parcel;

import app.maps.CameraMoveStub;
import ipc.BinderStub;

public abstract class CameraMoveListenerStub extends BinderStub {

    public CameraMoveListenerStub() {
        super("com.google.android.gms.maps.internal.IOnCameraMoveListener");
    }

    @Override
    public final boolean onTransact(int code, Parcel reply, Parcel request) {
        switch (code) {
            case 1:
                ((CameraMoveStub) this).listener.onCameraMove();
                request.writeNoException();
                return true;
            default:
                return false;
        }
    }
}
