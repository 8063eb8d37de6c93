/*
 * Implements the DFU updater role on QbRole: onRoleReady holds a wake lock and sends
 * connection-priority and tracker-mode commands through the device transport, and close releases
 * that lock and resets the update state. readyStatus, set to 3 in the constructor, is the value
 * passed to writeTrackerMode.
 */
package app.pedometer;

import android.os.Handler;

import app.support.ProgressState;
import app.support.WakeLockHolder;
import device.UpdateState;
import sdk.App;

public final class DfuUpdater extends QbRole {

  public UpdateState state = UpdateState.STATE_NONE;

  public WakeLockHolder dfuConnector;

  public final Object timeoutToken = new Object();
  public final Handler handler3 = new Handler();
  public boolean pendingStart;

  public DfuUpdater(QbClientService role) {
    super(RoleType.DFU_UPDATER, role);
    new ProgressState();
    readyStatus = 3;
  }

  @Override
  public final void close() {

    if (!opened) {
      return;
    }
    final Boolean start = Boolean.FALSE;
    App.logger.info("w1", "[DFU] close, state=%s, start=%b", new Object[]{state, start});
    // An update that loses its GATT connection is logged as error 1000 before cleanup.
    if (UpdateState.STATE_UPDATING == state && !service.profile.session.isConnected()) {
      if (handler.hasMessages(0, timeoutToken)) {
        if (pendingStart || service.activeRole.roleId == RoleType.DFU_UPDATER) {
          App.logger.warn("[DFU] Connection lost and startDownload is pending! Waiting for reconnect...",
            "w1");
          return;
        }
      } else {
        App.logger.error("w1", "[DFU] notifyError=%d, start=%b",
            new Object[]{1000, start});
      }
    }
    // Releases the lock taken in onRoleReady so the device can sleep again.
    if (dfuConnector != null) {
      dfuConnector.release();
      dfuConnector = null;
    }
    state = UpdateState.STATE_NONE;
    handler3.removeCallbacksAndMessages(null);

    super.close();
  }

  @Override
  public final void onRoleReady(int op) {

    App.logger.info("w1", "[DFU] onRoleReady, status=%d", op);
    pendingStart = false;
    if (dfuConnector == null) {
      dfuConnector = new WakeLockHolder(App.context, false);
    }
    // The lock is taken before the transport writes so the device stays awake through them.
    dfuConnector.acquire(-1L, true);

    QbDevice dfuTransport = device;
    dfuTransport.writeConnectionPriority(null);
    dfuTransport.writeTrackerMode(
      readyStatus, new InitStateCommand(this));
    super.onRoleReady(op);
  }
}
