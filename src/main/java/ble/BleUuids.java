/*
 * Builds the 128-bit UUIDs used for BLE services and descriptors from short values and the
 * Bluetooth base UUID, and converts raw advertisement bytes to UUIDs. The static block fills the
 * constants when the class loads. Several fromShort calls there keep no result.
 */
package ble;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public abstract class BleUuids {
    /**
     * The Bluetooth base UUID; a 16- or 32-bit short value goes into its first eight hex digits.
     */
    public static final UUID BASE_UUID = UUID.fromString("00000000-0000-1000-8000-00805F9B34FB");
    public static final UUID CLIENT_CONFIG_DESCRIPTOR;
    public static final UUID HEART_RATE_SERVICE;
    public static final UUID RSC_SERVICE;
    public static final UUID RSC_SERVICE_ALIAS;
    public static final UUID RSC_SERVICE_ALIAS_SECOND;
    public static final UUID RSC_SERVICE_ALIAS_THIRD;
    public static final UUID CUSTOM_SERVICE_A;
    public static final UUID CUSTOM_SERVICE_B;
    /**
     * Services of the device families (00002aff-00XX-...): the Q wristbands and watches, the
     * AIR60, the GPS trackers (GT120B/GT600B/G2S/G6S) and the GW1 gateway. XX is the address
     * byte 00:18:8C:XX of a model of the family (Q80 0x62, AIR60 0x70, GT600B 0x72); the GW1,
     * which has no address prefix, takes 0x77, the one left after the trackers' 0x71..0x76.
     */
    public static final UUID SERVICE_UUID_D;
    public static final UUID SERVICE_UUID_E;
    public static final UUID SERVICE_UUID_F;
    public static final UUID SERVICE_UUID_G;
    public static final UUID GPS_LOGGER_SERVICE_UUID;
    public static final UUID GW1_SERVICE_UUID;
    /**
     * Accepts only 2, 4 or 16 bytes, else throws IllegalArgumentException. A 16-byte array is read
     * little-endian, and its upper eight bytes give the most significant half.
     */
    public static UUID fromBytes(byte[] uuidBytes) {
        int byteLength = uuidBytes.length;
        if (byteLength != 2 && byteLength != 4 && byteLength != 16) {
            throw new IllegalArgumentException("uuidBytes length invalid - " + byteLength);
        } else if (byteLength == 16) {
            ByteBuffer bb = ByteBuffer.wrap(uuidBytes).order(ByteOrder.LITTLE_ENDIAN);
            return new UUID(bb.getLong(8), bb.getLong(0));
        } else {
            // 16- and 32-bit UUIDs are little-endian values placed into the base UUID
            long shortUuidValue = 0;
            if (byteLength == 2) {
                // For example, bytes {0x0D, 0x18} give 0x180D; shifted left 32 bits and added to
                // the base, this yields 0000180d-0000-1000-8000-00805f9b34fb.
                shortUuidValue = (uuidBytes[0] & 0xFF) + ((uuidBytes[1] & 0xFF) << 8);
            } else if (byteLength == 4) {
                shortUuidValue = (uuidBytes[0] & 0xFF) + ((uuidBytes[1] & 0xFF) << 8) + ((uuidBytes[2] & 0xFF) << 16) + ((long)(uuidBytes[3] & 0xFF) << 24);
            }
            UUID baseUuid = BASE_UUID;
            return new UUID(baseUuid.getMostSignificantBits() + (shortUuidValue << 32), baseUuid.getLeastSignificantBits());
        }
    }

    public static UUID fromShort16(int shortUuid) {
        // The first group is fixed at 00002aff, and the argument fills the second, so
        // fromShort16(98) gives 00002aff-0062-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("%08x-%04x-1000-8000-00805f9b34fb", 11007, shortUuid));
    }

    public static UUID fromShort32(int shortUuid) {
        // fromShort32(10498) gives 00002902-0000-1000-8000-00805f9b34fb; a negative int prints as
        // its eight-digit two's-complement hex.
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    static {
        CLIENT_CONFIG_DESCRIPTOR = fromShort32(10498);
        fromShort16(48);
        SERVICE_UUID_D = fromShort16(98);
        HEART_RATE_SERVICE = fromShort32(6157);
        fromShort16(102);
        fromShort16(104);
        fromShort32(6166);
        SERVICE_UUID_E = fromShort16(112);
        SERVICE_UUID_F = fromShort16(114);
        GPS_LOGGER_SERVICE_UUID = SERVICE_UUID_F;
        RSC_SERVICE = fromShort32(6164);
        RSC_SERVICE_ALIAS = RSC_SERVICE;
        SERVICE_UUID_G = fromShort16(119);
        GW1_SERVICE_UUID = SERVICE_UUID_G;
        RSC_SERVICE_ALIAS_SECOND = RSC_SERVICE_ALIAS;
        RSC_SERVICE_ALIAS_THIRD = RSC_SERVICE_ALIAS_SECOND;
        fromShort16(4194);
        fromShort16(4198);
        fromShort16(4200);
        fromShort16(4208);
        fromShort16(4210);
        fromShort32(11007);
        CUSTOM_SERVICE_A = UUID.fromString("C8FE1200-374C-4D1B-9C8F-9B3317274EEC");
        CUSTOM_SERVICE_B = UUID.fromString("8D53DC1D-1DB7-4CD3-868B-8A527460AA84");
        fromShort16(4215);
        fromShort16(4471);
    }

    /**
     * Parses hex characters 4 to 7 of the string form, so 0000180d-... gives 0x180D and any
     * fromShort16 UUID gives 0x2AFF. Any failure, such as a null uuid, gives -1.
     */
    public static int toShortUuid(UUID uuid) {
        int shortUuid;
        try {
            shortUuid = Integer.parseInt(uuid.toString().substring(4, 8), 16);
        } catch (Exception e) {
            shortUuid = -1;
        }
        return shortUuid;
    }
}
