/*
 * Runs the route list's background jobs through BackgroundExecutor, each paired with a
 * ViewModelCallback carrying a job code. The codes are 0 for the route load here, 1 for the point
 * load the adapter starts, 2 for CSV export and 3 for GPX export. Before each job starts, its own
 * busy flag is set to TRUE: loadingState for routes, savingState for points, updatingState for CSV
 * and deletingState for GPX. setValue requires the main thread, so these starters must be called
 * from it. The getters hand out the same objects typed as read-only LiveData.
 */
package com.pelvador.igotugps.ui.route;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.device2.BackgroundExecutor;
import app.database.Track;
import app.database.Waypoint;
import app.device.DeviceInfo;
import app.gps.util.AppHelper;

import com.pelvador.igotugps.R;

import java.util.ArrayList;
import java.util.List;

import dataview.RouteLoadRequest;
import dataview.ViewModelCallback;

/**
 * Holds route list state for one device; every MutableLiveData field is an observable state that
 * the background callbacks update.
 */
public final class RouteViewModel extends AndroidViewModel {

    /**
     * Stored by loadRoutes; deviceRowId stays 0 until then.
     */
    public String deviceId;
    public int deviceRowId;
    public final Context context;

    public final MutableLiveData<List<Track>> routesData;

    public final MutableLiveData<Boolean> loadingState;
    public final MutableLiveData<List<Waypoint>> pointsData;
    public final MutableLiveData<Boolean> savingState;
    public final MutableLiveData<Boolean> deletingState;
    public final MutableLiveData<Boolean> updatingState;

    public final MutableLiveData<GpxExportTask.ExportResult> exportState;
    public final MutableLiveData<RouteExportTask.ExportResult> importState;

    /**
     * Records the device, reads the merge-schedule preference (true when never set) and queues a
     * RouteLoadRequest for that device with callback code 0.
     */
    public final void loadRoutes(int deviceRowId, String deviceId) {
        this.deviceRowId = deviceRowId;
        this.deviceId = deviceId;
        this.loadingState.setValue(Boolean.TRUE);
        String deviceId1 = this.deviceId;
        int deviceRowId1 = this.deviceRowId;
        Context ctx = this.context;
        // Preferences come from the file named by key_root_preference, private to the app.
        SharedPreferences pref = ctx.getSharedPreferences(ctx.getString(R.string.key_root_preference), Context.MODE_PRIVATE);
        Boolean mergeScheduleData = pref
                .getBoolean(ctx.getString(R.string.key_merge_schedule_data), true);
        BackgroundExecutor executor = new BackgroundExecutor();
        RouteLoadRequest req = new RouteLoadRequest(deviceId1, deviceRowId1,
                mergeScheduleData);

        ViewModelCallback callback = new ViewModelCallback(this, 0);

        executor.execute(req, callback);
    }

    public LiveData<List<Track>> getRoutes() {
        return routesData;
    }

    public LiveData<Boolean> getLoadingState() {
        return loadingState;
    }

    public LiveData<List<Waypoint>> getPoints() {
        return pointsData;
    }

    public LiveData<Boolean> getSavingState() {
        return savingState;
    }

    public LiveData<Boolean> getDeletingState() {
        return deletingState;
    }

    public LiveData<Boolean> getUpdatingState() {
        return updatingState;
    }

    public LiveData<GpxExportTask.ExportResult> getExportState() {
        return exportState;
    }

    public LiveData<RouteExportTask.ExportResult> getImportState() {
        return importState;
    }

    /**
     * Writes the routes to a GPX file in the temp folder in the background; the callback with
     * code 3 delivers the result.
     */
    public final void exportGpx(DeviceInfo device, List<Track> routes, int routeType) {
        // deletingState, not updatingState, marks the GPX export as running; exportCsv uses
        // updatingState.
        deletingState.setValue(Boolean.TRUE);
        String path = AppHelper.createTempFilePath(context, device.uniqueId, "gpx", true);
        // The routes are copied, so later changes to the caller's list, such as an adapter
        // removal, do not reach the export.
        new BackgroundExecutor().execute(new GpxExportTask(device, new ArrayList<>(routes), path, routeType),
                new ViewModelCallback(this, 3));
    }

    /**
     * Writes the routes' points to a CSV file in the temp folder in the background; the callback
     * with code 2 delivers the result.
     */
    public final void exportCsv(DeviceInfo device, List<Track> routes, int routeType) {
        updatingState.setValue(Boolean.TRUE);
        String path = AppHelper.createTempFilePath(context, device.uniqueId, "csv", true);
        new BackgroundExecutor().execute(new RouteExportTask(device, new ArrayList<>(routes), path),
                new ViewModelCallback(this, 2));
    }

    public RouteViewModel(Application application) {
        super(application);
        this.deviceRowId = 0;

        this.routesData = new MutableLiveData<>();
        this.loadingState = new MutableLiveData<>();
        this.pointsData = new MutableLiveData<>();
        this.savingState = new MutableLiveData<>();
        this.deletingState = new MutableLiveData<>();
        this.updatingState = new MutableLiveData<>();
        this.exportState = new MutableLiveData<>();
        this.importState = new MutableLiveData<>();
        // The application context lives as long as the process, so the view model keeps no
        // reference to an activity.
        context = application.getApplicationContext();
        // Only savingState and loadingState start with a value; the other LiveData fields hold
        // null until a callback sets them, and the adapter unboxes savingState directly.
        savingState.setValue(Boolean.FALSE);
        loadingState.setValue(Boolean.FALSE);
    }
}
