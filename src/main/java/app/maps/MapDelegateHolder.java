/*
 * Holds a non-null IObjectWrapper that MapDelegate.applyUpdate passes to the remote map; the
 * constructor rejects null with Preconditions.checkNotNull.
 */
package app.maps;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.common.internal.Preconditions;

public final class MapDelegateHolder {
    public final IObjectWrapper delegate;

    public MapDelegateHolder(IObjectWrapper viewDelegate) {
        Preconditions.checkNotNull(viewDelegate);
        this.delegate = viewDelegate;
    }
}
