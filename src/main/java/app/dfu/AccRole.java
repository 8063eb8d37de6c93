package app.dfu;

import android.os.Handler;
import tasks.DelayedTask;
import sdk.App;

/**
 * Role for accelerometer data.
 *
 * When the role becomes ready again while in state 2, its delayed
 * task is posted again.
 */
public final class AccRole extends ScanTask {
    /**
     * Only state 2 re-posts the task when the role becomes ready.
     */
    public int state;
    public GtAccess.ReadRequest pending;
    public final int mode;
    public final DelayedTask task;

    public AccRole(GtClientService session) {
        super(DeviceType.ACC, session);
        int flag = 1;
        mode = flag;
        task = new DelayedTask(1, this);
    }

    @Override
    public void onRoleReady(int status) {
        // Log the role ready event for diagnostics
        int currentState = state;
        App.logger.debug("g", "[GTR:ACC] onRoleReady, state=%d, status=%d", currentState, status);

        // Clear any in-flight read request
        pending = null;

        // Forward to base class
        super.onRoleReady(status);

        // Restart the delayed task if in state 2
        boolean isActive = state == 2;
        if (isActive && isReady()) {
            state = 2;
            started = true;
            Handler handler = this.handler;
            DelayedTask runner = this.task;
            // Removing the task before posting it keeps at most one copy queued.
            handler.removeCallbacks(runner);
            handler.postDelayed(runner, 0);
        }
    }
}
