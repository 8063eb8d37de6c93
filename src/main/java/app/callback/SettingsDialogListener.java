package app.callback;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.pelvador.igotugps.ui.home.HomeFragment;
import com.pelvador.igotugps.ui.scanmap.GW1ScanMapActivity;
import com.pelvador.igotugps.ui.scanmap.ScanMapActivity;
import com.pelvador.igotugps.ui.scanwizard.SWInitialFragment;
import com.pelvador.igotugps.ui.scanwizard.SWScanFragment;

import app.selsara.SelsaRaFragment;

public final class SettingsDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final boolean showSettings;
    public final Object target;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
            case 0: {
                final GW1ScanFragment fragment = (GW1ScanFragment) target;
                fragment.onPermissionButton(showSettings);
                return;
            }
            case 1: {
                final SelsaRaFragment fragment = (SelsaRaFragment) target;
                int zero = SelsaRaFragment.ZERO;
                if (showSettings) {
                    fragment.startConnect();
                    return;
                }
                Uri fromParts = Uri.fromParts("package", fragment.m0().getPackageName(), null);
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(fromParts);
                fragment.w0(intent);
                return;
            }
            case 2: {
                final HomeFragment fragment = (HomeFragment) target;
                int stateNone = HomeFragment.STATE_NONE;
                if (showSettings) {
                    fragment.startScan();
                    return;
                }
                Uri fromParts = Uri.fromParts("package", fragment.m0().getPackageName(), null);
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(fromParts);
                fragment.w0(intent);
                return;
            }
            case 3: {
                final GW1ScanMapActivity activity = (GW1ScanMapActivity) target;
                int placeholder = GW1ScanMapActivity.PLACEHOLDER;
                if (showSettings) {
                    activity.startConnect();
                    return;
                }
                Uri fromParts = Uri.fromParts("package", activity.getPackageName(), null);
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(fromParts);
                activity.startActivity(intent);
                return;
            }
            case 4: {
                final ScanMapActivity activity = (ScanMapActivity) target;
                int zero = ScanMapActivity.ZERO;
                if (showSettings) {
                    activity.startScan();
                    return;
                }
                Uri fromParts = Uri.fromParts("package", activity.getPackageName(), null);
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(fromParts);
                activity.startActivity(intent);
                return;
            }
            case 5: {
                final SWInitialFragment fragment = (SWInitialFragment) target;
                int none = SWInitialFragment.NONE;
                if (showSettings) {
                    if (fragment.checkReady()) {
                        fragment.navigateToScan();
                        return;
                    }
                    return;
                }
                fragment.w0(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + fragment.m0().getPackageName())));
                return;
            }
            default: {
                final SWScanFragment fragment = (SWScanFragment) target;
                int none = SWScanFragment.NONE;
                if (showSettings) {
                    fragment.startScan();
                    return;
                }
                Uri fromParts = Uri.fromParts("package", fragment.m0().getPackageName(), null);
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(fromParts);
                fragment.w0(intent);
                return;
            }
        }
    }

    public SettingsDialogListener(Object target, boolean showSettings, int kind) {
        this.kind = kind;
        this.target = target;
        this.showSettings = showSettings;
    }
}
