/*
 * Handles a button press on a location dialog by forwarding it to one of several screens, chosen
 * by kind. The target is stored untyped and cast in the matching branch. Two kinds open the system
 * location settings directly instead of calling the screen.
 */
package app.callback;

import android.content.DialogInterface;
import android.content.Intent;

import com.pelvador.igotugps.ui.home.HomeFragment;
import com.pelvador.igotugps.ui.scanmap.BaseScanMapActivity;
import com.pelvador.igotugps.ui.scanwizard.SWInitialFragment;
import com.pelvador.igotugps.ui.scanwizard.SWScanFragment;

import androidx.fragment.app.Fragment;

import ble.BleManager;

import app.selsara.SelsaRaFragment;

public final class LocationSettingsListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final BleManager host;
    public final Object target;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Kinds 3 and 4 both expect a BaseScanMapActivity; any kind above 5 expects an
        // SWScanFragment.
        switch (kind) {
            case 0: {
                GW1ScanFragment fragment = (GW1ScanFragment) target;
                fragment.onLocationButton();
                return;
            }
            case 1: {
                Fragment fragment = (SelsaRaFragment) target;
                // Started for a result with request code 502, so the return from the settings
                // screen reaches this fragment's onActivityResult with that code.
                Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                fragment.startActivityForResult(intent, 502);
                return;
            }
            case 2: {
                // Same as kind 1, but for a HomeFragment.
                Fragment fragment = (HomeFragment) target;
                Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                fragment.startActivityForResult(intent, 502);
                return;
            }
            case 3:
            case 4: {
                BaseScanMapActivity activity = (BaseScanMapActivity) target;
                activity.onLocationButton();
                return;
            }
            case 5: {
                SWInitialFragment fragment = (SWInitialFragment) target;
                fragment.onLocationButton();
                return;
            }
            default: {
                SWScanFragment fragment = (SWScanFragment) target;
                fragment.onLocationButton();
                return;
            }
        }
    }

    public LocationSettingsListener(Object target, BleManager bleManager, int kind) {
        this.kind = kind;
        this.target = target;
        this.host = bleManager;
    }
}
