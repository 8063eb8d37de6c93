/*
 * Exports the stored data of every known device into files, bundles them into one zip archive and
 * returns an ExportResult with the zip path and an error code. call() wraps exportAll() so that
 * interruption yields -2, other exceptions yield -1 and success yields 0. exportAll walks the
 * device list on the calling thread and runs one Gw1ExportTask or GpxExportTask per device on a
 * BackgroundExecutor. After each task it blocks on a CountDownLatch until that task's callback
 * releases it, then collects the produced file path. Progress messages are posted to the main
 * thread through ProgressUpdater, and the calling thread stays blocked for the whole export,
 * including a fixed pause after each device.
 */
package com.pelvador.igotugps.ui.home;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Range;


import geo.GeoMath;
import com.pelvador.igotugps.R;
import com.pelvador.igotugps.ui.route.GpxExportTask;
import common.ProgressUpdater;
import device.store.DeviceRepository;
import app.device2.BackgroundExecutor;
import executor.TaskCallback;
import log.Logger;
import app.device.DeviceInfo;
import files.FileUtil;
import app.database.DeviceRecord;
import app.database.RouteDatabase;
import app.database.Track;
import app.database.Waypoint;
import app.gps.util.AppHelper;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public final class ExportAllTask implements Callable {
    /**
     * Bound to the main looper, so each ProgressUpdater runs on the UI thread while this task runs
     * on another thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Context context;
    // the dialog that shows the export's progress (ProgressUpdater)
    public ExportDataFragment listener;

    /**
     * Result returned by call(): errorCode is 0 on success, -1 on failure and -2 when the thread
     * was interrupted, and both path fields stay empty unless the zip was written.
     */
    public static final class ExportResult {
        public String outputFilePath = "";
        public String outputDirPath = "";
        public int errorCode;

        @Override
        public String toString() {
            return String.format("outputFilePath " + outputFilePath + " ErrorCode:" + errorCode);
        }
    }

    @Override
    public Object call() {
        Logger.log("start export all data.", "j");
        // Starts as a failure, so any exception path below returns -1 unless it is overwritten.
        ExportResult res = new ExportResult();
        res.errorCode = -1;

        try {
            ExportResult ret = exportAll();
            res = ret;
        } catch (InterruptedException e) {
            Logger.log("Task was interrupted.", "j");
            res.errorCode = -2;
        } catch (Exception e) {
            Logger.error("Exception: ", e, "j");
            res.errorCode = -1;
        }
        return res;
    }

    /**
     * An InterruptedException from the latch waits or the per-device pause is rethrown, so call()
     * can report it as -2.
     */
    public ExportResult exportAll() throws InterruptedException {
        ArrayList<String> exportedFiles = new ArrayList<>();
        ExportResult ret = new ExportResult();
        ret.errorCode = -1;
        Context ctx = this.context;

        DeviceRepository devRepo = new DeviceRepository(ctx);
        ArrayList<DeviceInfo> devices = devRepo.devices;

        for (int i = 0; i < devices.size(); i++) {
            DeviceInfo dev = devices.get(i);
            // A device without a database row (id 0 or less) exports nothing but still incurs the
            // pause at the end of the loop.
            long rowID = RouteDatabase.getDeviceRowId(dev.uniqueId);
            Logger.log("item: " + dev.uniqueId + " displayName:" + dev.getDisplayName() + " rawID:" + rowID, "j");

            if (rowID > 0) {
                // The value is the fraction of devices already processed: with 4 devices the
                // messages carry 0, 0.25, 0.5 and 0.75. The 1.0 message is posted only after a
                // successful zip.
                float percent = ((float) i) / ((float) devices.size());
                Handler handler = this.mainHandler;
                handler.post(new ProgressUpdater(this, dev.getDisplayName(), percent));

                // Type 13 devices go through Gw1ExportTask, which hands back a file name through
                // nameRef; an empty name adds no file.
                if (dev.deviceType == 13) {
                    AtomicReference<String> nameRef = new AtomicReference<>("");
                    CountDownLatch latch = new CountDownLatch(1);
                    BackgroundExecutor executor = new BackgroundExecutor();
                    // The latch is given only to this callback, and await below returns once that
                    // callback counts it down.
                    TaskCallback cb = new TaskCallback(2, nameRef, latch);
                    executor.execute(new Gw1ExportTask(this.context, dev, -1, -1, -1), cb);

                    try {
                        latch.await();
                        Logger.log("startExportGW1 end...", "j");
                    } catch (InterruptedException e) {
                        throw e;
                    }

                    String name = nameRef.get();
                    if (!TextUtils.isEmpty(name)) {
                        exportedFiles.add(name);
                    }

                } else {
                    // Requests every route from time 0 up to now, with the query limited to the
                    // range 0–10000.
                    Range distRange = new Range(0L, System.currentTimeMillis());
                    Range limitRange = new Range(0, 10000);
                    Boolean isFullScan = Boolean.valueOf(ctx.getSharedPreferences(ctx.getString(R.string.key_root_preference), Context.MODE_PRIVATE).getBoolean(ctx.getString(R.string.key_merge_schedule_data), true));
                    // The merge preference defaults to true, which gives flag 2; turning it off
                    // gives 1. A device record with peers also sets bit 0x10000, so 2 becomes
                    // 0x10002.
                    int flags = isFullScan.booleanValue() ? 2 : 1;
                    DeviceRecord devRec = RouteDatabase.getCachedDeviceItem(rowID);

                    if (devRec != null) {
                        Set<?> peers = devRec.getPeers();
                        if (!peers.isEmpty()) {
                            flags |= 0x10000;
                        }
                    }

                    List<Track> routes = RouteDatabase.getRoutes(flags, 1, rowID, distRange, limitRange, false, false);

                    // This loop only logs each route and its waypoints and changes nothing used
                    // later; bit 4 is the waypoint flag the log labels FLAG_SCHD_START.
                    for (int j = 0; j < routes.size(); j++) {
                        Track r = routes.get(j);
                        Logger.log("Summary dateGroup: " + 1 + " title:" + AppHelper.formatDateRange(r.getStartTime() / 1000, r.getEndTime() / 1000, 1) + "  points:" + r.getCount() + " distance:" + r.getDistance(), "j");

                        Waypoint.WaypointGroup g = RouteDatabase.queryRouteWaypoints(r, limitRange, false);
                        Logger.log("result " + 1 + " title:" + AppHelper.formatDateRange(r.getStartTime() / 1000, r.getEndTime() / 1000, 1) + "  points:" + r.getCount() + " distance:" + r.getDistance() + " first waypoint Flag:" + r.getFirstFlags(), "j");

                        for (int k = 0; k < g.waypoints.size(); k++) {
                            Waypoint p = (Waypoint) g.waypoints.get(k);
                            if ((p.flags & 4) == 4) {
                                Logger.log("point idx:" + k + ", flag:FLAG_SCHD_START flag: " + p.flags + " total: " + g.waypoints.size(), "j");
                            }
                        }
                        Logger.log("route " + j + " first point flag: " + r.getFirstFlags(), "j");
                    }

                    Logger.log("TaskLoadRoute end.", "j");

                    if (routes.size() > 0) {
                        List<Track> routesForTask = routes;
                        CountDownLatch latch = new CountDownLatch(1);
                        Date date = new Date(System.currentTimeMillis());
                        DateFormat dateFormat = new SimpleDateFormat("HHmmss", Locale.getDefault());

                        Track firstRoute = routesForTask.get(0);
                        // The name joins uniqueId, the first route's formatted date range and the
                        // current time as HHmmss with underscores. Spaces, slashes and colons are
                        // then replaced by underscores, so "a b/c:d" becomes "a_b_c_d".
                        String files = String.format("%s_%s_%s", dev.uniqueId, AppHelper.formatDateRange(firstRoute.getStartTime() / 1000, firstRoute.getEndTime() / 1000, 1), dateFormat.format(date));
                        String[] replaces = {" ", "/", ":"};

                        for (String r : replaces) {
                            files = files.replace(r, "_");
                        }

                        String filePath = AppHelper.createTempFilePath(ctx, files, "gpx", false);
                        File file = new File(filePath);

                        // Any older file at the same temp path is deleted first, so the GPX task
                        // starts from a fresh file.
                        if (file.exists()) {
                            file.delete();
                        }

                        BackgroundExecutor taskHandler = new BackgroundExecutor();
                        ArrayList<Track> reversedRoutes = new ArrayList();

                        for (int m = 0; m < routesForTask.size(); m++) {
                            Track s = routesForTask.get(m);
                            // Inserting at index 0 reverses the route order. Each copy takes the
                            // session id of its first waypoint; a route left with none is skipped.
                            if (s.getWaypoints() == null || s.getWaypoints().isEmpty()) {
                                continue;
                            }
                            reversedRoutes.add(0, new Track(s.getId(), s.getLabel(), ((Waypoint) s.getWaypoints().get(0)).sessionId, s.getStartTime(), s.getEndTime(), s.getCount(), s.getDistance(), false));
                        }

                        // Blocks until the GpxExportTask callback counts the latch down. The file
                        // path is then recorded whenever it is non-empty.
                        taskHandler.execute(new GpxExportTask(dev, reversedRoutes, filePath, 1), new TaskCallback(8, null, latch));

                        try {
                            latch.await();
                            Logger.log("startExportGPX end...", "j");
                        } catch (InterruptedException e) {
                            throw e;
                        }

                        if (!TextUtils.isEmpty(filePath)) {
                            exportedFiles.add(filePath);
                        }
                    }
                }
            }

            // Each device, exported or not, is followed by a 3-second pause, so n devices add
            // about 3n seconds.
            try {
                Thread.sleep(3000L);
            } catch (InterruptedException e) {
                throw e;
            } catch (Exception e) {
                Logger.error("Exception: ", e, "j");
            }
        }

        // Zipping logic
        File targetDir = AppHelper.getExternalDir(ctx, "AllData");
        Logger.log("folderPath: " + targetDir, "j");
        // The AllData folder is emptied before the new archive is written into it.
        FileUtil.clearFolder(targetDir);

        File externalDir = AppHelper.getExternalDir(ctx, "AllData");
        // Slashes in the formatted date are replaced so the archive name contains no path
        // separators.
        String dateAndTime = AppHelper.formatDate(System.currentTimeMillis() / 1000).replace("/", "_");
        File zip = new File(externalDir, String.format("%s_%s.zip", "AllData", dateAndTime));

        // The exported files are passed to the zip step by path; an empty list still reaches
        // zipFiles.
        String[] files = (String[]) exportedFiles.toArray(new String[exportedFiles.size()]);

        try {
            Logger.log("start zip: " + files + " =>" + zip.getAbsolutePath(), "j");
            GeoMath.zipFiles(zip.getAbsolutePath(), files);
            Logger.log("end zip: " + zip.getAbsolutePath(), "j");

            // Setting final results
            ret.outputDirPath = externalDir.getAbsolutePath();
            ret.outputFilePath = zip.getAbsolutePath();
            ret.errorCode = 0;

        } catch (Exception e) {
            // A zip failure returns -1 at once, skipping the success message and the final pause.
            Logger.error("Exception: ", e, "j");
            ret.errorCode = -1;
            return ret;
        }

        Logger.log("end export...", "j");
        // Posts full progress with the success text, then waits one second before returning the
        // result.
        this.mainHandler.post(new ProgressUpdater(this, ctx.getString(R.string.str_msg_export_successfully), 1.0f));

        try {
            Thread.sleep(1000L);
        } catch (Exception e) {
            Logger.error("Exception: ", e, "j");
        }

        return ret;
    }

    public ExportAllTask(Context ctx) {
        this.context = ctx;
    }
}
