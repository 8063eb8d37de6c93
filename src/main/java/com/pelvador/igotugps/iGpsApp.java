package com.pelvador.igotugps;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.util.Timer;

import sdk.App;

/**
 * The application: the app's storage folders and the foreground timer that ActivityTracker runs.
 */
public class iGpsApp extends Application {
    public static int state = 0;
    public Timer activeTimer;

    @Override
    public void onCreate() {
        super.onCreate();
        App.context = getApplicationContext();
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

    public void refreshState(boolean fromReceiver) {
    }
}
