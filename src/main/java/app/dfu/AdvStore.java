/*
 * Keeps per-device records in a shared HashMap with no type parameters. Each DeviceEntry holds the
 * latest device state, GPS point, flash status and a flags word, and can turn its point into an
 * Android Location.
 */
package app.dfu;

import android.location.Location;

import ble.BleUuids;
import app.zaldeza.DeviceStatus;
import app.zaldeza.GpsPoint;
import flash.FlashStatus;

import java.util.HashMap;
import java.util.UUID;

public final class AdvStore {

    /**
     * All three UUIDs are expanded from short 32-bit forms by BleUuids.fromShort32.
     */
    public static final UUID advServiceUuid = BleUuids.fromShort32(0x09f6);
    public static final UUID advStatusUuid = BleUuids.fromShort32(0x09f7);
    public static final UUID advPosUuid = BleUuids.fromShort32(0x09f8);

    public final HashMap devices = new HashMap<>();

    public static final class DeviceEntry {
        public DeviceStatus devState;
        public GpsPoint lastPos;
        public FlashStatus status;
        public int flags;

        public final Location toLocation() {
            GpsPoint pos = this.lastPos;
            // Only positions with a plausible fix time and non-zero coordinates are usable
            if (pos != null && pos.time >= 1630425600L && (pos.latitude != 0.0 || pos.longitude != 0.0)) {
                // Location takes milliseconds, so the point's time in seconds is multiplied by
                // 1000.
                Location loc = new Location("ZaldeZa");
                loc.setTime(this.lastPos.time * 1000L);
                loc.setLatitude(this.lastPos.latitude);
                loc.setLongitude(this.lastPos.longitude);
                return loc;
            }
            // Null when there is no point, when its time is below the threshold, or when both
            // coordinates are exactly 0.0. A point with only one zero axis, such as latitude 0.0
            // with longitude 12.5, still passes.
            return null;
        }

        @Override // java.lang.Object
        public final String toString() {
            return "{advDevState=" + this.devState + ", advLastPos=" + this.lastPos + ", advStatus3=" + this.status + "}";
        }
    }
}
