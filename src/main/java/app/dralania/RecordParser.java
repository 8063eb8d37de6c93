package app.dralania;

import android.util.Range;

import app.dfu.TrackerSettings;
import app.pedometer.AddressConverter;

public abstract class RecordParser {

    /**
     * Returns null unless exactly three chunks are present and the config chunk holds at least 70
     * bytes; the mac and key chunks may be any length.
     */
    public static DeviceSettings parseConfig(byte[][] chunks) {
        if (chunks.length != 3 || chunks[0] == null || chunks[0].length < 70 || chunks[1] == null || chunks[2] == null)
            return null;

        byte[] config = chunks[0], macs = chunks[1], keys = chunks[2];
        DeviceSettings s = new DeviceSettings();
        s.ledEnabled = true;
        s.btnEnabled = true;
        s.cyclicLogEnabled = false;
        s.btLongRange = false;
        s.btTxPower = 3;
        s.btAdvInterval = 1;
        s.chargingTemp = new Range<>(-10.0f, 65.0f);
        s.minBatteryG = 50;
        s.minBatteryM = 20;
        s.dlThldInterval = 180;
        s.dlThldRssiNormal = -80;
        s.dlThldRssiCoded = -90;
        s.dlThldBattery = 00;
        s.dlThldMinBlocks = 01;
        s.dlThldMaxBlocks = 256;

        // A blank config keeps every default set above.
        if (AddressConverter.isBlank(0, config.length, config)) return s;

        AddressConverter.readUInt8(0, config);
        int percThldG = config[4] & 0xFF;
        int percThldM = config[5] & 0xFF;
        int flags = AddressConverter.readInt16(6, config);
        long secret = AddressConverter.readUInt32(8, config);
        String alias = AddressConverter.bytesToString(12, 32, config);
        byte txPower = config[44];
        int advInterval = config[45] & 0xFF;
        short tempThldL = (short) AddressConverter.readInt16(46, config);
        short tempThldH = (short) AddressConverter.readInt16(48, config);
        int listCount = AddressConverter.clamp((short) AddressConverter.readInt16(50, config), 0, 1024);
        long collectionSettings = AddressConverter.readUInt32(52, config);
        int interval = AddressConverter.readInt16(56, config);
        byte rssiNormal = config[58];
        byte rssiCoded = config[59];
        int battery = config[60] & 0xFF;
        int minBlocks = config[61] & 0xFF;
        int maxBlocks = AddressConverter.readInt16(62, config);
        AddressConverter.readUInt32(66, config);

        // LED and button flags are inverted: a set bit disables the feature.
        s.ledEnabled = ((flags & 0x80) == 0);
        s.btnEnabled = ((flags & 0x40) == 0);
        s.debugEnabled = (flags & 1) != 0;
        s.cyclicLogEnabled = (flags & 2) != 0;
        s.gt600bSupported = (flags & 8) != 0;
        s.btLongRange = (flags & (1 << 11)) != 0;
        s.btTxPower = txPower;
        s.btAdvInterval = Math.max(advInterval, 1);

        s.minBatteryG = AddressConverter.clamp(percThldG, 10, 100);
        // The M threshold is capped by the G threshold, so minBatteryM never exceeds minBatteryG.
        s.minBatteryM = AddressConverter.clamp(percThldM, 10, s.minBatteryG);
        s.dlThldInterval = Math.max(interval, 0);
        s.dlThldRssiNormal = rssiNormal;
        s.dlThldRssiCoded = rssiCoded;
        s.dlThldBattery = AddressConverter.clamp(battery, 0, 100);
        s.dlThldMinBlocks = minBlocks;
        s.dlThldMaxBlocks = maxBlocks;
        // Temperatures are stored in quarter degrees, e.g. a raw value of -40 gives -10.0 and 260
        // gives 65.0.
        s.chargingTemp = new Range<>(Math.min(tempThldL, tempThldH) * 0.25f, Math.max(tempThldL, tempThldH) * 0.25f);
        s.aliasName = alias;

        TrackerSettings.Security security = s.security;
        // A zero secret means security is off; the value is still stored.
        security.enabled = secret != 0L;
        security.setCode(secret);

        DeviceSettings.TargetList wishlist = s.wishlist;
        // An empty list count means every device is allowed.
        wishlist.targetAll = (listCount == 0);
        wishlist.secretAll = (collectionSettings != 0L) ? new TrackerSettings.Secret(collectionSettings) : null;

        // Bounded by entries actually present: 4 bytes per mac, 32 per key; 40 mac bytes and 320
        // key bytes allow at most 10.
        final int listSize = Math.min(Math.min(macs.length / 4, keys.length / 32), listCount);
        int ptr0 = 0;
        int ptr1 = 0;
        for (int m = 0; m < listSize; m++) {
            long mac3 = AddressConverter.readUInt32(ptr0, macs);
            ptr0 += 4;
            long crypto = AddressConverter.readUInt32(ptr1, keys);
            ptr1 += 32;

            // Zero and all-ones slots are treated as unused and skipped.
            if (mac3 != 0L && mac3 != 0xFFFFFFFFL) {
                // Entries hold only the low bits; the constant supplies the rest of the address
                String mac = AddressConverter.formatMacAddress(mac3 + 103079215104L);
                DeviceSettings.Target entry = new DeviceSettings.Target(crypto, mac);
                wishlist.targets.add(entry);
            }
        }
        return s;
    }
}
