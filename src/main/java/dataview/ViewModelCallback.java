/*
 * Result callback for RouteViewModel background tasks; type, fixed at construction, picks how the
 * result is read and which pair of model fields receives it. Type 0 sets routesData then
 * loadingState, 1 pointsData then savingState, 2 importState then updatingState, and any other
 * value exportState then deletingState, each flag going false.
 */
package dataview;

import app.device2.BackgroundExecutor;

import com.pelvador.igotugps.ui.route.GpxExportTask;
import com.pelvador.igotugps.ui.route.RouteExportTask;
import com.pelvador.igotugps.ui.route.RouteViewModel;

import log.Logger;

import java.util.List;

public final class ViewModelCallback implements BackgroundExecutor.ResultCallback {
    public final int type;
    public final RouteViewModel viewModel;

    @Override
    public final void onResult(Object result) {
        switch (type) {
            case 0: {
                // Each case casts the result to the type it expects, so a type number that does
                // not match the task's result throws ClassCastException.
                List waypoints = (List) result;
                RouteViewModel viewModel = this.viewModel;
                Logger.info("loadData:" + waypoints, "b");
                // The data is set before its flag goes false.
                viewModel.routesData.setValue(waypoints);
                viewModel.loadingState.setValue(false);
                break;
            }

            case 1: {
                List points = (List) result;
                RouteViewModel viewModel = this.viewModel;
                Logger.info("loadRouteWaypoint count:" + points.size(), "b");
                viewModel.pointsData.setValue(points);
                viewModel.savingState.setValue(false);
                break;
            }

            case 2: {
                RouteExportTask.ExportResult importResult =
                        (RouteExportTask.ExportResult) result;
                RouteViewModel viewModel = this.viewModel;
                Logger.info("TaskExportCsv:" + importResult, "b");

                viewModel.importState.setValue(importResult);
                viewModel.updatingState.setValue(false);
                break;
            }

            // Any type outside 0 to 2, such as 3, lands here and expects a GpxExportTask result.
            default: {
                GpxExportTask.ExportResult exportResult =
                        (GpxExportTask.ExportResult) result;
                RouteViewModel viewModel = this.viewModel;
                Logger.info("TaskExportGpx:" + exportResult, "b");

                viewModel.exportState.setValue(exportResult);
                viewModel.deletingState.setValue(false);
                break;
            }

        }
    }

    public ViewModelCallback(RouteViewModel viewModel, int type) {
        this.type = type;
        this.viewModel = viewModel;
    }
}
