/*
 * Listener for the end of the device-parameter sync. It logs the outcome and, only on status 0,
 * marks the role opened and signals readiness.
 */
package app.pedometer;

import sdk.App;

public final class DeviceParamsSyncListener implements QbProtocol.Callback {
    public final QbRole role;

    public DeviceParamsSyncListener(QbRole role) {
        this.role = role;
    }

    @Override
    public void onResult(int requested, int status) {
        App.logger.info("QbRole", "[%s] Sync device params, status=%d", role.roleId, status);
        // A failed sync leaves the role not opened, so a later open() runs the sync again.
        if (status == 0) {
            role.opened = true;
            role.onRoleReady(status);
        }
    }
}
