/*
 * Forwards a map fragment's lifecycle calls to a remote IMapFragmentDelegate binder. Each method
 * fills a parcel from obtainParcel with its arguments and sends it under a fixed transaction code.
 * Calls with no result go through transact. onCreateView and onSaveInstanceState use
 * transactAndRead and must recycle the reply themselves after reading it.
 */
package maps.internal;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.GoogleMapOptions;

import app.maps.MapReadyStub;
import com.google.android.gms.dynamic.IObjectWrapper;
import wrapper.ViewWrapper;
import proxy.AidlProxy;
import ipc.ParcelUtils;

public final class MapFragmentDelegateProxy extends AidlProxy implements MapFragmentDelegate {

    public MapFragmentDelegateProxy(IBinder remote) {
        super(remote, "com.google.android.gms.maps.internal.IMapFragmentDelegate", 1);
    }

    @Override 
    public final ViewWrapper onCreateView(IObjectWrapper inflater, IObjectWrapper container,
                                          Bundle savedInstanceState) throws RemoteException {
        Parcel data = obtainParcel();
        // The write order (inflater, container, saved state) is the wire layout: Parcel fields are
        // read in sequence, so reordering these writes would misalign what the remote side reads.
        ParcelUtils.writeWrapper(data, inflater);
        ParcelUtils.writeWrapper(data, container);
        ParcelUtils.writeParcelable(data, savedInstanceState);
        Parcel reply = transactAndRead(data, 4);
        // The view comes back as a strong binder turned into a ViewWrapper. The reply is recycled
        // only after this read, because a recycled parcel must not be read again.
        ViewWrapper viewWrapper = ViewWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return viewWrapper;
    }

    @Override 
    public final void onResume() throws RemoteException {
        transact(obtainParcel(), 7);
    }

    @Override 
    public final void onDestroyView() throws RemoteException {
        transact(obtainParcel(), 16);
    }

    @Override 
    public final void onStart() throws RemoteException {
        transact(obtainParcel(), 5);
    }

    @Override 
    public final void onPause() throws RemoteException {
        transact(obtainParcel(), 6);
    }

    @Override 
    public final void onSaveInstanceState(Bundle outState) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelUtils.writeParcelable(data, outState);
        Parcel reply = transactAndRead(data, 10);
        // A nonzero int means a Bundle follows, and it is read into the caller's outState. When it
        // is zero, outState is left untouched.
        if (reply.readInt() != 0) {
            outState.readFromParcel(reply);
        }
        reply.recycle();
    }

    @Override 
    public final void onStop() throws RemoteException {
        transact(obtainParcel(), 8);
    }

    @Override 
    public final void onDestroy() throws RemoteException {
        transact(obtainParcel(), 15);
    }

    @Override 
    public final void onCreate(Bundle savedInstanceState) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelUtils.writeParcelable(data, savedInstanceState);
        transact(data, 3);
    }

    @Override 
    public final void onInflate(IObjectWrapper activity, GoogleMapOptions customization,
                                Bundle build) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelUtils.writeWrapper(data, activity);
        ParcelUtils.writeParcelable(data, customization);
        ParcelUtils.writeParcelable(data, build);
        transact(data, 2);
    }

    @Override 
    public final void onLowMemory() throws RemoteException {
        transact(obtainParcel(), 9);
    }

    @Override 
    public final void getMapAsync(MapReadyStub callback) throws RemoteException {
        Parcel data = obtainParcel();
        // The callback is written with writeWrapper like the IObjectWrapper arguments. The call
        // reads no reply, so nothing comes back through this method itself.
        ParcelUtils.writeWrapper(data, callback);
        transact(data, 12);
    }
}
