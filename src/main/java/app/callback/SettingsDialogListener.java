/*
 * Handles a button press on a permission dialog by passing a canAskAgain flag, fixed at
 * construction, to the screen chosen by kind. Most kinds hand the flag to the screen's
 * onPermissionButton. Kinds 1 and 2 decide here: they either restart the screen's connect or scan,
 * or open the app's system details page.
 */
package app.callback;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.pelvador.igotugps.ui.home.HomeFragment;
import com.pelvador.igotugps.ui.scanmap.BaseScanMapActivity;
import com.pelvador.igotugps.ui.scanwizard.SWInitialFragment;
import com.pelvador.igotugps.ui.scanwizard.SWScanFragment;

import app.selsara.SelsaRaFragment;

public final class SettingsDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    /**
     * Set when the listener is built; pressing the button does not recompute it.
     */
    public final boolean canAskAgain;
    public final Object target;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Kinds 3 and 4 share the BaseScanMapActivity branch; any kind above 5 expects an
        // SWScanFragment.
        switch (kind) {
            case 0: {
                final GW1ScanFragment fragment = (GW1ScanFragment) target;
                fragment.onPermissionButton(canAskAgain);
                return;
            }
            case 1: {
                final SelsaRaFragment fragment = (SelsaRaFragment) target;
                // True retries the connection. False builds a package URI from this app's package
                // name and opens the system application details screen for it.
                if (canAskAgain) {
                    fragment.startConnect();
                    return;
                }
                Uri fromParts = Uri.fromParts("package", fragment.requireActivity().getPackageName(), null);
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(fromParts);
                fragment.startActivity(intent);
                return;
            }
            case 2: {
                final HomeFragment fragment = (HomeFragment) target;
                // Same choice as kind 1, with startScan as the retry.
                if (canAskAgain) {
                    fragment.startScan();
                    return;
                }
                Uri fromParts = Uri.fromParts("package", fragment.requireActivity().getPackageName(), null);
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(fromParts);
                fragment.startActivity(intent);
                return;
            }
            case 3:
            case 4: {
                final BaseScanMapActivity activity = (BaseScanMapActivity) target;
                activity.onPermissionButton(canAskAgain);
                return;
            }
            case 5: {
                final SWInitialFragment fragment = (SWInitialFragment) target;
                fragment.onPermissionButton(canAskAgain);
                return;
            }
            default: {
                final SWScanFragment fragment = (SWScanFragment) target;
                fragment.onPermissionButton(canAskAgain);
                return;
            }
        }
    }

    public SettingsDialogListener(Object target, boolean canAskAgain, int kind) {
        this.kind = kind;
        this.target = target;
        this.canAskAgain = canAskAgain;
    }
}
