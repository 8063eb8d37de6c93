/*
 * Background job that turns the activity's waypoints into screen points and segments for the route
 * overlay. It first marks points that must survive thinning, then thins routePoints by
 * zoomThreshold, splits the kept points into segments that break at points with flags 2, projects
 * them with the Projection captured at construction, and posts the result through the activity's
 * mMsgHandler. The posted step drops the result unless the activity is alive and resumed, and
 * swaps points and segments into the view under the view's lock.
 */
package dataview;

import android.graphics.Point;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.pelvador.igotugps.ui.selsara.common.WorkoutRouteView;
import com.pelvador.igotugps.ui.route.DataViewActivity;

import app.database.Waypoint;

import geoutil.RouteSimplifier;

import log.Logger;

import java.util.ArrayList;

public final class RouteDrawTask implements Runnable {
    public final DataViewActivity activity;
    /**
     * Every kept point is converted with this projection, so the screen points match the camera at
     * the time the task was created.
     */
    public final Projection projection;

    @Override
    public final void run() {
        try {
            Logger.d("Thread start...", "_drawPath");
            long startTime = System.currentTimeMillis();
            int waypointCount;
            synchronized (this) {
                // The count is read once; both index arrays below are sized by it.
                waypointCount = this.activity.locations.size();
            }
            Logger.d("m_route.size = " + waypointCount, "_drawPath");
            // Maps each kept result position back to its index in locations; it is only filled
            // when thinning runs.
            int[] originalIndices = new int[waypointCount];
            boolean[] keepFlags = new boolean[waypointCount];
            int previousSpeedFlag = 0;
            // Marks flagged points, the unflagged point before one, and the first unflagged point
            // of the list and after each flagged run. Example: flags 0,0,2,0,0 mark points 0, 1, 2
            // and 3.
            for (int i = 0; i < waypointCount; i++) {
                DataViewActivity owner = this.activity;
                if (owner.isDestroyed()) {
                    return;
                }
                keepFlags[i] = false;
                Waypoint waypoint = owner.locations.get(i);
                if (waypoint.flags == 2) {
                    keepFlags[i] = true;
                    // The test i > 1 leaves point 0 unmarked here; both paths below keep point 0
                    // anyway.
                    if (i > 1 && this.activity.locations.get(i - 1).flags != 2) {
                        keepFlags[i - 1] = true;
                    }
                    previousSpeedFlag = 0;
                } else {
                    waypoint.getSpeed();
                    // Keep the first point after a flagged point
                    if (previousSpeedFlag != -256) {
                        keepFlags[i] = true;
                        previousSpeedFlag = -256;
                    }
                }
            }
            Logger.d("m_geoPtArray.size = " + this.activity.routePoints.size(), "_drawPath");
            Logger.d("reduceWithToleranceByKeep begin", "_drawPath");
            DataViewActivity routeOwner = this.activity;
            ArrayList geoPtArray = routeOwner.routePoints;
            double tolerance = routeOwner.zoomThreshold;
            int size = geoPtArray.size();
            ArrayList resultArray;
            // Zero or negative tolerance, or fewer than three points, skips thinning and uses
            // routePoints as is.
            if (tolerance <= 0 || size < 3) {
                resultArray = geoPtArray;
            } else {
                // Both ends are always kept; middle entries start false for simplify to work on.
                boolean[] keepPoints = new boolean[size];
                for (int j = 1; j < size - 1; j++) {
                    keepPoints[j] = false;
                }
                keepPoints[size - 1] = true;
                keepPoints[0] = true;
                // keepPoints is passed to simplify for the whole span; every entry true afterwards
                // is kept.
                RouteSimplifier.simplify(geoPtArray, keepPoints, tolerance, 0, size - 1);
                resultArray = new ArrayList<>(size);
                int count = 0;
                // A point is kept if simplify or keepFlags chose it. Example: keepFlags for 0 and
                // 3 and simplify keeping 0, 2 and 4 give result points 0, 2, 3, 4, recorded in
                // originalIndices.
                for (int k = 0; k < size; k++) {
                    if (keepPoints[k] || keepFlags[k]) {
                        resultArray.add((LatLng) geoPtArray.get(k));
                        originalIndices[count] = k;
                        count++;
                    }
                }
            }
            Logger.d("reduceWithToleranceByKeep end", "_drawPath");
            Logger.d("result count = " + resultArray.size() + " m_tolerance = \n" + this.activity.zoomThreshold, "_drawPath");
            ArrayList<WorkoutRouteView.RouteSegment> segments = new ArrayList<>();
            // currentSpeedFlag is 0 only on the first point and -256 afterwards; lastPointIndex is
            // the result index where the open segment starts.
            int currentSpeedFlag = 0;
            int lastPointIndex = -1;
            for (int idx = 0; idx < resultArray.size(); idx++) {
                DataViewActivity localThis = this.activity;
                if (localThis.isDestroyed()) {
                    return;
                }
                localThis.locations.get(originalIndices[idx]).getSpeed();
                boolean isLastPoint = this.activity.locations.get(originalIndices[idx]).flags == 2;
                // A result of one point becomes a segment from 0 to 0.
                if (currentSpeedFlag == 0) {
                    if (resultArray.size() == 1) {
                        WorkoutRouteView.RouteSegment segment = new WorkoutRouteView.RouteSegment(idx, idx, -256, -256, false, false);
                        segments.add(segment);
                    }
                } else {
                    // After the first point, only points with flags 2 close a segment; the rest
                    // are passed over and fall inside the next one.
                    if (currentSpeedFlag == -256 && !isLastPoint) {
                        continue;
                    }
                    int segmentStart = lastPointIndex;
                    int segmentEnd = idx - 1;
                    if (segmentEnd > segmentStart) {
                        if (!isLastPoint) {
                            // Walk back until about 100 units of distance have been covered
                            int closestPoint = idx;
                            double pathLen = 0.0;
                            while (closestPoint > segmentStart + 1) {
                                int timeSpan = (int) this.activity.locations.get(originalIndices[closestPoint]).getTime()
                                        - (int) this.activity.locations.get(originalIndices[closestPoint - 1]).getTime();
                                if (timeSpan > 0) {
                                    pathLen += timeSpan * this.activity.locations.get(originalIndices[closestPoint - 1]).getSpeed();
                                }
                                if (pathLen >= 100.0) {
                                    break;
                                }
                                closestPoint--;
                            }
                            if (segmentStart < closestPoint - 1) {
                                segments.add(new WorkoutRouteView.RouteSegment(segmentStart, closestPoint - 1, currentSpeedFlag, currentSpeedFlag, false, isLastPoint));
                                WorkoutRouteView.RouteSegment segment2 = new WorkoutRouteView.RouteSegment(closestPoint - 1, idx, currentSpeedFlag, -256, true, isLastPoint);
                                segments.add(segment2);
                            } else {
                                WorkoutRouteView.RouteSegment segment2 = new WorkoutRouteView.RouteSegment(segmentStart, idx, currentSpeedFlag, -256, true, isLastPoint);
                                segments.add(segment2);
                            }
                        } else {
                            // Unflagged points since the segment start form one segment ending
                            // just before the flagged point; a second segment, with both booleans
                            // true, joins that point to the flagged one.
                            WorkoutRouteView.RouteSegment segment = new WorkoutRouteView.RouteSegment(segmentStart, segmentEnd, currentSpeedFlag, currentSpeedFlag, false, false);
                            segments.add(segment);
                            WorkoutRouteView.RouteSegment segment2 = new WorkoutRouteView.RouteSegment(segmentEnd, idx, currentSpeedFlag, -256, true, true);
                            segments.add(segment2);
                        }
                    } else {
                        // A flagged point directly after the segment start gets one segment
                        // spanning both.
                        WorkoutRouteView.RouteSegment segment2 = new WorkoutRouteView.RouteSegment(segmentStart, idx, currentSpeedFlag, -256, true, isLastPoint);
                        segments.add(segment2);
                    }
                }
                // Each point that closes a segment, and the first point, start the next one.
                lastPointIndex = idx;
                currentSpeedFlag = -256;
            }
            // Points after the last flagged one form a closing segment. Example: six points with 3
            // and 4 flagged give segments 0 to 2, 2 to 3, 3 to 4 and 4 to 5.
            if (lastPointIndex < resultArray.size() - 1) {
                segments.add(new WorkoutRouteView.RouteSegment(lastPointIndex, resultArray.size() - 1, currentSpeedFlag, currentSpeedFlag, false, false));
            }
            Logger.d("result.size() = " + resultArray.size(), "_drawPath");
            final Point[] points = new Point[resultArray.size()];
            Logger.d("aryPoint.size() = " + points.length, "_drawPath");
            for (int k = 0; k < resultArray.size(); k++) {
                // If the result is larger than the waypoint count, the task ends without posting
                // anything.
                if (resultArray.size() > waypointCount) {
                    return;
                }
                points[k] = this.projection.toScreenLocation((LatLng) resultArray.get(k));
            }
            Logger.d("aryPoint finish", "_drawPath");
            this.activity.mMsgHandler.post(new Runnable() {
                @Override
                public final void run() {
                    DataViewActivity activity = RouteDrawTask.this.activity;
                    // A destroyed or paused activity drops the result and leaves the view as it
                    // is.
                    if (activity.isDestroyed() || !activity.resumed) {
                        Logger.d("m_resume = false, Skip udpate route...", "DataViewActivity");
                        return;
                    }
                    activity.buildSegments();
                    long endTime = System.currentTimeMillis();
                    DataViewActivity activity2 = RouteDrawTask.this.activity;
                    WorkoutRouteView routeView = activity2.routeView;
                    float density = activity2.density;
                    Point[] pts = points;
                    ArrayList arrayList = segments;
                    // Points and segments are replaced together under the view's lock, the same
                    // lock MapGestureListener takes when it clears them.
                    synchronized (routeView) {
                        routeView.points = pts;
                        routeView.segments = arrayList;
                    }
                    // Setting the stroke width to the screen density undoes the zero that drags
                    // and flings set.
                    routeView.strokeWidth = density;
                    routeView.invalidate();
                }
            });
        } catch (Exception e) {
            Logger.d("Route draw failed: " + e, "_drawPath");
        }
    }

    public RouteDrawTask(DataViewActivity activity, Projection projection2) {
        this.activity = activity;
        this.projection = projection2;
    }

}
