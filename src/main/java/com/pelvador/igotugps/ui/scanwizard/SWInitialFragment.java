/*
 * Gates the wizard's first step on Bluetooth and location being ready, then moves to the scan
 * step. The next button calls checkReady, which does one of three things. It asks the shared
 * BleManager to turn Bluetooth on, or it shows a location-services dialog, or it requests the
 * permissions carried by a BleException. It returns true only when none of these was needed. Each
 * prompt comes back through onRequestPermissionsResult, onActivityResult or a dialog button, and
 * these call checkReady again or go straight to navigateToScan. The single dialog field holds
 * whichever prompt was built, so a second one is not created while it is set.
 */
package com.pelvador.igotugps.ui.scanwizard;

import app.pedometer.AddressConverter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.BleEnableCallback;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import ble.BleManager;

import errors.BleException;

import app.state.BleManagerHolder;

import com.pelvador.igotugps.R;

import wizard.InitialDismissListener;
import wizard.InitialViewModel;

public class SWInitialFragment extends Fragment {
    public static final int NONE = 0;
    /**
     * Used as the request code for permissions asked inside checkReady. onActivityResult also
     * matches it for the enable screen, so one number is checked in both callbacks.
     */
    private static final int BLE_ENABLE_REQUEST = 500;
    /**
     * Only onLocationButton starts an activity with this code, so a result under it always means a
     * return from the location settings screen.
     */
    private static final int BLE_LBS_SETTINGS_REQUEST = 502;

    public AlertDialog dialog;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Stays NONE when neither of the two checked permissions is in the refused request, and
        // then no dialog is shown.
        int resource = NONE;
        if (requestCode == BLE_ENABLE_REQUEST && grantResults.length > 0) {
            // Only the first result is read; an interrupted request with empty arrays is ignored.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (checkReady()) navigateToScan();
            } else {
                // Read before the dialog is built. True means the system can still ask, so the
                // button retries. False means it cannot, so the button opens this app's settings
                // page.
                boolean showRationale = requireActivity().shouldShowRequestPermissionRationale(permissions[0]);
                // BLUETOOTH_CONNECT is tested before ACCESS_FINE_LOCATION, so a request holding
                // both shows the nearby-devices message.
                if (AddressConverter.contains(permissions, Manifest.permission.BLUETOOTH_CONNECT)) {
                    resource = R.string.perm_nearby_blescan;
                } else if (AddressConverter.contains(permissions, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    resource = R.string.perm_lbs_blescan;
                }
                // A dialog already held in the field, from either prompt, stops a new one from
                // being built.
                if (resource != NONE && dialog == null) {
                    int resId = showRationale ? android.R.string.ok : R.string.str_title_settings;
                    String btnText = getString(resId);
                    dialog = new AlertDialog.Builder(getActivity())
                            .setMessage(resource)
                            .setCancelable(true)
                            .setPositiveButton(btnText, (d, which) -> onPermissionButton(showRationale))
                            .setOnDismissListener(new InitialDismissListener(this, 1))
                            .show();
                }
            }
        }
    }

    //Check conditions to be ready to scan
    public Boolean checkReady() {
        // The checks run in a fixed order: Bluetooth first, then location. A BleException thrown
        // anywhere in the block turns into a permission request under BLE_ENABLE_REQUEST.
        BleManager bleManager = BleManagerHolder.manager;
        try {
            if (!bleManager.isBluetoothEnabled()) {
                // Returns false without waiting for Bluetooth to come on. Moving on needs a later
                // result or a new tap.
                bleManager.enableBluetooth(new BleEnableCallback(this));
                return false;
            }
            if (!BleManager.isLocationEnabled()) {
                // While a dialog is held, the caller still gets false but no second dialog is
                // shown.
                if (dialog != null) return false;
                dialog = new AlertDialog.Builder(getActivity())
                        .setCancelable(false)
                        .setTitle(R.string.location_service)
                        .setMessage(R.string.lbs_enable_blescan)
                        .setPositiveButton(android.R.string.ok, (d, which) -> onLocationButton())
                        .setOnDismissListener(new InitialDismissListener(this, 0))
                        .show();
                return false;
            }
        } catch (BleException exception) {
            requestPermissions(exception.permissions, BLE_ENABLE_REQUEST);
            return false;
        }
        return true;
    }

    // the permission prompt's button (SettingsDialogListener kind 5): check again while the
    // rationale may show, else the app's settings page
    public void onPermissionButton(boolean canAskAgain) {
        if (canAskAgain) {
            if (checkReady()) navigateToScan();
            return;
        }
        // "package:" plus this app's package name addresses its own details page, where a
        // permission refused for good can be granted by hand.
        startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + requireContext().getPackageName())));
    }

    // the location prompt's button (LocationSettingsListener kind 5)
    public void onLocationButton() {
        startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), BLE_LBS_SETTINGS_REQUEST);
    }

    public void navigateToScan() {
        // Looks up the nav host in the hosting activity, so the fragment must be attached when
        // this runs.
        NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);

        navController.navigate(R.id.action_nav_scan_wizard_initial_to_nav_scan_wizard_scan, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes other than these two are ignored.
        switch (requestCode) {
            case BLE_ENABLE_REQUEST:
                // A RESULT_OK from the enable screen goes straight to the scan screen without
                // calling checkReady again. The settings screen reports no result, so
                // BLE_LBS_SETTINGS_REQUEST moves on only when location is now on, and a user who
                // left it off is not prompted again.
                if (resultCode == Activity.RESULT_OK) navigateToScan();
                break;
            case BLE_LBS_SETTINGS_REQUEST:
                if (BleManager.isLocationEnabled() && checkReady()) navigateToScan();
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        InitialViewModel initialViewModel = new ViewModelProvider(this).get(InitialViewModel.class);

        View root = inflater.inflate(R.layout.fragment_scan_wizard_initial, container, false);
        Button btn_next = (Button) root.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A false result means checkReady has already started a prompt, so the tap does
                // nothing more here.
                if (checkReady()) navigateToScan();
            }
        });
        return root;
    }
}
