package app.maps;

import dynamic.ViewDelegate;
import util.GeoMath;

public final class MapDelegateHolder {
    public final ViewDelegate delegate;

    public MapDelegateHolder(ViewDelegate viewDelegate) {
        GeoMath.checkNotNull(viewDelegate);
        this.delegate = viewDelegate;
    }
}
