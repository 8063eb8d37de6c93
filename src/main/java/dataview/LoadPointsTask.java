/*
 * Callable that loads a track's waypoints from RouteDatabase and returns them in a new list,
 * logging the count.
 */
package dataview;

import android.util.Range;

import app.database.RouteDatabase;
import app.database.Track;
import app.database.Waypoint;

import log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class LoadPointsTask implements Callable {
    public final Track routePoints;

    @Override
    public final Object call() {
        Logger.info("TaskLoadPoint start", "q");
        // Fixed range 0 to 10000 passed to the query.
        Range range = new Range<>(0, 10000);
        ArrayList waypoints = new ArrayList<>();
        List<Waypoint> list = RouteDatabase.queryRouteWaypoints(this.routePoints, range, false).waypoints;
        // A null waypoint list yields an empty result rather than null.
        if (list != null) {
            waypoints.addAll(list);
        }
        Logger.info("TaskLoadPoint:" + waypoints.size(), "q");
        return waypoints;
    }

    public LoadPointsTask(Track routePoints) {
        this.routePoints = routePoints;
    }
}
