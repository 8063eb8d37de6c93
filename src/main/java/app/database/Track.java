package app.database;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Track {

    public long id, sessionId;
    public String label;
    public long startTime;
    public long endTime;

    /**
     * The waypoints in this track, if loaded
     */
    public List<Waypoint> waypoints;

    public int count;
    /**
     * NaN marks the distance as not yet computed; getDistance fills it in lazily.
     */
    public double distance = Double.NaN; // in metres
    public boolean keepTimes;

    public int startFlags = 0, endFlags = 0;

    {
        waypoints = null; // Using a null value allow distinct "empty" or "not-loaded" values
    }

    /**
     * Default (placeholder) constructor for subclasses.
     */
    public Track() {
    }

    public Track(long id, String label, long session, long start, long end, int count, double m, boolean exact) {
        this.id = id;
        this.label = label;
        sessionId = session;
        startTime = start;
        endTime = end;
        this.count = count;
        distance = m;
        keepTimes = exact;
    }

    public final boolean hasWaypoints() {
        return waypoints != null && !waypoints.isEmpty();
    }

    public String getLabel() {
        return label != null ? label : "";
    }
    public long getId() {
        return id;
    }

    /**
     * Gets the end time (in UTC milliseconds since 1970/01/01) of this track.
     * @return The stored end time, or the time of the last {@link Waypoint} in this
     *  {@link Track} when no end time is stored.
     */
    public long getEndTime() {
        // A stored time of 0 means unset, so the waypoint time is used instead; with no waypoints
        // the result is still 0.
        return endTime != 0 || !hasWaypoints() ? endTime
                : waypoints.get(waypoints.size() - 1).getTime();
    }


    /**
     * Gets the start time (in UTC milliseconds since 1970/01/01) of this {@link Track}.
     * @return The stored start time, or the time of the first {@link Waypoint} in this
     *  {@link Track} when no start time is stored.
     */
    public long getStartTime() {
        return startTime != 0 || !hasWaypoints() ? startTime
                : waypoints.get(0).getTime();
    }

    public int getFirstFlags() {
        return (startFlags == 0 && hasWaypoints()) ? waypoints.get(0).flags : startFlags;
    }

    public int getLastFlags() {
        return (endFlags == 0 && hasWaypoints())
                ? waypoints.get(waypoints.size() - 1).flags : endFlags;
    }

    /**
     * Gets the total length of this path, in metres.
     */
    public double getDistance() {
        // Sums the legs between consecutive kept waypoints. The first pass measures the first
        // point against itself, which adds 0. The result is cached until setWaypoints clears it.
        if (Double.isNaN(distance)) {
            ArrayList<Waypoint> positions = null;
            if (waypoints != null) {
                positions = new ArrayList<>(waypoints.size());
                for (Waypoint wp : waypoints) {
                    // waypoints flagged with 0x40000000 are left out
                    if ((wp.flags & 0x40000000) == 0) {
                        positions.add(wp);
                    }
                }
            }

            double total = 0;

            if (positions != null && positions.size() != 0) {
                Location p1 = (Waypoint) positions.get(0);
                for (Object obj : positions) {
                    Location p2 = (Location) obj; // copy p2 as p1 on next loop
                    total += p1.distanceTo(p2);
                    p1 = p2;
                }
            }

            distance = total;
        }

        return distance;
    }

    public List<Waypoint> getWaypoints() {
        return waypoints;
    }

    /**
     * A null or empty list only replaces the waypoints; cached values and IDs are left untouched.
     */
    public final void setWaypoints(@Nullable List<Waypoint> list) {
        waypoints = list;
        if (hasWaypoints()) {
            // Take the device row and session from the first waypoint
            Waypoint item = waypoints.get(0);
            long dev = item.devRowId;
            long sess = item.sessionId;

            // Clear cached values that need updating
            id = dev;
            distance = Double.NaN;
            count = 0;
            startFlags = endFlags = 0;
            sessionId = sess;

            // When keepTimes is false, start and end times fall back to the waypoint times.
            if (!keepTimes) {
                startTime = endTime = 0;
            }
        }
    }

    /**
     * Gets the number of {@link Waypoint}s in this track.
     * @return The number of waypoints in this {@link Track}, or zero if none are available.
     */
    public int getCount() {
        // A stored count of 0 falls back to the list size, so a loaded list is counted live.
        return count != 0 || waypoints == null ? count : waypoints.size();
    }

    public boolean isEmpty() {
        return !hasWaypoints();
    }

    @NonNull
    @Override
    public final String toString() {
        String t1 = new Date(getStartTime()).toString();
        String t2 = new Date(getEndTime()).toString();
        return "{IDs=(" + id + "|" + sessionId + "|" + getLabel()
                + "), startTime=" + t1
                + ", endTime=" + t2
                + ", count=" + getCount()
                + ", distance=" + getDistance()
                + ", flags=0x" + Integer.toHexString(getFirstFlags())
                + ", isEmpty=" + isEmpty()
                + '}';
    }
}
