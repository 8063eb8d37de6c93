/*
 * Holds one row of the devices table in memory, reading it from a Cursor with fromCursor and
 * writing it back as ContentValues with toContentValues. The extra column carries a serialised
 * DeviceExtra together with the row ids of peer devices. Equality and hashing rest only on the
 * device id, so records with the same id are interchangeable in sets, including the weakly held
 * peer set that addPeer fills. Static helpers pull the numeric tail out of a device id and compare
 * dotted version strings.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvador.qbsdk.blekit.profile.client.zaldeza.GtModel;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class DeviceRecord {

    /**
     * deviceID is both UNIQUE and covered by a unique index, so a second row with the same
     * deviceID is rejected.
     */
    public static final String[] CREATE_SQL = {
            "CREATE TABLE IF NOT EXISTS devices (" +
                "_id INTEGER PRIMARY KEY," +
                "flags INTEGER NOT NULL," +
                "deviceID TEXT NOT NULL UNIQUE," +
                "model INTEGER NOT NULL," +
                "name TEXT NOT NULL," +
                "alias TEXT," +
                "capacity INTEGER NOT NULL," +
                "serial TEXT NOT NULL," +
                "fwVer TEXT," +
                "hwVer TEXT," +
                "extra TEXT)",

            "CREATE UNIQUE INDEX IF NOT EXISTS idx_devices ON devices(deviceID)"
    };

    // Database fields
    public long rowId;
    public String deviceId;
    public int flags;
    public String name, alias, serial, fwVersion, hwVersion;
    public int capacity;
    public GtModel model;

    // Custom fields
    public DeviceExtra extra;
    public Set<DeviceRecord> peers;

    public static long parseId(String deviceID) {
        // Only ids of exactly 17 characters qualify: four digits, a hyphen and twelve hex digits.
        // The hex tail is parsed as a long, so "0001-00000000001F" gives 31, and any other form
        // gives -1. Twelve hex digits always fit in a long.
        boolean hasPeer = deviceID.length() == 17 && deviceID.matches("^\\d{4}-[\\da-fA-F]{12}$");
        return hasPeer ? Long.parseLong(deviceID.substring(5), 16) : -1L;
    }

    public static int compareVersions(String v1, String v2) {
        String[] vals1 = v1.split("\\.");
        String[] vals2 = v2.split("\\.");

        // Parts are compared as numbers, so "1.10" beats "1.9" (10 - 9 = 1). When all shared parts
        // match, the longer string is greater, so "1.2" against "1.2.0" gives -1. A non-numeric
        // part makes Integer.parseInt throw NumberFormatException.
        int minLength = Math.min(vals1.length, vals2.length);
        for (int i = 0; i < minLength; ++i) {
            int vn1 = Integer.parseInt(vals1[i]);
            int vn2 = Integer.parseInt(vals2[i]);
            int diff = vn1 - vn2;
            if (diff != 0) {
                // version numbers differ, return difference
                return diff;
            }
        }

        return vals1.length - vals2.length;
    }

    public DeviceRecord(GtModel m) {
        model = m;
        name = m.name();
    }

    public DeviceRecord(DeviceRecord r) {
        copyFrom(r);
    }

    /**
     * Field-by-field copy that shares the extra object and the peers set instead of duplicating
     * them, so later changes to either show in both records.
     */
    public final void copyFrom(DeviceRecord rec) {
        if (this != rec) {
            flags = rec.flags;
            model = rec.model;
            rowId = rec.rowId;
            deviceId = rec.deviceId;
            name = rec.name;
            alias = rec.alias;
            capacity = rec.capacity;
            serial = rec.serial;
            fwVersion = rec.fwVersion;
            hwVersion = rec.hwVersion;
            extra = rec.extra;
            peers = rec.peers;
        }
    }

    public static DeviceRecord fromCursor(Cursor c) {
        // Column indexes follow the column order of CREATE_SQL, from _id at 0 to extra at 10; the
        // name set by the constructor is then replaced by column 4.
        GtModel m = GtModel.fromNative(c.getInt(3));
        DeviceRecord rec = new DeviceRecord(m);

        rec.rowId = c.getLong(0);
        rec.flags = c.getInt(1);
        rec.deviceId = c.getString(2);
        rec.name = c.getString(4);
        rec.alias = c.getString(5);
        rec.capacity = c.getInt(6);
        rec.serial = c.getString(7);
        rec.fwVersion = c.getString(8);
        rec.hwVersion = c.getString(9);

        // Extra content
        String extra = c.getString(10);
        // A fresh DeviceExtra is kept even when the extra column is null or not a JSON object, so
        // rec.extra is never null after loading.
        DeviceExtra extraContent = new DeviceExtra();

        try {
            extraContent.load(new JSONObject(extra));
        }
        catch (Exception e) {
            // Missing or malformed extra data is ignored
        }
        rec.extra = extraContent;

        return rec;
    }

    public final String getDeviceId() {
        return deviceId != null ? deviceId : "";
    }
    public final String getName() {
        return name != null ? name : "";
    }
    public final String getAlias() {
        return alias != null ? alias : "";
    }

    public final String getFwVersion() {
        return fwVersion != null ? fwVersion : "";
    }

    public final ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // Leaving _id out while rowId is zero or less lets SQLite assign a new row id on insert.
        // model must be set, since its code is always read.
        if (rowId > 0)
            values.put("_id", rowId);
        values.put("flags", flags);
        values.put("deviceID", getDeviceId());
        values.put("model", model.code);
        values.put("name", name != null ? name : "");
        values.put("alias", getAlias());
        values.put("capacity", capacity);
        values.put("serial", serial != null ? serial : "");
        values.put("fwVer", getFwVersion());
        values.put("hwVer", hwVersion != null ? hwVersion : "");

        int peerCount = peers != null ? peers.size() : 0;
        String extraData;

        // The extra column is only serialised when there are peers or extra.text holds non-empty
        // text; otherwise an empty string is stored and any earlier peer list in the column is
        // dropped.
        if (peerCount != 0 || (extra != null && extra.text != null && !extra.text.isEmpty())) {
            if (extra == null) {
                extra = new DeviceExtra();
            }

            // This writes into the record's own extra object, so toContentValues changes
            // extra.peerRowIds as a side effect. Repeated row ids are collapsed, so peers with row
            // ids 4, 4 and 9 store 4 and 9.
            extra.peerRowIds = peerCount != 0
                ? peers.stream()
                    .mapToLong(peer -> peer.rowId)
                    .distinct()
                    .toArray()
                : new long[]{};
            extraData = extra.toString();
        }
        else {
            extraData = ""; // fall-back
        }

        values.put("extra", extraData);
        return values;
    }

    public final boolean addPeer(DeviceRecord r) {
        // The backing WeakHashMap holds peers weakly, so a peer can drop out of the set once
        // nothing else references it.
        if (peers == null)
            peers = Collections.newSetFromMap(new WeakHashMap<>());
        // A record not yet saved (rowId zero or less) is refused without being added, and one
        // whose device id is already present makes add return false.
        return r.rowId > 0 && peers.add(r);
    }

    @androidx.annotation.NonNull
    public final Set<DeviceRecord> getPeers() {
        return peers != null ? Collections.unmodifiableSet(peers) : Collections.emptySet();
    }

    @Override
    public final int hashCode() {
        // A null device id hashes and compares as an empty string, so two records without ids are
        // equal. Changing deviceId while a record sits in a set breaks lookups.
        return getDeviceId().hashCode();
    }

    @Override
    public final boolean equals(Object o) {
        return this == o || o instanceof DeviceRecord // includes null check
                && getDeviceId().equals(((DeviceRecord)o).getDeviceId());
    }

    @Override
    public final String toString() {
        return "{model=" + model
                + ", devID=" + getDeviceId()
                + ", rowID=" + rowId
                + ", sn=" + (serial != null ? serial : "")
                + ", fwVer=" + getFwVersion()
                + ", hwVer=" + (hwVersion != null ? hwVersion : "")
                + ", cap=" + capacity
                + ", meta=" + extra
                + '}';
    }
}
