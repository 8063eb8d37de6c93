/*
 * Finishes opening a PedometerRole when the parameter sync succeeds, and otherwise retries the
 * sync and finally forces a reconnect.
 */
package app.pedometer;

import app.ble.profile.GattServiceProfile;
import app.state.BleFacade;
import ble.BleDevice;
import sdk.App;

public final class SyncCallback implements QbProtocol.Callback {
    public final PedometerRole owner;

    public SyncCallback(PedometerRole role) {
        owner = role;
    }

    @Override
    public final void onResult(int result, int status) {
        PedometerRole role = owner;
        App.logger.info("y2", "[%s] Sync device params, status=%d", role.roleId, status);
        GattServiceProfile profile = role.service;
        Object roleId = role.roleId;
        QbDevice rscDevice = role.channel;
        // On success: complete the base open, set tracker mode 0, publish the role state and
        // status, and forward any pending deadline as message 221.
        if (status == 0) {
            PedometerRole.openBase(role);
            App.logger.debug("y2", "[%s] onRoleReady, status=%d", roleId, status);
            rscDevice.writeTrackerMode(0, null);
            if (status == 0) {
                ((QbClientService) profile).notifyRoleState();
            }
            profile.notifyStatus(status, roleId);
            long deadline = ((QbClientService) profile).syncContext.deadline;
            if (deadline != -1L) {
                profile.profile.sendMessage(deadline, 221, 0, 0);
            }

        } else if (rscDevice.getRole() == roleId && status != 1000 && result != -2) {
            // Retry the parameter sync a few times before forcing a reconnect
            if (role.sequenceCounter++ < 5) {
                rscDevice.startSyncDeviceParams(this);
                return;
            }

            App.logger.warn("y2", "[%s] Sync params incomplete, reconnect...", roleId);
            BleDevice session = profile.profile.session;
            BleFacade.manager.reconnect(session);
        }
    }
}
