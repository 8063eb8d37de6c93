/*
 * Applies one DeviceInfo snapshot to the owning connect dialog, taking at most one branch by
 * info.state. State 6 with every item counted starts the download. States 7 and 8 end the connect
 * with -1 and hide the progress bar, and 8 also sets errorState to 1. State 5 with a positive
 * total updates the progress display. Any other case, including state 6 with progCount below
 * totalCount, changes nothing.
 */
package app.device2;

import android.view.View;

import com.pelvador.igotugps.R;

import app.dralania.DeviceInfo;

import java.util.Locale;

public final class DownloadProgressRunnable implements Runnable {
    public final ConnectDialogFragment.ProgressHandler progressHandler;
    public final DeviceInfo info;

    @Override
    public final void run() {
        if (this.info.state == 6 && this.info.progCount >= this.info.totalCount) {
            // Timers are stopped before any ending or download step, so they do not fire again
            // with stale state.
            this.progressHandler.owner.stopTimers();
            ConnectDialogFragment.startDownload(this.progressHandler.owner);
        } else if (this.info.state == 7) {
            this.progressHandler.owner.stopTimers();
            this.progressHandler.owner.finishConnect(-1);
            this.progressHandler.owner.progressBar.setVisibility(View.GONE);
        } else if (this.info.state == 8) {
            this.progressHandler.owner.stopTimers();
            this.progressHandler.owner.errorState = 1;
            this.progressHandler.owner.finishConnect(-1);
            this.progressHandler.owner.progressBar.setVisibility(View.GONE);
        } else if (this.info.state == 5 && this.info.totalCount > 0) {
            // For example, progCount 3 and totalCount 8 give 37.5. The bar gets 37 because the int
            // cast truncates, and the title shows 37.50%.
            double doubleValue = (((double) this.info.progCount) / ((double) this.info.totalCount)) * 100.0d;
            this.progressHandler.owner.progressBar.setMax(100);
            this.progressHandler.owner.progressBar.setVisibility(View.VISIBLE);
            this.progressHandler.owner.progressBar.setProgress((int) doubleValue);
            // Locale.US keeps a period as the decimal mark in the title, whatever the device's
            // locale.
            this.progressHandler.owner.titleView.setText(String.format(Locale.US, "%s%s (%.2f%%)", new Object[]{this.progressHandler.owner.getString(R.string.str_title_download), "…", Double.valueOf(doubleValue)}));
        }
    }

    public DownloadProgressRunnable(ConnectDialogFragment.ProgressHandler handler, DeviceInfo devInfo) {
        this.progressHandler = handler;
        this.info = devInfo;
    }
}
