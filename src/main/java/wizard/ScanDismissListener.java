package wizard;

import android.content.DialogInterface;

import com.pelvador.igotugps.ui.scanwizard.SWScanFragment;

/**
 * Clears the scan step's dialog field when its dialog closes: kind 0 the location prompt, 1 the
 * permission prompt, so the next check may show one again.
 */
public final class ScanDismissListener implements DialogInterface.OnDismissListener {
    public final SWScanFragment fragment;
    public final int kind;

    public ScanDismissListener(SWScanFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (kind == 0) {
            fragment.locationDialog = null;
        } else {
            fragment.settingsDialog = null;
        }
    }
}
