package app.device2;

import java.util.List;

import app.database.Waypoint;

/**
 * Marks the lone jumps of a track in place: a point that lies further from both its neighbours
 * than MAX_SPEED allows gets the flag FLAG_EXCLUDED, which the route queries and
 * Track.getDistance leave out. No point is removed, so every list holding the same objects sees
 * the marks, and the stored rows keep them when written back.
 */
public final class LocationOptimizer {
    /**
     * The bit of Waypoint.flags that RouteDatabase's queries and Track.getDistance skip.
     */
    public static final int FLAG_EXCLUDED = 0x40000000;

    /**
     * Fastest plausible move between two fixes, in metres per second (360 km/h).
     */
    public static final float MAX_SPEED = 100f;

    /**
     * With reset, marks left by an earlier run are cleared first, so the points are judged anew.
     * A session start (flags 0x01 or 0x04) is not measured against the point before it, as
     * TrackParser does for distances.
     */
    public static void optimize(List<Waypoint> points, Boolean reset) {
        if (Boolean.TRUE.equals(reset)) {
            for (Waypoint wp : points) {
                wp.flags &= ~FLAG_EXCLUDED;
            }
        }
        Waypoint prev = null;
        for (int i = 0; i < points.size(); i++) {
            Waypoint curr = points.get(i);
            if ((curr.flags & 5) != 0) {
                prev = null;
            }
            if ((curr.flags & FLAG_EXCLUDED) != 0) {
                continue;
            }
            Waypoint next = i + 1 < points.size() ? points.get(i + 1) : null;
            if (prev != null && next != null && (next.flags & 5) == 0
                    && tooFast(prev, curr) && tooFast(curr, next)) {
                curr.flags |= FLAG_EXCLUDED;
            } else {
                prev = curr;
            }
        }
    }

    public static boolean tooFast(Waypoint from, Waypoint to) {
        long ms = Math.max(Math.abs(to.getTime() - from.getTime()), 1000L);
        return from.distanceTo(to) > MAX_SPEED * ms / 1000f;
    }
}
