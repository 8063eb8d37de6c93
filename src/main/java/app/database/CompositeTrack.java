/*
 * Combines several Track objects into one by keeping them in a SortedList ordered by a
 * LocationComparator. Each Track query is answered from the composite's own base fields first, and
 * falls back to the children when that value is zero, null or empty. Distance and count add up
 * every child. Start time and flags come from the first child, and end time and flags from the
 * last, so those answers depend on the sort order. Waypoints are concatenated from the children on
 * each call rather than stored.
 */
package app.database;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import bitset.SortedList;

public final class CompositeTrack extends Track {

    public final SortedList<Track> children;

    public CompositeTrack(Track... children) {
        super();
        List<Track> tracks = Arrays.asList(children);
        this.children = new SortedList<>(
                new LocationComparator(2));
        // keepTimes is set before the children are added so that a later setWaypoints on this
        // composite keeps its stored start and end times instead of zeroing them.
        keepTimes = true;
        this.children.addAll(tracks);
    }

    public CompositeTrack() {
        super();
        // This always throws once the base constructor has run, so instances can only come from
        // the varargs constructor.
        throw new NullPointerException();
    }

    public final Track getFirstChild() {
        return children.size() != 0 ? children.get(0) : null;
    }

    public final Track getLastChild() {
        return children.size() != 0 ? children.get(children.size() - 1) : null;
    }

    @Override
    public final String getLabel() {
        Track child = getFirstChild();
        return child != null ? child.getLabel() : "";
    }

    @Override
    public final long getId() {
        Track child = getFirstChild();
        return child != null ? child.getId() : 0;
    }

    @Override
    public final double getDistance() {
        double dist = super.getDistance();
        // The base call works out distance from the composite's own waypoints and gives zero when
        // none are loaded; only then are the children summed, so children of 1200.5 and 800 metres
        // give 2000.5. The sum is not cached here, so it is recomputed on every call.
        if (dist == 0 && children.size() != 0) {
            dist = children.stream()
                    .mapToDouble(Track::getDistance)
                    .sum();
        }

        return dist;
    }

    @Override
    public final int getCount() {
        int count = super.getCount();
        if (count == 0 && children.size() != 0) {
            count = children.stream()
                    .mapToInt(Track::getCount)
                    .sum();
        }

        return count;
    }

    @Override
    public final boolean isEmpty() {
        // Only the children are checked, never the composite's own waypoints; allMatch on an empty
        // stream is true, so a composite with no children counts as empty.
        return children.stream().allMatch(Track::isEmpty);
    }

    @Override
    public final long getStartTime() {
        long time = super.getStartTime();
        Track child = getFirstChild();

        if (time == 0 && child != null) {
            time = child.getStartTime();
        }

        return time;
    }

    @Override
    public final long getEndTime() {
        long time = super.getEndTime();
        int idx = children.size();
        Track lastChild = idx != 0 ? children.get(idx - 1) : null;

        if (time == 0 && lastChild != null) {
            time = lastChild.getEndTime();
        }

        return time;
    }

    @Override
    public final List<Waypoint> getWaypoints() {
        List<Waypoint> list = super.getWaypoints();
        if ((list == null || list.isEmpty()) && children.size() != 0) {
            // Children without loaded waypoints are skipped, and each call builds a new list in
            // child order.
            list = children.stream().filter(Track::hasWaypoints)
                    .flatMap(child -> child.getWaypoints().stream())
                    .collect(Collectors.toList());
        }

        return list;
    }

    @Override
    public final int getFirstFlags() {
        int flags = super.getFirstFlags();
        Track child = getFirstChild();
        return flags == 0 && child != null ? child.getFirstFlags() : flags;
    }

    @Override
    public final int getLastFlags() {
        int flags = super.getLastFlags();
        int idx = children.size();
        Track lastChild = idx != 0 ? children.get(idx - 1) : null;

        return flags == 0 && lastChild != null ? lastChild.getLastFlags() : flags;
    }
}
