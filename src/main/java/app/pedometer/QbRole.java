/*
 * Base for the pedometer roles that share one QbClientService. Each role owns a QbDevice bound to
 * the service's characteristic. open attaches that characteristic and starts the parameter sync,
 * reporting to a DeviceParamsSyncListener. close detaches the characteristic and drops queued
 * handler work, so later writes fail until the next open. A role counts as ready only while it is
 * open and no sync step is pending.
 */
package app.pedometer;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

import app.ble.profile.GattServiceProfile;
import app.rsc.RscRole;
import device.DeviceSession;
import errors.WrappedException;
import sdk.App;

import java.util.UUID;

public abstract class QbRole<T extends QbDevice> extends RscRole
        implements DeviceSession {
    public final QbDevice device;
    public final Handler handler;
    public int readyStatus;

    public void onRoleReady(int status) {
        App.logger.debug("QbRole", "[%s] onRoleReady, status=%d", roleId, status);
        GattServiceProfile profile = service;
        if (status == 0) {
            ((QbClientService) profile).notifyRoleState();
        }
        profile.notifyStatus(status, roleId);
    }

    @Override
    public final void open() {
        if (opened) {
            return;
        }

        App.logger.debug("QbRole", "[%s] open", roleId);
        DeviceParamsSyncListener listener = new DeviceParamsSyncListener(this);

        UUID expectedUuid = QbProtocol.QB_SERVICE_UUID;
        // A characteristic is kept only if its UUID matches. When none is found, null is stored,
        // and then writeCommand returns false.
        BluetoothGattCharacteristic characteristic = service.findCharacteristic(expectedUuid);
        QbDevice device = this.device;
        if (characteristic != null) {
            if (expectedUuid.equals(characteristic.getUuid())) {
                device.characteristic = characteristic;
            }
        } else {
            device.characteristic = characteristic;
        }

        device.startSyncDeviceParams(listener);
    }

    @Override
    public void close() {
        if (!opened) {
            return;
        }

        Object roleId = this.roleId;
        App.logger.debug("QbRole", "[%s] close", roleId);
        device.characteristic = null;
        device.syncState = 0;
        opened = false;
        // Removes every queued callback and message, so nothing posted for this role runs after
        // close.
        handler.removeCallbacksAndMessages(null);
        service.notifyStatus(1012, roleId);
    }

    @Override
    public final boolean isDiscovered() {
        return device.owner.findCharacteristic(QbProtocol.QB_SERVICE_UUID) != null;
    }

    @Override
    public final boolean isReady() {
        return opened && device.owner.syncParams.lowestChangedBit() == 0;
    }

    @Override
    public final T getTransport() {
        return (T) device;
    }

    public QbRole(RoleType roleType, QbClientService owner) {
        super(roleType, owner);
        try {
            // The device is created by reflection. Any failure, including Handler creation on a
            // thread without a Looper, is rethrown wrapped in WrappedException.
            device = QbDevice.class
                    .getConstructor(QbClientService.class)
                    .newInstance(owner);
            handler = new Handler();
        } catch (Exception exception) {
            throw new WrappedException(exception);
        }
    }

    public enum RoleType {
        PEDOMETER,
        DOWNLOADER,
        ACCELEROMETER,
        DFU_UPDATER;

        RoleType() {
        }
    }
}
