package app.scanmap.listeners;

import android.annotation.SuppressLint;

/**
 * Map listener that does nothing.
 */
public final class NoOpMapListener implements p1.b_2.f_2 {
    /**
     * Implements the callback with an empty body, so the event is accepted and ignored.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public final void a() {
    }
}
