/*
 * Stand-in, not the app's code: the factories of Google Play services' maps module, which the maps
 * library reaches through its delegate interfaces (ICreator, IMapFragmentDelegate,
 * ICameraUpdateFactoryDelegate, the bitmap descriptor factory). Each SupportMapFragment gets its
 * own StandInMap; camera updates and icons are plain records the map reads back. The delegates
 * are java.lang.reflect.Proxy objects that answer by method name; a call the app never makes
 * returns the type's empty value.
 */
package playservices.maps;

import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;
import android.view.LayoutInflater;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IMapFragmentDelegate;
import com.google.android.gms.maps.internal.zzap;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import java.lang.reflect.Proxy;

public final class StandInMaps {
    private StandInMaps() {
    }

    /** Answers one call of a delegate interface: the method's name and its arguments. */
    interface Calls {
        Object call(String name, Object[] args);
    }

    /** A call into the library's own callbacks, which declare RemoteException. */
    interface Callback {
        void run() throws RemoteException;
    }

    /** The ICreator of the maps module (obfuscated as zze in play-services-maps 17.0.0). */
    public static IInterface creator() {
        return proxy(com.google.android.gms.maps.internal.zze.class, (name, args) -> {
            switch (name) {
                case "zzc": // newMapFragmentDelegate(activity)
                    return fragment();
                case "zze": // newCameraUpdateFactoryDelegate()
                    return proxy(ICameraUpdateFactoryDelegate.class,
                            (update, values) -> ObjectWrapper.wrap(new CameraMove(update, values)));
                case "zzf": // newBitmapDescriptorFactoryDelegate(): the icon is its source (bitmap, id, path, hue)
                    return proxy(com.google.android.gms.internal.maps.zze.class,
                            (factory, from) -> ObjectWrapper.wrap(from.length == 0 ? "defaultMarker" : from[0]));
                default: // init(resources, version); MapView and street view are not used by the app
                    return null;
            }
        });
    }

    static IMapFragmentDelegate fragment() {
        StandInMap map = new StandInMap();
        return proxy(IMapFragmentDelegate.class, (name, args) -> {
            switch (name) {
                case "onCreateView":
                    LayoutInflater inflater = (LayoutInflater) ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                    return ObjectWrapper.wrap(map.createView(inflater.getContext()));
                case "getMapAsync":
                    zzap ready = (zzap) args[0];
                    post(() -> {
                        StandInMap.latest = map;
                        ready.zza(map.delegate); // OnMapReadyCallback.onMapReady(new GoogleMap(delegate))
                    });
                    return null;
                case "getMap":
                    return map.delegate;
                case "isReady":
                    return true;
                default: // the fragment's lifecycle: nothing to do for a plain background
                    return null;
            }
        });
    }

    /** Runs a library callback on the main thread after the current call, as the real map does. */
    static void post(Callback callback) {
        new Handler(Looper.getMainLooper()).post(() -> call(callback));
    }

    static void call(Callback callback) {
        try {
            callback.run();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    static <T> T proxy(Class<T> type, Calls calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            Object[] a = args == null ? new Object[0] : args;
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return self == a[0];
                    case "hashCode":
                        return System.identityHashCode(self);
                    default:
                        return type.getSimpleName() + " stand-in";
                }
            }
            Object result = calls.call(method.getName(), a);
            Class<?> returns = method.getReturnType();
            if (result != null || !returns.isPrimitive() || returns == void.class) {
                return result;
            }
            if (returns == boolean.class) {
                return false;
            }
            return returns == float.class ? (Object) 0f : returns == int.class ? (Object) 0 : (Object) 0L;
        }));
    }

    /** A camera update of CameraUpdateFactory: the factory method's name and arguments. */
    static final class CameraMove {
        final String name;
        final Object[] args;

        CameraMove(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }
    }
}
