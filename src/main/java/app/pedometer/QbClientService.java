/*
 * Client service that owns the pedometer roles and the state they share across a connection: the
 * FlagTracker of pending sync steps, the DeviceSyncState read by midnight scheduling, a
 * per-address session cache and a device registry. Connection changes reset this state on
 * CONNECTING and rebind the cache on CONNECTED. Role changes and readiness reach the profile as
 * message 220, sent only when the packed role state changes.
 */
package app.pedometer;

import app.ble.profile.BatteryService;
import app.ble.profile.BleClientProfile;
import app.ble.profile.DeviceInfoService;
import app.ble.profile.GattServiceProfile;
import app.dfu.AxisSample;
import app.rsc.RscClientService;
import app.rsc.RscRole;
import ble.BleDevice;
import ble.ConnectionState;
import device.DeviceJsonParser;
import device.DeviceSession;
import device.DeviceSyncState;
import device.RecordRegionPlanner;
import files.FileUtil;
import sdk.App;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public final class QbClientService extends RscClientService {
    public static int instanceCount = 1;
    public final RecordRegionPlanner deviceRegistry;
    public final DeviceSyncState syncContext;
    public final NamedList sessionCache;
    public int lastState;
    public final FlagTracker syncParams;

    public QbClientService() {
        // -1 never equals a packed state, so the first notifyRoleState always sends.
        this.lastState = -1;
        this.syncParams = new FlagTracker();

        DeviceJsonParser parser = new DeviceJsonParser();
        this.deviceRegistry = new RecordRegionPlanner();
        this.syncContext = new DeviceSyncState();
        this.sessionCache = new NamedList();
        QbRole.RoleType defaultRole = QbRole.RoleType.PEDOMETER;
        if (this.findRole(defaultRole) != null) {
            App.logger.debug("RscClientService", "[RSC] setDefaultRole, typeID=%s", defaultRole);
            this.defaultRole = defaultRole;
        }
        // Reads the whole file into a buffer of its length and parses it as device JSON, decoding
        // with the platform default charset. A failed load is only logged.
        File localStore = App.context.getFileStreamPath("qb_device.dat");
        if (localStore.exists()) {
            DataInputStream bufferedStream = null;
            try {
                bufferedStream = new DataInputStream(new BufferedInputStream(new FileInputStream(localStore)));
                byte[] buffer = new byte[(int) localStore.length()];
                bufferedStream.readFully(buffer);
                String jsonPayload = new String(buffer, 0, buffer.length);
                DeviceJsonParser.parseDeviceJson(jsonPayload, parser.devices, parser.properties);
            } catch (Exception loadError) {
                App.logger.errorWithCause("y", "Load local store error!", loadError);
            } finally {
                FileUtil.closeQuietly(bufferedStream);
            }
        }
    }

    public final void notifyRoleState() {
        RscRole activeRole = this.getRole(null);
        QbRole.RoleType roleType = (QbRole.RoleType) activeRole.roleId;
        int isReady;
        if (activeRole instanceof DeviceSession && ((DeviceSession) activeRole).isReady()) {
            isReady = 1;
        } else {
            isReady = 0;
        }

        // Bit 0 holds readiness and bits 8 and up hold the role ordinal, so a ready DOWNLOADER
        // gives 0x101.
        int roleState = isReady | (roleType.ordinal() << 8);
        if (roleState != this.lastState) {
            this.lastState = roleState;
            this.profile.sendMessage(roleType, 220, isReady, 0);
        }
    }

    @Override
    public final RscRole[] createRoles() {
        return new RscRole[]{new PedometerRole(this), new DownloaderRole(this), new AccelerometerRole(this), new DfuUpdater(this)};
    }

    @Override
    public final void onConnectionStateChanged(ConnectionState state, int error) {
        super.onConnectionStateChanged(state, error);
        BleClientProfile profile = this.profile;
        if (state == ConnectionState.DISCONNECTED) {
            return;
        } else if (state == ConnectionState.CONNECTING) {
            // A new connection starts with no role state sent, no sync steps recorded and a fresh
            // sync context, so nothing from the previous link carries over.
            this.lastState = -1;
            syncParams.seen = 0;
            syncParams.mask = 0;
            syncParams.timeBase = 0L;
            syncParams.lastRole = null;
            syncContext.state = 0;
            syncContext.timestamp = 0L;
            syncContext.config = new AxisSample();
            syncContext.lastIndex = -1;
            syncContext.deadline = -1L;
            syncContext.count = 0;
            QbRole.RoleType qbRoleType = (QbRole.RoleType) this.getActiveRole(true).roleId;
            boolean isPedometer = QbRole.RoleType.PEDOMETER.equals(qbRoleType);
            GattServiceProfile batteryProfile = profile.findService(BatteryService.serviceUuid);
            if (batteryProfile != null) {
                // Battery auto-config runs only for the pedometer role; device info is always
                // auto-configured.
                batteryProfile.autoConfigEnabled = isPedometer;
            }

            GattServiceProfile deviceInfoProfile = profile.findService(DeviceInfoService.serviceUuid);
            if (deviceInfoProfile != null) {
                deviceInfoProfile.autoConfigEnabled = true;
            }

            return;
        } else if (state == ConnectionState.CONNECTED) {
            String address = profile.session.getAddress();
            // A different device address empties the cache, so items never mix between devices.
            if (!address.equals(this.sessionCache.tag)) {
                this.sessionCache.tag = address;
                this.sessionCache.items.clear();
            }
            BleDevice device = profile.session;
            // Only devices with a known type are recorded in the registry.
            if (device.type != null) {
                this.deviceRegistry.updateDevice(device);

                return;
            } else {
                return;
            }
        } else {
            return;
        }
    }

    @Override
    public final boolean setRole(Object role) {
        RscRole activeRole = this.getActiveRole(false);
        Object oldRoleId = activeRole != null ? activeRole.roleId : null;
        boolean isSet = super.setRole(role);
        // Notifies only when the base class accepted a role that is non-null and different from
        // the old one.
        if (isSet && role != null && !role.equals(oldRoleId)) {
            this.notifyRoleState();
        }

        return isSet;
    }
}
