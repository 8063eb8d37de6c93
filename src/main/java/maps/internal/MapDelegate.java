/*
 * Declares the remote map operations as an IInterface. Each method may throw RemoteException and
 * passes Android objects as IObjectWrapper. Each result is a delegate for UI settings, projection
 * or fragment lifecycle, not a concrete object.
 */
package maps.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.internal.IMapFragmentDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;

public interface MapDelegate extends IInterface {

    /**
     * Returns a delegate for the UI settings.
     */
    IUiSettingsDelegate getUiSettings() throws RemoteException;

    void setInfoWindowAdapter(IObjectWrapper wrapper) throws RemoteException;

    IMapFragmentDelegate getFragmentDelegate(IObjectWrapper activity) throws RemoteException;

    IProjectionDelegate getProjection() throws RemoteException;
}
