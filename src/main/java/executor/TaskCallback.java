package executor;

import app.device2.BackgroundExecutor;
import log.Logger;

import com.pelvador.igotugps.ui.home.ExportAllTask;
import com.pelvador.igotugps.ui.home.Gw1ExportTask;
import com.pelvador.igotugps.ui.route.GpxExportTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Hands a file export's end back to ExportAllTask, which waits for it on the latch: kind 2 a GW1
 * export, whose archive path goes into the reference; kind 8 a tracker's GPX export.
 */
public final class TaskCallback implements BackgroundExecutor.ResultCallback<Object> {
    public final int kind;
    public final AtomicReference<String> path;
    public final CountDownLatch latch;

    public TaskCallback(int kind, AtomicReference<String> path, CountDownLatch latch) {
        this.kind = kind;
        this.path = path;
        this.latch = latch;
    }

    @Override
    public final void onResult(Object result) {
        if (kind == 2) {
            Gw1ExportTask.ExportResult exportResult = (Gw1ExportTask.ExportResult) result;
            Logger.log("TaskExportGW1:" + exportResult, "j");
            if (exportResult != null) {
                path.set(exportResult.outputFilePath);
            }
        } else {
            GpxExportTask.ExportResult exportResult = (GpxExportTask.ExportResult) result;
            Logger.log("TaskExportGpx:" + exportResult, "j");
        }
        latch.countDown();
    }
}
