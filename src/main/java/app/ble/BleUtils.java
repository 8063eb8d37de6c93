/*
 * Posts a runnable to a handler after a delay under a token; with replace set, an earlier post of
 * the same runnable under that token is removed first, so at most one stays queued.
 */
package app.ble;

import android.os.Handler;

import androidx.core.os.HandlerCompat;

public final class BleUtils {

    public static boolean postDelayed(Handler handler, Runnable runnable, Object token, long delayMillis, boolean replace) {
        if (replace) {
            handler.removeCallbacks(runnable, token);
        }
        return HandlerCompat.postDelayed(handler, runnable, token, delayMillis);
    }
}
