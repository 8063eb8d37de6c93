package com.pelvador.igotugps.ui.route;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.n_2;

import app.device2.BackgroundExecutor;
import app.database.Track;
import app.database.Waypoint;

import com.pelvador.igotugps.R;

import java.util.List;

import dataview.RouteLoadRequest;
import dataview.ViewModelCallback;

/**
 * Holds route list state for one device; every n_2 field is an observable state that the
 * background callbacks update.
 */
public final class RouteViewModel extends AndroidViewModel {

    public String deviceId;
    public int deviceRowId;
    public final Context context;

    public final n_2<List<Track>> routesData;

    public final n_2<Boolean> loadingState;
    public final n_2<List<Waypoint>> pointsData;
    public final n_2<Boolean> savingState;
    public final n_2<Boolean> deletingState;
    public final n_2<Boolean> updatingState;

    public final n_2<GpxExportTask.ExportResult> exportState;
    public final n_2<RouteExportTask.ExportResult> importState;

    /**
     * Stores the device, marks loading, then loads its routes in the background; the callback with
     * code 0 delivers the result.
     */
    public final void loadRoutes(int deviceRowId, String deviceId) {
        this.deviceRowId = deviceRowId;
        this.deviceId = deviceId;
        this.loadingState.h(Boolean.TRUE);
        String deviceId1 = this.deviceId;
        int deviceRowId1 = this.deviceRowId;
        Context ctx = this.context;
        SharedPreferences pref = ctx.getSharedPreferences(ctx.getString(R.string.key_root_preference), 0);
        // Merging schedule data is on by default when the preference has never been set.
        Boolean mergeScheduleData = pref
                .getBoolean(ctx.getString(R.string.key_merge_schedule_data), true);
        BackgroundExecutor executor = new BackgroundExecutor();
        RouteLoadRequest req = new RouteLoadRequest(deviceId1, deviceRowId1,
                mergeScheduleData);

        ViewModelCallback callback = new ViewModelCallback(this, 0);

        executor.execute(req, callback);
    }

    public RouteViewModel(Application application) {
        super(application);
        this.deviceRowId = 0;

        this.routesData = new n_2<>();
        this.loadingState = new n_2<>();
        this.pointsData = new n_2<>();
        this.savingState = new n_2<>();
        this.deletingState = new n_2<>();
        this.updatingState = new n_2<>();
        this.exportState = new n_2<>();
        this.importState = new n_2<>();
        // The application context is kept so the model does not hold on to an activity.
        context = application.getApplicationContext();
        // Both flags start false so observers and the busy check in the list see a defined value.
        savingState.h(Boolean.FALSE);
        loadingState.h(Boolean.FALSE);
    }
}
