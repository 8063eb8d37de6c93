/*
 * Asks the package manager about system features once and caches each answer in a static Boolean,
 * which stays null until first asked and is never reset. isCnGoogleLegacy returns true only on a
 * watch that reports the "cn.google" feature and runs an SDK below Android O.
 */
package devicecheck;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class DeviceFeatures {

    public static Boolean spareCache;
    public static Boolean watchCache;
    public static Boolean cnGoogleCache;

    @TargetApi(Build.VERSION_CODES.O)
    public static boolean isCnGoogleLegacy(Context context) {
        if (isWatch(context)) {
            // Queried only when isWatch is true, so this cache stays null on other devices.
            if (cnGoogleCache == null)
                cnGoogleCache = context.getPackageManager().hasSystemFeature("cn.google");
            if (cnGoogleCache && Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                return true;
        }

        return false;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public static boolean isWatch(Context context) {

        if (watchCache == null) {
            watchCache = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
        }

        return watchCache;
    }


}
