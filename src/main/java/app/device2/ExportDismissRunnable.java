/*
 * Run after the export-failed message: it tells the parent fragment, if it implements
 * ExportCallback, that the export was dismissed, then closes the export dialog.
 */
package app.device2;

public final class ExportDismissRunnable implements Runnable {
    public final ExportDataDialogFragment owner;

    @Override
    public final void run() {
        androidx.fragment.app.Fragment fragment = this.owner.getParentFragment();
        if (fragment instanceof ExportDataDialogFragment.ExportCallback) {
            ((ExportDataDialogFragment.ExportCallback) fragment).onExportDismissed();
        }
        this.owner.dialog.dismiss();
    }

    public ExportDismissRunnable(ExportDataDialogFragment fragment) {
        this.owner = fragment;
    }
}
