/*
 * Lazily creates one wake lock from the application context, then acquires and releases it;
 * refCounted decides whether nested acquires need matching releases.
 */
package app.support;

import android.content.Context;
import android.os.PowerManager;

public final class WakeLockHolder {

    public final Context context;
    public volatile PowerManager.WakeLock wakeLock;
    public final boolean refCounted;

    public WakeLockHolder(Context context, boolean refCounted) {
        this.context = context.getApplicationContext();
        this.refCounted = refCounted;
    }

    // dimScrn: a bright screen lock that also turns the screen on; otherwise a partial lock
    public final void acquire(long t, boolean dimScrn) {
        if (wakeLock == null) {
            // Checked again under a class-wide lock so that concurrent first calls build only one
            // lock; the first call's dimScrn fixes its kind for good.
            synchronized (PowerManager.WakeLock.class) {
                if (wakeLock == null) {
                    PowerManager.WakeLock lock = ((PowerManager) context.getSystemService(
                            Context.POWER_SERVICE)).newWakeLock(
                                    dimScrn?268435466 :1, "PowerLock");
                    lock.setReferenceCounted(refCounted);
                    wakeLock = lock;
                }
            }
        }
        // A positive t is a timeout in milliseconds; zero or negative holds the lock until
        // release.
        if (t>0) wakeLock.acquire(t); else wakeLock.acquire();
    }

    public final void release() {
        if (wakeLock!=null && wakeLock.isHeld()) wakeLock.release();
    }
}
