/*
 * Reprocesses a device's stored routes from midnight of the start day up to now. It queries the
 * tracks, loads each track's waypoints, runs LocationOptimizer over a copy and writes the result
 * back with addWaypoints. It always returns null and is used only for these side effects.
 */
package app.device2;

import android.util.Range;

import app.database.DeviceRecord;
import app.database.RouteDatabase;
import app.database.Track;
import app.database.Waypoint;
import log.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public final class WaypointLoader implements Callable {
    public final long startTime;
    public final String deviceId;
    public final String tag = WaypointLoader.class.getSimpleName();

    @Override
    public final Object call() {
        long deviceRowId = RouteDatabase.getDeviceRowId(this.deviceId);
        Date date = new Date(this.startTime);
        // Clears hours, minutes and seconds in local time; milliseconds are kept, so 14:30:12.345
        // becomes 00:00:00.345 of that day.
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);
        Range<Long> timeRange = new Range<>(Long.valueOf(date.getTime()), Long.valueOf(System.currentTimeMillis()));
        Range<Integer> valueRange = new Range<>(-2, 10000);
        DeviceRecord deviceRecord = RouteDatabase.getCachedDeviceItem(deviceRowId);
        // The first argument is 65537 when the device is cached and has at least one peer;
        // otherwise, including when it is not cached, it is 1.
        List list = RouteDatabase.getRoutes(deviceRecord != null && !deviceRecord.getPeers().isEmpty() ? 65537 : 1, 1, deviceRowId, timeRange, valueRange, true, true);
        for (int i = 0; i < list.size(); i++) {
            Track track = (Track) list.get(i);
            Range<Integer> range = new Range<>(-2, 10000);
            new ArrayList<>();
            RouteDatabase.queryRouteWaypoints(track, range, true);
            // Tracks whose waypoints did not load are skipped.
            if (track.getWaypoints() != null) {
                // The optimizer works on a copy, leaving the track's own list untouched.
                ArrayList<Waypoint> waypoints = new ArrayList<>(track.getWaypoints());
                LocationOptimizer.optimize(waypoints, Boolean.TRUE);
                // The count returned by addWaypoints is only logged, together with the track id.
                int addWaypoints = RouteDatabase.addWaypoints(null, track.getId(), waypoints);
                String str = this.tag;
                Logger.debug("addWaypointItems count:" + addWaypoints + " rawID:" + track.getId(), str);
            }
        }
        return null;
    }

    public WaypointLoader(long startTime, String deviceId) {
        this.deviceId = deviceId;
        this.startTime = startTime;
    }
}
