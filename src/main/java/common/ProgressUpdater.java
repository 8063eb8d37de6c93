package common;

import com.pelvador.igotugps.ui.home.ExportAllTask;

/**
 * Posted on the main thread by ExportAllTask: shows the device being exported and the share done
 * in the dialog that runs the task.
 */
public final class ProgressUpdater implements Runnable {
    public final ExportAllTask task;
    public final String name;
    public final float percent;

    public ProgressUpdater(ExportAllTask task, String name, float percent) {
        this.task = task;
        this.name = name;
        this.percent = percent;
    }

    @Override
    public final void run() {
        if (task.listener != null) {
            task.listener.onProgress(name, percent);
        }
    }
}
