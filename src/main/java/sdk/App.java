package sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ble.ScanConfig;

import errors.PermissionRequest;
import errors.ThreadException;

import java.io.Closeable;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import log.Logger;

/**
 * The BLE SDK's process-wide state. IGotUService initialises it (context, logger, scan settings)
 * and releases it; the Application class sets the context at start, so the database works before.
 */
public final class App {

    /** Local broadcast that hands a PermissionRequest (extra "EXTRA_REQUEST") to the app. */
    public static final String ACTION_REQUEST_PERMISSIONS = "QbSdk.ACTION_REQUEST_PERMISSIONS";

    public static final App instance = new App();

    public static Context context;
    public static boolean initialized;
    public static boolean debug;
    public static File logDirectory;
    /** The SDK logger; {@link #log} is the same logger, both set at init. */
    public static Logger logger = Logger.instance;
    public static Logger log = logger;
    public static ScanConfig scanConfig;
    public static final Config config = new Config();
    /** Objects closed when the SDK is released. */
    public static ArrayList<WeakReference<Closeable>> closeables;

    /** Needs the SDK initialised. */
    public static final Guard initGuard = new Guard(false);
    /** Needs the main thread. */
    public static final Guard threadGuard = new Guard(true);

    public static final class Config {
        public boolean detailMode;
    }

    public static final class Guard {
        private final boolean mainThread;

        Guard(boolean mainThread) {
            this.mainThread = mainThread;
        }

        public void check() {
            if (mainThread) {
                if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                    throw new ThreadException();
                }
            } else if (!initialized) {
                throw new IllegalStateException("QbSdk is not initialized");
            }
        }
    }

    public void ensureInitialized() {
        if (context == null) {
            throw new IllegalStateException("App context is not set");
        }
    }

    public static synchronized void register(Closeable closeable) {
        if (closeables == null) {
            closeables = new ArrayList<>();
        }
        closeables.add(new WeakReference<>(closeable));
    }

    public static synchronized void unregister(Closeable closeable) {
        if (closeables != null) {
            closeables.removeIf(ref -> ref.get() == null || ref.get() == closeable);
        }
    }

    /**
     * Returns {@code missing} (may be null) followed by those of {@code permissions} not granted;
     * with {@code all} false the check stops at the first one missing. With {@code request} set, any
     * missing permission is posted to the app as a PermissionRequest(1).
     */
    public static String[] checkPermissions(String[] permissions, boolean all, boolean request, String[] missing) {
        ArrayList<String> result = new ArrayList<>();
        if (missing != null) {
            result.addAll(Arrays.asList(missing));
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED
                    && !result.contains(permission)) {
                result.add(permission);
                if (!all) {
                    break;
                }
            }
        }
        String[] denied = result.toArray(new String[0]);
        if (request && denied.length != 0) {
            PermissionRequest req = new PermissionRequest(1);
            req.permissions = denied;
            postError(req);
        }
        return denied;
    }

    /** Hands a request (missing permissions, location services off) to the app as a local broadcast. */
    public static void postError(PermissionRequest request) {
        logger.warn("QbSdk", "postError, code=%d, permissions=%s", request.code, Arrays.toString(request.permissions));
        Intent intent = new Intent(ACTION_REQUEST_PERMISSIONS);
        intent.setPackage(context.getPackageName());
        intent.putExtra("EXTRA_REQUEST", request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
