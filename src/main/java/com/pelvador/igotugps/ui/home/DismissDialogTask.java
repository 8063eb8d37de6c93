package com.pelvador.igotugps.ui.home;

import androidx.fragment.app.Fragment;

/**
 * Closes the export-all dialog once its failure message has been read, and tells the fragment that
 * showed it.
 */
public final class DismissDialogTask implements Runnable {
    public final ExportDataFragment fragment;

    public DismissDialogTask(ExportDataFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        Fragment parent = fragment.getParentFragment();
        if (parent instanceof ExportDataFragment.ExportListener) {
            ((ExportDataFragment.ExportListener) parent).onExportFinished();
        }
        fragment.dialog.dismiss();
    }
}
