/*
 * Stand-in, not the app's code: Google Play services and the Play Store installed on the device, as
 * Robolectric packages. The Play services library checks that package com.google.android.gms (and,
 * on a phone, com.android.vending) is installed, enabled, new enough and signed with a certificate
 * the library lists as Google's; the stand-in packages carry the first certificate of that list,
 * read from play-services-basement at run time. The maps module the library then loads from the
 * package is the app-side stand-in com.google.android.gms.maps.internal.CreatorImpl (stubs/main/java).
 */
package playservices;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

public final class PlayServicesStandIn {
    /** The lowest Play services version the maps library of play-services-maps 17.0.0 accepts. */
    public static final int VERSION = 13400000;

    private PlayServicesStandIn() {
    }

    public static void install(Context context) {
        Signature signature = new Signature(googleCertificate());
        for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionCode = VERSION;
            info.signatures = new Signature[] {signature};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            shadowOf(context.getPackageManager()).installPackage(info);
        }
    }

    /** The certificate bytes of basement's list of Google certificates (common.zzi.zza[0]). */
    static byte[] googleCertificate() {
        try {
            Field list = Class.forName("com.google.android.gms.common.zzi").getDeclaredField("zza");
            list.setAccessible(true);
            Object certificate = ((Object[]) list.get(null))[0];
            Method bytes = Class.forName("com.google.android.gms.common.zzd").getDeclaredMethod("zzb");
            bytes.setAccessible(true);
            return (byte[]) ObjectWrapper.unwrap((IObjectWrapper) bytes.invoke(certificate));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
