package actions;

import app.device2.BackgroundExecutor;

import com.pelvador.igotugps.ui.home.GpxImportTask;
import com.pelvador.igotugps.ui.home.HomeViewModel;

/**
 * The home screen's background results: kind 0 a device removed (RemoveTask), kind 1 a GPX file
 * read (GpxImportTask), which the fragment then stores or reports.
 */
public final class TaskCallback implements BackgroundExecutor.ResultCallback<Object> {
    public final HomeViewModel viewModel;
    public final int kind;

    public TaskCallback(HomeViewModel viewModel, int kind) {
        this.viewModel = viewModel;
        this.kind = kind;
    }

    @Override
    public final void onResult(Object result) {
        if (kind == 0) {
            viewModel.exportingFlag.setValue(Boolean.FALSE);
            viewModel.refreshLocations();
        } else {
            viewModel.renameRequest.setValue((GpxImportTask.ImportResult) result);
            viewModel.busyFlag.setValue(Boolean.FALSE);
        }
    }
}
