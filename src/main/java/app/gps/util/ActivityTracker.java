/*
 * Logs every activity lifecycle event and runs a one-second repeating timer stored on the shared
 * app object. When any activity resumes, the app state is refreshed with false, and a new Timer
 * holding a GpsUpdateTask is placed in app.activeTimer. When an activity pauses, whatever Timer
 * that field holds is cancelled and the field is cleared. Resume and pause must alternate, because
 * resume writes its new timer into the field without looking at what was there.
 */
package app.gps.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.pelvador.igotugps.iGpsApp;

import java.util.Timer;

import log.Logger;

public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    public final iGpsApp app;

    public ActivityTracker(iGpsApp app) {
        this.app = app;
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        int unused = iGpsApp.state;
        Logger.debug("onActivityCreated", "iGpsApp");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityStarted(Activity activity) {
        int unused = iGpsApp.state;
        Logger.debug("onActivityStarted", "iGpsApp");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityResumed(Activity activity) {
        int unused = iGpsApp.state;
        Logger.debug("onActivityResumed", "iGpsApp");
        iGpsApp iGpsapp = this.app;
        // The refresh runs before the timer is created, so state is current before the first tick.
        // GpsBroadcastReceiver makes the same call but passes true.
        iGpsapp.refreshState(false);
        Logger.debug("startActiveTimer", "iGpsApp");
        iGpsapp.activeTimer = new Timer();
        // The first run comes 1000 ms after scheduling, then every 1000 ms, on the Timer's own
        // background thread rather than the UI thread.
        iGpsapp.activeTimer.schedule(new GpsUpdateTask(iGpsapp), 1000, 1000);
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityPaused(Activity activity) {
        int unused = iGpsApp.state;
        Logger.debug("onActivityPaused", "iGpsApp");
        iGpsApp iGpsapp = this.app;
        Logger.debug("canceActiveTimer", "iGpsApp");
        Timer timer = iGpsapp.activeTimer;
        // The field may already be null, for example when no resume ran first. A cancelled Timer
        // cannot accept new tasks, so it is dropped, and the next resume builds a fresh one.
        if (timer != null) {
            timer.cancel();
        }
        iGpsapp.activeTimer = null;
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityStopped(Activity activity) {
        int unused = iGpsApp.state;
        Logger.debug("onActivityStopped", "iGpsApp");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        int unused = iGpsApp.state;
        Logger.debug("onActivitySaveInstanceState", "iGpsApp");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityDestroyed(Activity activity) {
        int unused = iGpsApp.state;
        Logger.debug("onActivityDestroyed", "iGpsApp");
    }
}
