/*
 * Function that turns a Track into its time-range label for a route list, passing start and end in
 * whole seconds, with integer division dropping any remainder (1999 ms becomes 1 s), and the
 * format entry picked from EnumTables.table(4) by the fragment's sectionType.
 */
package dataview;

import app.database.Track;

import util.EnumTables;

import app.gps.util.AppHelper;

import com.pelvador.igotugps.ui.route.RouteListFragment;

import java.util.function.Function;

public final class TimeRangeLabelFunction implements Function {
    public final RouteListFragment fragment;

    @Override
    public final Object apply(Object arg) {
        Track track = (Track) arg;
        RouteListFragment fragment = this.fragment;
        // Times are converted from milliseconds to seconds
        return AppHelper.formatDateRange(
                track.getStartTime() / 1000L,
                track.getEndTime()   / 1000L,
                EnumTables.table(4)[fragment.sectionType]
        );
    }

    public TimeRangeLabelFunction(RouteListFragment routeListFragment) {
        this.fragment = routeListFragment;
    }
}
