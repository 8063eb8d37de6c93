/*
 * Reacts to touches on the map frame. A drag or fling empties the route overlay and calls
 * clearRouteView; press, drag and release track m_bIsDraging, a release flagged as a click redraws
 * the route, and a fling also calls scheduleFlingCheck.
 */
package dataview;

import com.pelvador.igotugps.ui.selsara.common.WorkoutRouteView;
import com.pelvador.igotugps.ui.route.DataViewActivity;

import app.device2.TouchFrameLayout;

import log.Logger;

public final class MapGestureListener implements TouchFrameLayout.TouchCallback {
    public final DataViewActivity activity;

    @Override
    public final void onDrag() {
        Logger.info("onMapMove", "DataViewActivity");
        DataViewActivity activity2 = this.activity;
        WorkoutRouteView routeView = activity2.routeView;
        // Points and segments are cleared together under the view's lock, the lock RouteDrawTask
        // takes when it sets them.
        synchronized (routeView) {
            routeView.points = null;
            routeView.segments = null;
        }
        // RouteDrawTask restores the stroke width to the screen density when new points arrive.
        routeView.strokeWidth = 0.0f;
        routeView.invalidate();
        activity2.m_bIsDraging = true;
        activity2.clearRouteView();
    }

    @Override
    public final void onPress() {
        Logger.d("onMapClickDown", "DataViewActivity");
        this.activity.m_bIsDraging = true;
    }

    @Override
    public final void onRelease(boolean isClick) {
        Logger.d("onMapClickUp bNeedUpdate ->" + isClick, "DataViewActivity");
        DataViewActivity activity2 = this.activity;
        activity2.m_bIsDraging = false;
        // Only a click triggers an update here; otherwise the release just clears the flag.
        if (isClick) {
            activity2.updateRoute(false);
        }
    }

    @Override
    public final void onFling() {
        Logger.info("onMapFling..", "DataViewActivity");
        DataViewActivity activity2 = this.activity;
        WorkoutRouteView routeView = activity2.routeView;
        synchronized (routeView) {
            routeView.points = null;
            routeView.segments = null;
        }
        routeView.strokeWidth = 0.0f;
        routeView.invalidate();
        activity2.clearRouteView();
        activity2.scheduleFlingCheck();
    }

    public MapGestureListener(DataViewActivity dataViewActivity) {
        this.activity = dataViewActivity;
    }
}
