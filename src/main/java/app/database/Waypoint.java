/*
 * Extends Location with the per-point fields stored in the waypoints table, and maps them to and
 * from that table through fromCursor and toContentValues. Battery level and tags share the tags
 * column as one encoded value, with -1 meaning no battery reading. A waypoint is identified by its
 * device row and timestamp, matching the table's primary key, and equals and hashCode use only
 * these two. WaypointGroup bundles waypoint lists and pairs each one with the device record looked
 * up from the cache by its first point's device row.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import database.BatteryTags;

public final class Waypoint extends Location {

    /**
     * The composite primary key on (devRowID, time) allows one waypoint per device per millisecond
     * timestamp, and rows are deleted or re-keyed along with their device.
     */
    public static final String[] CREATE_SQL = {
            "CREATE TABLE IF NOT EXISTS waypoints (" +
                "devRowID INTEGER," +
                "time INTEGER," +
                "flags INTEGER," +
                "latitude REAL," +
                "longitude  REAL," +
                "altitude REAL," +
                "speed REAL," +
                "course REAL," +
                "accuracy REAL," +
                "distance REAL," +
                "satels INTEGER," +
                "qcnsatels INTEGER," +
                "session INTEGER," +
                "marker INTEGER," +
                "trim INTEGER," +
                "description TEXT," +
                "tags TEXT," +
                "dnlTime INTEGER DEFAULT 0," +
                "PRIMARY KEY (devRowID,time),"+
                "FOREIGN KEY (devRowID) REFERENCES devices (_id) ON DELETE CASCADE ON UPDATE CASCADE)",

            "CREATE UNIQUE INDEX IF NOT EXISTS idx_waypoints ON waypoints(devRowID,time)"
    };

    /**
     * Adds dnlTime to a waypoints table that lacks it, and existing rows take the default 0.
     */
    public static final String[] MIGRATION_SQL = {
            "ALTER TABLE waypoints ADD dnlTime INTEGER DEFAULT 0"
    };

    public long devRowId;
    public int flags;
    public float distance = Float.NaN;
    public int marker, trim;

    public short battery = (short) -1;

    public short satellites, qcnSatellites;
    public String tags, description;
    public long sessionId;

    public long dnlTime;

    public Waypoint() {
        super("ZaldeZa");
    }

    public static final class WaypointGroup {
        public final long id;
        public final List<Waypoint> waypoints;
        public final List<Pair<DeviceRecord, List<Waypoint>>> groups;

        /**
         * An empty list pairs with a null device record. Otherwise the device is looked up only
         * from the first waypoint's devRowId, so each list is expected to hold points from one
         * device.
         */
        public static Pair toDevicePair(List waypoints) {
            DeviceRecord rec = waypoints.size() != 0 ?
                    RouteDatabase.getCachedDeviceItem(((Waypoint)waypoints.get(0)).devRowId) : null;
            return new Pair(rec, waypoints);
        }

        public WaypointGroup(final long id, List<Waypoint> waypoints) {
            this.id = id;
            this.waypoints = waypoints;
            groups = new ArrayList<>(1);

            groups.add(toDevicePair(waypoints));
        }

        @SuppressWarnings("unchecked")
        public WaypointGroup(ArrayList<List<Waypoint>> waypointGroups, final long id) {
            this.id = id;
            final int count = waypointGroups.size();

            // With no lists, both fields become immutable empty lists. With one, the given list is
            // used directly, without copying. With several, the points are concatenated in list
            // order and each list gets its own device pair, so lists of 3 and 4 points give 7
            // waypoints and 2 groups.
            if (count == 0) {
                waypoints = Collections.emptyList();
                groups = Collections.emptyList();
            }
            else if (count == 1) {
                // Single list
                waypoints = waypointGroups.get(0);
                groups = new ArrayList<>(count);

                groups.add(toDevicePair(waypoints));
            }
            else { // multi-track
                waypoints = new ArrayList<>();
                groups = new ArrayList<>(count);

                for (List track : waypointGroups) {
                    waypoints.addAll(track);
                    groups.add(toDevicePair(track));
                }
            }
        }
    }

    public static Waypoint fromCursor(Cursor c) {
        Waypoint wayPt = new Waypoint();

        // Column indexes follow the column order of CREATE_SQL, from devRowID at 0 through dnlTime
        // at 17.
        wayPt.devRowId = c.getLong(0);
        wayPt.setTime(c.getLong(1));
        wayPt.flags = c.getInt(2);
        wayPt.setLatitude(c.getDouble(3));
        wayPt.setLongitude(c.getDouble(4));
        wayPt.setAltitude(c.getDouble(5));
        wayPt.setSpeed(c.getFloat(6));
        wayPt.setBearing(c.getFloat(7));
        wayPt.setAccuracy(c.getFloat(8));
        wayPt.distance = c.getFloat(9);
        wayPt.satellites = c.getShort(10);
        wayPt.qcnSatellites = c.getShort(11);
        wayPt.sessionId = c.getLong(12);
        wayPt.marker = c.getInt(13);
        wayPt.trim = c.getInt(14);
        wayPt.description = c.getString(15);

        // Extra data
        String tmp = c.getString(16);
        // An empty or null tags column leaves battery at -1 and tags null. Malformed JSON ends the
        // same way, because both values are only replaced after parsing succeeds, and an object
        // without a battery key also yields -1.
        if (!TextUtils.isEmpty(tmp)) {
            String tagList = null;
            short battery = -1;

            try {
                JSONObject fields = new JSONObject(tmp);
                tagList = fields.optString("tags");
                battery = (short) fields.optInt("battery", -1);
            }
            catch (Exception e) {
                // Malformed extra data is ignored
            }

            wayPt.battery = battery;
            wayPt.tags = tagList;
        }

        wayPt.dnlTime = c.getLong(17);

        return wayPt;
    }

    public final ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // With no battery reading and no tags, the column is stored as NULL, which fromCursor
        // reads back as no battery and no tags.
        String extra = (this.battery == -1 && TextUtils.isEmpty(tags))
                ? null : new BatteryTags(battery, tags).toString();

        values.put("devRowID", devRowId);
        values.put("time", getTime());
        values.put("flags", flags);
        values.put("latitude", getLatitude());
        values.put("longitude", getLongitude());
        values.put("altitude", getAltitude());
        values.put("speed", getSpeed());
        values.put("course", getBearing());
        values.put("accuracy", getAccuracy());
        values.put("distance", distance);
        values.put("satels", satellites);
        values.put("qcnsatels", qcnSatellites);
        values.put("session", sessionId);
        values.put("marker", marker);
        values.put("trim", trim);
        values.put("description", description);
        values.put("tags", extra);
        values.put("dnlTime", dnlTime);

        return values;
    }

    @Override
    public final boolean equals(Object o) {
        // Location, flags and every other field are ignored, so two points from the same device at
        // the same time are equal even if their positions differ.
        return this == o || o instanceof Waypoint
                && devRowId == ((Waypoint)o).devRowId
                && getTime() == ((Waypoint)o).getTime();
    }

    @Override
    public final int hashCode() {
        int hash = ((int) devRowId);
        long millis = getTime();
        // Mixes the device row with the low 32 bits of the time, so devRowId 2 at time 1000 gives
        // 31 * 33 + 1000 = 2023. Equal waypoints share both values, so the hash agrees with
        // equals.
        return 31 * (hash + 31) + (int) (millis);
    }

    @androidx.annotation.NonNull
    @Override
    public final String toString() {
        return String.format(Locale.US, "{flags=0x%x, devRowID=%d, sessID=%d, marker=%d, trim=%d, distance=%f, desc=%s, %s}",
                flags, devRowId, sessionId, marker, trim, distance, description, super.toString());
    }
}
