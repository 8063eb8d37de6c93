package app.callback;

import android.content.DialogInterface;
import android.content.Intent;

import com.pelvador.igotugps.ui.home.HomeFragment;
import com.pelvador.igotugps.ui.scanmap.GW1ScanMapActivity;
import com.pelvador.igotugps.ui.scanmap.ScanMapActivity;
import com.pelvador.igotugps.ui.scanwizard.SWInitialFragment;
import com.pelvador.igotugps.ui.scanwizard.SWScanFragment;

import androidx.fragment.app.e_2;
import androidx.fragment.app.f_2;

import ble.BleManager;

import app.selsara.SelsaRaFragment;

public final class LocationSettingsListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final BleManager host;
    public final Object target;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
            case 0: {
                GW1ScanFragment fragment = (GW1ScanFragment) target;
                fragment.onLocationButton();
                return;
            }
            case 1: {
                e_2 fragment = (SelsaRaFragment) target;
                int zero = SelsaRaFragment.ZERO;
                f_2 activity = fragment.p();
                Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                activity.startActivityForResult(intent, 502);
                return;
            }
            case 2: {
                e_2 fragment = (HomeFragment) target;
                int stateNone = HomeFragment.STATE_NONE;
                f_2 activity = fragment.p();
                Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                activity.startActivityForResult(intent, 502);
                return;
            }
            case 3: {
                GW1ScanMapActivity activity = (GW1ScanMapActivity) target;
                int placeholder = GW1ScanMapActivity.PLACEHOLDER;
                activity.startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 502);
                return;
            }
            case 4: {
                ScanMapActivity activity = (ScanMapActivity) target;
                int zero = ScanMapActivity.ZERO;
                activity.startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 502);
                return;
            }
            case 5: {
                e_2 fragment = (SWInitialFragment) target;
                int none = SWInitialFragment.NONE;
                f_2 activity = fragment.p();
                Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                activity.startActivityForResult(intent, 502);
                return;
            }
            default: {
                SWScanFragment fragment = (SWScanFragment) target;
                int none = SWScanFragment.NONE;
                fragment.x0(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 502);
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
