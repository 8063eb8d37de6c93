package wizard;

import android.content.DialogInterface;

import com.pelvador.igotugps.ui.scanwizard.SWInitialFragment;

/**
 * Clears the first wizard step's dialog when it closes (kind 0 the location prompt, 1 the
 * permission prompt: both are held in the same field), so the next check may show one again.
 */
public final class InitialDismissListener implements DialogInterface.OnDismissListener {
    public final SWInitialFragment fragment;
    public final int kind;

    public InitialDismissListener(SWInitialFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        fragment.dialog = null;
    }
}
