package app.scanmap.listeners;

import android.annotation.SuppressLint;

/**
 * Accepts the map callback and ignores it.
 */
public final class NoOpScanMapListener implements p1.b_2.f_2 {
    @SuppressLint("DefaultLocale")
    @Override
    public final void a() {
    }
}
