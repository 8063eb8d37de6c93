package app.dralania;

import app.zaldeza.ProbeState;
import sdk.App;

/**
 * Reads the pending bitmap of DralaNiaPoller afresh while it polls: kind 0 when its role is ready
 * again, kind 2 a second after the last pending entry was read.
 */
public final class WakeupRunnable implements Runnable {

    public final DralaNiaPoller poller;
    public final int kind;

    public WakeupRunnable(DralaNiaPoller poller, int kind) {
        this.poller = poller;
        this.kind = kind;
    }

    @Override
    public final void run() {
        DralaNiaPoller poller = this.poller;
        App.logger.debug("d", "[DL0] wakeup (%d), state=%s", kind, poller.state);
        if (poller.active && poller.state == ProbeState.POLLING) {
            poller.requestDralaNiaBitset();
        }
    }
}
