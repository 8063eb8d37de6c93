/*
 * Stand-in, not the app's code: the entry class of Google Play services' maps module. The maps
 * library (zzbz) loads a class of this name from the Play services package and asks it for the
 * ICreator interface; on this host that package is the stand-in of playservices.PlayServicesStandIn
 * (stubs/test/java), whose class loader is the app's, so this class answers with the stand-in map
 * of playservices.maps.
 */
package com.google.android.gms.maps.internal;

import android.os.Binder;

import playservices.maps.StandInMaps;

public final class CreatorImpl extends Binder {
    public CreatorImpl() {
        attachInterface(StandInMaps.creator(), "com.google.android.gms.maps.internal.ICreator");
    }
}
