/*
 * Runs one GATT service as a set of roles, at most one active at a time. The roles come from
 * createRoles while fields initialise, and the first one's id becomes the default. Connection,
 * discovery and reset events open, close or restore the active role, and characteristic changes
 * reach only that role. setRole switches roles and opens the new one only once its characteristics
 * are discovered.
 */
package app.rsc;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

import app.ble.profile.GattServiceProfile;

import ble.BleUuids;
import ble.ConnectionState;

import sdk.App;

public class RscClientService extends GattServiceProfile {
    public static final UUID SERVICE_UUID;

    public Object defaultRole;
    public RscRole activeRole;
    /**
     * Built during field initialisation, before the constructor body reads roles[0]; an override
     * runs before its own subclass fields are set.
     */
    public final RscRole[] roles = this.createRoles();

    @Override
    public void onConnectionStateChanged(ConnectionState state, int prevState) {
        super.onConnectionStateChanged(state, prevState);
        switch (state) {
            case CONNECTED:
                if (this.activeRole == null) {
                    this.setRole(this.defaultRole);
                }
                break;
            case DISCONNECTED:
                RscRole prevRole = this.activeRole;
                if (prevRole != null) {
                    prevRole.close();
                    if (!this.activeRole.retained) {
                        this.activeRole = null;
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Null means the default id. Scans roles in order and returns the first whose roleId equals
     * typeId, or null.
     */
    public final RscRole findRole(Object typeId) {
        if (typeId == null) {
            typeId = this.defaultRole;
        }

        RscRole[] allRoles = this.roles;
        int index = 0;

        for (int count = allRoles.length; index < count; ++index) {
            RscRole item = allRoles[index];
            if (item.roleId.equals(typeId)) {
                return item;
            }
        }

        return null;
    }

    @Override
    public final void reset() {
        super.reset();
        RscRole role = this.activeRole;
        if (role != null) {
            role.close();
        }

    }

    @Override
    public final void onDiscovered(BluetoothGattService svc) {
        this.service = svc;
        RscRole role = this.activeRole;
        if (role == null) {
            this.setRole(this.defaultRole);
        } else {
            role.open();
        }

    }

    @Override
    public final boolean isDiscovered() {
        if (!super.isDiscovered()) {
            return false;
        } else {
            RscRole[] allRoles = this.roles;
            int index = 0;

            for (int count = allRoles.length; index < count; ++index) {
                RscRole item = allRoles[index];
                if (!item.isDiscovered()) {
                    App.logger.warn("RscClientService",
                            "[RSC] Service has discovered but lost some characteristics! role=%s", new Object[]{item});
                    return false;
                }
            }

            return true;
        }
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGattCharacteristic ch) {
        RscRole role = this.activeRole;
        if (role != null) {
            role.onCharacteristicChanged(ch);
        }

    }

    public RscRole[] createRoles() {
        return new RscRole[]{new RscPedometer(null, this)};
    }

    /**
     * A null type returns the active role unchecked; otherwise null unless the active role is an
     * instance of type.
     */
    public final <T extends RscRole> T getRole(Class<T> type) {
        if (type != null && !type.isInstance(this.activeRole)) {
            return null;
        }
        return (T) this.activeRole;
    }

    /**
     * With useDefault and no active role, looks up the default role without activating it.
     */
    public final RscRole getActiveRole(boolean useDefault) {
        RscRole role = this.activeRole;
        return role == null && useDefault ? this.findRole(null) : role;
    }

    /**
     * An unknown id returns false and leaves the current role as it is. Otherwise it closes a
     * different previous role, makes the new one active and opens it now only if discovered; if
     * not, onDiscovered opens it later.
     */
    public boolean setRole(Object typeId) {
        RscRole newRole = this.findRole(typeId);
        RscRole prevRole;
        if (newRole == null) {
            App.logger.error("RscClientService", "[RSC] setRole fail! Bad typeID=%s", new Object[]{typeId});
            return false;
        } else {
            App.logger.info("RscClientService", "[RSC] setRole, typeID=%s", new Object[]{typeId});
            prevRole = this.activeRole;
            if (prevRole != null && prevRole != newRole) {
                prevRole.close();
            }

            this.activeRole = newRole;
            if (newRole.isDiscovered()) {
                this.activeRole.open();
            }

            return true;
        }
    }

    public RscClientService() {
        super(SERVICE_UUID);
        this.defaultRole = roles.length > 0 ? roles[0].roleId : null;
    }

    static {
        SERVICE_UUID = BleUuids.RSC_SERVICE;
    }
}
