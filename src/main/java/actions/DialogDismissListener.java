package actions;

import android.content.DialogInterface;

import com.pelvador.igotugps.ui.home.HomeFragment;

/**
 * Forgets the home screen's location dialog (kind 0) or permission dialog (kind 1) once it is
 * dismissed, so the next check may show it again.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final HomeFragment fragment;
    public final int kind;

    public DialogDismissListener(HomeFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        if (kind == 0) {
            fragment.locationDialog = null;
        } else {
            fragment.permissionDialog = null;
        }
    }
}
