package app.maps;

import dynamic.ViewDelegate;
import com.google.android.gms.common.internal.Preconditions;

public final class MapDelegateHolder {
    public final ViewDelegate delegate;

    public MapDelegateHolder(ViewDelegate viewDelegate) {
        Preconditions.checkNotNull(viewDelegate);
        this.delegate = viewDelegate;
    }
}
