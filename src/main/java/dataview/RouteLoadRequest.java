/*
 * Loads the tracks recorded for a named device, returning them as the result of a Callable, and
 * logs a summary of each track along with its flagged waypoints. The route type selects a date
 * grouping through RouteTypes. The device row id selects the data. The precision flag and whether
 * the cached device has peers together set the query flags passed to RouteDatabase.getRoutes.
 */
package dataview;

import android.util.Range;


import app.database.DeviceRecord;
import app.database.RouteDatabase;
import app.database.Track;
import app.database.Waypoint;
import app.gps.util.AppHelper;
import log.Logger;
import util.EnumTables;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class RouteLoadRequest implements Callable<Object> {

    public final boolean highPrecision;
    public final String routeName;
    /**
     * Index into the code table from RouteTypes.getRouteCodes(4); a value outside that array makes
     * call throw ArrayIndexOutOfBoundsException.
     */
    public final int routeType;

    @Override
    public final Object call() {
        Logger.log("TaskLoadRoute begin: " + routeName, "r");

        // The date grouping drives both the route query and how each track's time range is
        // formatted in the log.
        int dateGroup = EnumTables.table(4)[routeType];
        // -1 means no device row exists for this name, and call then returns an empty list without
        // querying.
        long deviceId = app.database.RouteDatabase.getDeviceRowId(routeName);

        List<Track> tracks;

        if (deviceId == -1L) {

            List<Track> routeSummary = new ArrayList<>();

            return routeSummary;

        } else {

            // The altitude window of 0 to 10000 is passed to the route query and again to each
            // track's waypoint query.
            Range timeRange = new Range(0L, System.currentTimeMillis());
            Range altitudeRange = new Range(0, 10000);

            // Flags start at 1, become 2 for high precision, and gain bit 0x10000 when the cached
            // device has peers; e.g. high precision with peers gives 0x10002.
            int queryFlags = 1;
            if (highPrecision) {
                queryFlags = 2;
            }

            DeviceRecord deviceInfo = RouteDatabase.getCachedDeviceItem(deviceId);

            // A missing cache entry leaves the peer bit unset instead of failing.
            if (deviceInfo != null) {
                if (!deviceInfo.getPeers().isEmpty()) {
                    queryFlags |= 0x10000;
                }
            }

            tracks = RouteDatabase.getRoutes(queryFlags,
                    dateGroup, deviceId, timeRange,
                    altitudeRange, false, false);

            for(int i = 0; i < tracks.size(); i++) {
                Track track = tracks.get(i);

                // Track start and end times are divided by 1000 before being formatted with the
                // date grouping.
                Logger.log("Summary dateGroup: " + dateGroup +
                        " title:" + AppHelper.formatDateRange((long)(track.getStartTime()/1000), (long)(track.getEndTime()/1000), dateGroup) +
                        "  points:" + track.getCount() + " distance:" + track.getDistance(), "r");

                // Waypoints are fetched per track only for the log lines below; they do not change
                // the returned list.
                Waypoint.WaypointGroup queryResult = RouteDatabase.queryRouteWaypoints(track, altitudeRange, false);

                Logger.log("result " + dateGroup +
                        " title:" + AppHelper.formatDateRange((long)(track.getStartTime()/1000), (long)(track.getEndTime()/1000), dateGroup) +
                        "  points:" + track.getCount() + " distance:" + track.getDistance() + " first waypoint Flag:" + track.getFirstFlags(), "r");

                List<Waypoint> waypoints = queryResult.waypoints;
                for (int j = 0; j < waypoints.size(); j++) {
                    Waypoint w = waypoints.get(j);
                    int flag = w.flags;

                    // Only waypoints whose flags include bit value 4, logged as FLAG_SCHD_START,
                    // are reported, each with its index in the group.
                    if ((flag & 4) == 4) {
                        Logger.log("point idx:" + j + ", flag:FLAG_SCHD_START flag: " + flag + " total: " + waypoints.size(), "r");
                    }
                }

                Logger.log("route " + i + " first point flag: " + track.getFirstFlags(), "r");
            }
            Logger.log("TaskLoadRoute end.", "r");
        }

        return tracks;
    }

    public RouteLoadRequest(String routeName, int routeType, boolean highPrecision) {
        this.routeType = routeType;
        this.routeName = routeName;
        this.highPrecision = highPrecision;
    }
}
