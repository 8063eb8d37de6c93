/*
 * Answers info-window requests over Binder for an InfoWindowAdapterBridge subclass. Codes 1 and 2
 * each read a marker binder and produce an IObjectWrapper. They share one reply path that writes
 * the success header and then that wrapper. Any other code returns false before anything is
 * written.
 */
package maps.internal;

import android.os.Parcel;
import android.widget.LinearLayout;

import app.maps.InfoWindowAdapterBridge;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import ipc.BinderStub;
import ipc.MarkerDelegate;
import ipc.MarkerDelegateStub;
import ipc.ParcelUtils;
import model.InfoWindowWrapper;

public abstract class InfoWindowAdapterStub extends BinderStub {

    public InfoWindowAdapterStub() {
        super("com.google.android.gms.maps.internal.IInfoWindowAdapter");
    }

    @Override
    public final boolean onTransact(int code, Parcel reply, Parcel request) {
        IObjectWrapper wrapper;
        switch (code) {
            case 1: {
                MarkerDelegate marker = MarkerDelegateStub.asInterface(reply.readStrongBinder());
                InfoWindowAdapterBridge bridge = (InfoWindowAdapterBridge) this;
                // Preconditions.checkNotNull throws NullPointerException if no marker delegate
                // came from the binder, so the adapter is never called without a marker.
                Preconditions.checkNotNull(marker);
                // The adapter's result is not used; an empty wrapper is returned.
                bridge.adapter.getInfoWindow();
                wrapper = ObjectWrapper.wrap(null);
                break;
            }
            case 2: {
                MarkerDelegate marker = MarkerDelegateStub.asInterface(reply.readStrongBinder());
                InfoWindowAdapterBridge bridge = (InfoWindowAdapterBridge) this;
                // The remote marker is wrapped in an InfoWindowWrapper because the adapter's
                // getInfoContents takes that type and not the raw delegate.
                InfoWindowWrapper infoWindow = new InfoWindowWrapper(marker);
                LinearLayout layout = bridge.adapter.getInfoContents(infoWindow);
                wrapper = ObjectWrapper.wrap(layout);
                break;
            }
            default:
                return false;
        }
        // Both cases reach here only after setting wrapper, so the reply is always a no-exception
        // header followed by one wrapper.
        request.writeNoException();
        ParcelUtils.writeWrapper(request, wrapper);
        return true;
    }
}
