package com.pelvador.igotugps.ui.home;

/**
 * Closes the export-all dialog once its failure message has been read.
 */
public final class DismissDialogTask implements Runnable {
    public final ExportDataFragment fragment;

    public DismissDialogTask(ExportDataFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.dialog.dismiss();
    }
}
