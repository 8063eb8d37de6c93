package app.database;

import java.util.Comparator;
import java.util.List;

public final class ListTimeComparator implements Comparator {
    public final boolean ascending;

    public ListTimeComparator() {
        // The only constructor, so ordering is always ascending.
        this.ascending = true;
    }

    // Orders lists by the time of their first waypoint; empty or null lists count as time 0.
    @Override
    public final int compare(Object obj0, Object obj1) {
        List waypoints0 = (List) obj0;
        List waypoints1 = (List) obj1;
        long time0 = waypoints0 == null || waypoints0.size() == 0 ? 0 : ((Waypoint) waypoints0.get(0)).getTime();
        long time1 = waypoints1 == null || waypoints1.size() == 0 ? 0 : ((Waypoint) waypoints1.get(0)).getTime();
        long delta = time0 - time1;
        // Ascending maps negative delta to -1; the descending branch inverts it and sends equal
        // times to 0 first.
        return delta == 0 ? 0 : this.ascending ? (delta < 0 ? -1 : 1) : (delta >= 0 ? -1 : 1);
    }

}
