/*
 * Holds the fields parsed from one BLE advertisement and formats them for logs. The constructor
 * replaces null manufacturer or service data with empty collections, so later reads never find a
 * null there. The UUID list is stored exactly as given. Both mapToString overloads expect byte[]
 * values and print each one as a bracketed byte list.
 */
package ble;

import android.util.SparseArray;

import androidx.collection.ArrayMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class AdvertisementData {
    /**
     * The constructor never sets this, so it stays false until a caller assigns it.
     */
    public boolean connectable;
    public final int advertiseFlags;
    /**
     * Keyed by int. Each value must be a byte[]; otherwise toString throws ClassCastException
     * inside mapToString.
     */
    public final SparseArray manufacturerData;
    /**
     * Looked up by UUID in getServiceData; its values are byte arrays, like those of
     * manufacturerData.
     */
    public final Map serviceData;
    public final int txPowerLevel;
    public final List serviceUuids;
    public final String deviceName;

    @Override
    public final String toString() {
        return "{advertiseFlags=" + advertiseFlags + ", serviceUuids=" + serviceUuids + ", manufacturerData=" + mapToString(manufacturerData) + ", serviceData=" + mapToString(serviceData) + ", txPowerLevel=" + txPowerLevel + ", deviceName=" + deviceName + "}";
    }

    public AdvertisementData(ArrayList uuids, SparseArray manufacturerData, Map serviceData, int advertiseFlags, int txPowerLevel, String deviceName) {
        SparseArray sparseArray = manufacturerData == null ? new SparseArray() : manufacturerData;
        this.manufacturerData = sparseArray;
        if (serviceData == null) {
            serviceData = new ArrayMap();
        }
        this.serviceData = serviceData;
        this.serviceUuids = uuids;
        this.deviceName = deviceName;
        this.advertiseFlags = advertiseFlags;
        this.txPowerLevel = txPowerLevel;
    }

    /**
     * Returns "null" for null and "{}" for an empty array; otherwise each entry prints as key=[b0,
     * b1, ...], so key 89 with bytes 1 and 2 gives {89=[1, 2]}.
     */
    private static String mapToString(SparseArray sparseArray) {
        if (sparseArray == null) {
            return "null";
        }
        if (sparseArray.size() == 0) {
            return "{}";
        }
        StringBuilder builder = new StringBuilder();
        builder.append('{');
        for (int i = 0; i < sparseArray.size(); i++) {
            builder.append(sparseArray.keyAt(i));
            builder.append("=");
            builder.append(Arrays.toString((byte[])sparseArray.valueAt(i)));
        }
        builder.append('}');
        return builder.toString();
    }

    private static String mapToString(Map map) {
        if (map == null) {
            return "null";
        }
        if (!map.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            builder.append('{');
            Iterator it = map.entrySet().iterator();
            Object key;
            while (it.hasNext()) {
                key = ((Map.Entry)it.next()).getKey();
                builder.append(key);
                builder.append('=');
                builder.append(Arrays.toString((byte[])map.get(key)));
                // The separator is added only while entries remain, so no comma comes before the
                // closing brace.
                if (it.hasNext()) {
                    builder.append(", ");
                }
            }
            builder.append('}');
            return builder.toString();
        }
        return "{}";
    }

    /**
     * A null UUID, or one with no entry, yields null, so callers must check the result before
     * reading bytes.
     */
    public final byte[] getServiceData(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        return (byte[]) this.serviceData.get(uuid);
    }
}
