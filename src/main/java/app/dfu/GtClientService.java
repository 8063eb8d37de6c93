/*
 * GATT service profile that owns three ScanTask roles and keeps at most one active. setRole picks
 * the role whose connection type matches, closes the previous one and opens the new one once its
 * characteristics are present. Discovery and connection events drive that choice, falling back to
 * the first role's type. Disconnection and reset close the active role; reset also clears the
 * device record, the firmware and pending info and the shared sync cache.
 */
package app.dfu;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import app.ble.profile.GattServiceProfile;
import app.database.DeviceRecord;
import ble.BleUuids;
import ble.ConnectionState;
import sdk.App;

import java.util.UUID;

public class GtClientService extends GattServiceProfile
{
    public GtClientService() {
        this(SERVICE_UUID);
    }

    public GtClientService(UUID uuid) {
        super(uuid);
        // createRoles runs inside this constructor, so an override executes before a subclass's
        // own fields are initialised. defaultRoleType is the type of roles[0], the DownloadRole.
        this.roles = createRoles();
        this.defaultRoleType = roles[0].connection;
        this.autoConfigEnabled = false;
    }

    public static final UUID SERVICE_UUID = BleUuids.SERVICE_UUID_F;

    public DeviceRecord device;
    public MemoryUsage firmwareInfo;
    public TrackerSettings pendingInfo;

    public boolean connected;
    public ScanTask activeRole;

    public final GtAccess.SyncState cache = new GtAccess.SyncState();

    public final ScanTask[] roles;
    public final ScanTask.DeviceType defaultRoleType;

    public ScanTask[] createRoles() {
        return new ScanTask[] {
                new DownloadRole(this),
                new AccRole(this),
                new DfuUpdater(this),
        };
    }

    public final void setRole(ScanTask.DeviceType type) {
        // A null type means the default; the first role with a matching type wins, and an
        // unmatched type is logged while the current role is kept.
        final ScanTask.DeviceType wanted = type == null ? this.defaultRoleType : type;
        ScanTask matched = null;
        for (ScanTask role : roles) {
            if (role.connection == wanted) {
                matched = role;
                break;
            }
        }

        if (matched == null) {
            App.logger.error("GtClientService", "[GTR] setRole fail! Bad type=%s", type);
            return;
        }

        App.logger.info("GtClientService", "[GTR] setRole, type=%s", type);

        // The old role is closed only when switching to a different one, so reselecting the active
        // role does not close it. Open waits for onDiscovered when characteristics are missing.
        if (activeRole != null && activeRole != matched) activeRole.close();
        activeRole = matched;
        if (matched.hasCharacteristics()) activeRole.open();
    }

    public final String getDeviceName() {
        return device != null ? device.getDeviceId() : null;
    }

    @Override
    public final void onDiscovered(BluetoothGattService gattService) {
        this.service = gattService;
        // After rediscovery, an existing active role is reopened rather than replaced.
        if (activeRole == null) setRole(defaultRoleType);
        else activeRole.open();
    }

    @Override
    public void reset() {
        super.reset();
        if (activeRole != null) activeRole.close();
        device = null;
        firmwareInfo = null;
        pendingInfo = null;
        // The cache is final and shared, so it is reset field by field rather than replaced;
        // priority returns to 20 and phyMode to 1.
        cache.allowedMask = 0;
        cache.doneMask = 0;
        cache.startTime = 0L;
        cache.roleId = null;
        cache.regions[0] = null;
        cache.priority = 20;
        cache.phyMode = 1;
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public final void onConnectionStateChanged(ConnectionState state, int status) {
        super.onConnectionStateChanged(state, status);
        if (state == ConnectionState.CONNECTED) {
            if (activeRole == null) setRole(defaultRoleType);

        } else if (state == ConnectionState.DISCONNECTED) {
            if (activeRole != null) {
                activeRole.close();
                // A non-persistent role is dropped, so the next connection selects the default; a
                // persistent one stays selected and is reopened at discovery.
                if (!activeRole.persistent) activeRole = null;
            }
        }
    }

    @Override
    public final boolean isDiscovered() {
        if (!super.isDiscovered()) return false;
        // Discovery counts only when every role, not just the active one, has its characteristics;
        // the first missing one is logged and makes this false.
        for (ScanTask role : roles) {
            if (!role.hasCharacteristics()) {
                App.logger.warning("GtClientService", "[GTR] Service has discovered but lost some characteristics! role=%s", role);
                return false;
            }
        }
        return true;
    }

    @Override
    public final void forwardEvent(UUID action, Object arg) {
        // The action is replaced by null before forwarding.
        super.forwardEvent(null, arg);
    }

    @Override
    public final void notifyStatus(int state, Object code) {
        super.notifyStatus(state, code);
    }

    public final <T extends ScanTask> T getRole(Class<T> type) {
        // Returns the active role only if it has the requested class; an inactive role of that
        // class still gives null.
        if (type.isInstance(activeRole)) return type.cast(activeRole);
        return null;
    }
}
