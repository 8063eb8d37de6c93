package com.pelvador.igotugps;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.location.LocationManager;

import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.Timer;

import app.database.RouteDatabase;
import app.gps.util.ActivityTracker;
import app.gps.util.GpsBroadcastReceiver;
import log.Logger;
import sdk.App;

/**
 * The application: the app's storage folders, the foreground timer that ActivityTracker runs, the
 * location-provider receiver and the device database.
 */
public class iGpsApp extends Application {
    public static int state = 0;
    public Timer activeTimer;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fragment 1.3's new state manager hides an added fragment's view (alpha 0) and restores it
        // through getView(), which the map fragment (CallbackFrameFragment) answers with its inner
        // view, so the map would stay hidden; the old state manager works on the view itself.
        FragmentManager.enableNewStateManager(false);
        App.context = getApplicationContext();
        registerActivityLifecycleCallbacks(new ActivityTracker(this));
        registerReceiver(new GpsBroadcastReceiver(this), new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        // The device database and its device cache, which the screens read before the service runs.
        RouteDatabase.loadDeviceItems(null);
    }

    /** The app's folder, external (or internal when there is none) files dir plus sub, created if missing. */
    public static File getAppDir(Context context, String sub, boolean external) {
        File root = external ? context.getExternalFilesDir(null) : null;
        File dir = new File(root != null ? root : context.getFilesDir(), sub == null ? "" : sub);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getStorageDir(Context context, String sub, boolean external) {
        return getAppDir(context, sub, external);
    }

    /** Called on each resume (false) and on each location-provider change (true). */
    public void refreshState(boolean fromReceiver) {
        Logger.debug("refreshState, fromReceiver=" + fromReceiver, "iGpsApp");
    }
}
