/*
 * Runs the wizard's scan step, from finding trackers to connecting to the chosen one. onCreateView
 * builds the list and binds IGotUService; once connected, the fragment registers bleCallback and
 * starts a scan through the service. Found devices are queued in pendingDevices by the callback
 * and moved into the adapter every two seconds by RefreshTask on the UI thread. Scan start and
 * finish events switch the progress bar, the title and the action button's label. The action
 * button rescans or cancels a running scan. Once a row is tapped it stops the scan and opens a
 * ConnectDialogFragment, whose success callback stores the device and its storage status in
 * DeviceRepository and finishes the activity.
 */
package com.pelvador.igotugps.ui.scanwizard;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import log.Logger;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.BleEnableCallback;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.callback.ScanViewModel;
import app.device.DeviceInfo;
import app.device2.ConnectDialogFragment;
import app.dralania.DeviceSettings;
import app.dralania.GtwProfile;
import app.dfu.AdvStore;
import app.dfu.GtClientService;
import app.dfu.ZaldezaDfuFeature;
import app.dfu.MemoryUsage;
import app.dfu.TrackerSettings;
import app.ble.profile.BleClientProfile;
import app.pedometer.AddressConverter;

import ble.BleDevice;
import ble.BleManager;
import ble.BluetoothState;
import ble.ScanResultEvent;

import app.messaging.BleScanListener;

import errors.BleException;

import app.state.BleManagerHolder;

import bitset.ConfigMarker;

import com.pelvador.igotugps.R;
import com.pelvador.service.IGotUService;

import binding.DeviceDetailBaseBinding;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;


import device.store.DeviceRepository;

import wizard.ScanDismissListener;

public class SWScanFragment extends Fragment implements app.device2.ConnectDialogFragment.ConnectDialogListener {
    public static final int NONE = 0;
    /**
     * Used for permissions asked inside checkReady and also matched in onActivityResult for the
     * Bluetooth enable screen.
     */
    private static final int BLE_ENABLE_REQUEST = 500;
    /**
     * Used for permissions asked by startScan and by the service through onBleException, so those
     * refusals take their own branch of onRequestPermissionsResult.
     */
    private static final int PERM_SCAN_REQUEST = 501;
    private static final int BLE_LBS_SETTINGS_REQUEST = 502;

    /**
     * Null until updateScanState first runs. After that it is true for any state of 1 or more.
     */
    public Boolean isScanning;

    public ScanViewModel viewModel;
    public DeviceDetailBaseBinding binding;
    public ScanDeviceAdapter adapter;

    /**
     * Holds the location-services dialog; checkReady builds no new one while it is set.
     */
    public AlertDialog locationDialog;
    /**
     * Holds the permission dialog; showPermissionDialog builds no new one while it is set.
     */
    public AlertDialog settingsDialog;

    public Timer scanTimer;

    /**
     * Passed with every found device to DeviceInfo.fromDeviceData.
     */
    public final app.dfu.AdvStore bleSession = new AdvStore();
    /**
     * -1 means no row is chosen. DeviceAdapterListener sets it when a row is tapped. startScan and
     * a Bluetooth-off event reset it to -1 when they clear the list.
     */
    public int selectedIndex = -1;

    public IGotUService service;
    /**
     * Set from bindService's return value in onCreateView and by the connection callbacks.
     * onDestroy unbinds only while it is true.
     */
    public boolean serviceBound = false;

    /**
     * Devices found since the last refresh, keyed by address. A device reported several times
     * between refreshes is kept once with its latest data, in first-seen order. handleScanEvent
     * writes to it while synchronized on the map itself.
     */
    public final LinkedHashMap<String, DeviceInfo> pendingDevices = new LinkedHashMap<>();

    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Logger.info("onServiceConnected", "SWScanFragment");
            // The listener is registered with the service before the scan starts, so the first
            // scan events reach bleCallback.
            service = ((IGotUService.LocalBinder) iBinder).getService();
            serviceBound = true;
            service.postDeviceTask(bleCallback);
            startScan();
        }
        @Override public void onServiceDisconnected(ComponentName componentName) {
            Logger.info("onServiceDisconnected()", "SWScanFragment");
            // Removes the listener from the service and then drops the reference, so later calls
            // that check service for null skip it.
            service.removeDeviceHandler(bleCallback);
            service = null;
            serviceBound = false;
        }
    };

    public final BleScanListener bleCallback = new BleScanListener() {
        @Override
        public void onScanResult(@NonNull ScanResultEvent event) {
            Logger.debug("onBleScanDevice event: " + event + " what: " + event.type, "SWScanFragment");
            int whatEvent = event.type;
            // Event types: 1 scan started, 2 device found, 3 scan finished, 4 scan stopped; any
            // other type is ignored.
            switch (whatEvent) {
                case 1: // scan started
                    updateScanState(1);
                    break;
                case 2: // device found
                    handleScanEvent(event);
                    break;
                case 3: // scan finished
                    updateScanState(0);
                    // When the list has rows and one is chosen, the button keeps its "next" label;
                    // otherwise it falls back to "rescan".
                    if (adapter.getItemCount() > 0 && selectedIndex != -1) return;
                    updateButtonText(NONE);
                    break;
                case 4: // scan stopped
                    updateScanState(0);
                    break;

                default: break;
            }
        }

        @Override
        public void onStateChanged(BluetoothState newState, BluetoothState oldState) {
            Logger.debug("onBleStateChanged, new=" + newState + ", old=" + oldState, "SWScanFragment");
            // Turning Bluetooth off stops the scan and empties the list and selection, because the
            // found devices cannot be reached any more.
            if (newState == BluetoothState.OFF) {
                stopScan();
                selectedIndex = -1;
                if (adapter != null) {
                    adapter.items.clear();
                    adapter.selectedPosition = -1;
                    adapter.notifyDataSetChanged();
                }
            } else if (newState == BluetoothState.ON && oldState == BluetoothState.TURNING_ON) {
                startScan();
            }
        }

        @Override
        public void onBleException(BleException exception) {
            String[] permissions = exception.permissions;
            // The answer comes back under PERM_SCAN_REQUEST.
            requestPermissions(permissions, PERM_SCAN_REQUEST);
        }
    };



    private void handleScanEvent(@NonNull ScanResultEvent event) {
        BleDevice device = event.result.device;
        // Results are dropped until onCreateView has built the adapter.
        if (adapter == null) return;
        DeviceInfo other = DeviceInfo.fromDeviceData(device, event.result, bleSession);
        Logger.debug("addDevice: " + other.toString(), "SWScanFragment");
        synchronized (pendingDevices) {
            // A later result for the same address replaces the earlier entry but keeps its place
            // in the order.
            pendingDevices.put(other.address, other);
        }
    }

    public void startScan() {
        Logger.debug("startScan", "SWScanFragment");

        try {
            // When checkReady fails it has already started its own prompt, so the old list is left
            // as it is.
            if (!checkReady()) return;

            // The old rows and the selection are cleared before the service is asked, so every
            // scan that passes checkReady starts from an empty list.
            selectedIndex = -1;
            if (adapter != null) {
                adapter.items.clear();
                adapter.selectedPosition = -1;
                adapter.notifyDataSetChanged();
            }

            // The bound service performs the scan
            if (service != null) {
                // With no bound service yet, the UI still switches to scanning. A false return
                // from the service leaves the list cleared but the scan state and label unchanged.
                if (!service.startScan(120)) return;
            }

            updateScanState(1);
            // Label index 2 makes the button read cancel while the scan runs.
            updateButtonText(2);

            // Period adapter refresh task begin
            if (scanTimer != null) {
                // Any timer from an earlier scan is cancelled first, so one refresh task runs at a
                // time.
                scanTimer.cancel();
                scanTimer.purge();
            }
            scanTimer = new Timer();
            // The first refresh runs after 200 ms, then every 2000 ms until stopScan cancels the
            // timer.
            scanTimer.schedule(new RefreshTask(), 200, 2000);

        } catch (BleException exception) {
            requestPermissions(exception.permissions, PERM_SCAN_REQUEST);
        }
    }


    public final class RefreshTask extends TimerTask {
        public RefreshTask() {}

        @Override
        public void run() {
            synchronized(pendingDevices) {
                Activity activity = getActivity();
                // A detached or destroyed activity skips this tick only; the timer keeps firing.
                if(activity == null || activity.isDestroyed()) {
                    return;
                }
                Logger.debug("TaskRefreshDeviceItem run", "SWScanFragment");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Each queued device is passed to adapter.updateItem, then the queue
                            // is cleared. If an exception stops the loop it is logged, and the
                            // queue is left uncleared for the next tick.
                            if (!pendingDevices.isEmpty()) {
                                for(Map.Entry<String, DeviceInfo> entry : pendingDevices.entrySet()) {
                                    DeviceInfo device = entry.getValue();
                                    adapter.updateItem(device);
                                }
                                pendingDevices.clear();
                            }} catch (Exception e) {
                            Logger.error("Exception: ", e, "SWScanFragment");
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        int resource = NONE;
        // PERM_SCAN_REQUEST answers the scan's own permission requests and BLE_ENABLE_REQUEST the
        // ones raised in checkReady. On refusal both show the same retry-or-settings dialog.
        if (requestCode == PERM_SCAN_REQUEST) {
            // Empty arrays mean the request was interrupted. Readiness is checked again and the
            // scan restarts if it passes.
            if (permissions.length <= 0 || grantResults.length <= 0) {
                if (checkReady()) startScan();
                return; // Cancelled
            }
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScan();
                return;
            }
            // A refusal stops any running scan and resets the button to rescan before a dialog is
            // chosen.
            stopScan();
            updateButtonText(NONE);
            boolean showRationale = requireActivity().shouldShowRequestPermissionRationale(permissions[0]);
            // The grant is read from the first result only. The message is chosen with
            // BLUETOOTH_SCAN tested first, then ACCESS_FINE_LOCATION.
            if (AddressConverter.contains(permissions, Manifest.permission.BLUETOOTH_SCAN)) {
                resource = R.string.perm_nearby_blescan;
            } else if (AddressConverter.contains(permissions, Manifest.permission.ACCESS_FINE_LOCATION)) {
                resource = R.string.perm_lbs_blescan;
            }
            if (resource == NONE) return;
            showPermissionDialog(resource, showRationale);
        } else if (requestCode == BLE_ENABLE_REQUEST) {
            if (permissions.length <= 0 || grantResults.length <= 0) {
                if (checkReady()) startScan();
                return; // Cancelled
            }
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (checkReady()) startScan();
            } else {
                stopScan();
                updateButtonText(NONE);
                boolean showRationale = requireActivity().shouldShowRequestPermissionRationale(permissions[0]);
                // In this branch BLUETOOTH_CONNECT, not BLUETOOTH_SCAN, selects the nearby-devices
                // message.
                if (AddressConverter.contains(permissions, Manifest.permission.BLUETOOTH_CONNECT)) {
                    resource = R.string.perm_nearby_blescan;
                } else if (AddressConverter.contains(permissions, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    resource = R.string.perm_lbs_blescan;
                }
                if (resource == NONE) return;
                showPermissionDialog(resource, showRationale);
            }
        }
    }

    public void showPermissionDialog(int resource, boolean showRationale) {
        if (settingsDialog == null) {
            // The button reads OK when the system can still ask, or the settings title when it
            // cannot; onPermissionButton follows the same flag.
            int resId = showRationale ? android.R.string.ok : R.string.str_title_settings;
            String btnText = getString(resId);
            settingsDialog = new AlertDialog.Builder(getActivity())
                    .setMessage(resource)
                    .setCancelable(true)
                    .setPositiveButton(btnText, (d, which) -> onPermissionButton(showRationale))
                    .setOnDismissListener(new ScanDismissListener(this, 1))
                    .show();
        }
    }

    // the permission prompt's button (SettingsDialogListener kind 6): scan again while the
    // rationale may show, else the app's settings page
    public void onPermissionButton(boolean canAskAgain) {
        if (canAskAgain) {
            startScan();
            return;
        }
        // Uri.fromParts builds the package URI for this app's details page.
        startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", requireContext().getPackageName(), null)));
    }

    // the location prompt's button (LocationSettingsListener kind 6): its result comes back here
    public void onLocationButton() {
        startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), BLE_LBS_SETTINGS_REQUEST);
    }

    // Check conditions to be ready to scan
    public Boolean checkReady() {
        // Uses the same order as the initial step: Bluetooth, then location, then any
        // BleException. Here the location dialog lives in locationDialog and dismisses through
        // ScanDismissListener with kind 0.
        BleManager bleManager = BleManagerHolder.manager;
        try {
            if (!bleManager.isBluetoothEnabled()) {
                bleManager.enableBluetooth(new BleEnableCallback(this));
                return false;
            }
            if (!BleManager.isLocationEnabled()) {
                // While a location dialog is held, no second one is built and the caller still
                // gets false.
                if (locationDialog != null) return false;
                locationDialog = new AlertDialog.Builder(getActivity())
                        .setCancelable(false)
                        .setTitle(R.string.location_service)
                        .setMessage(R.string.lbs_enable_blescan)
                        .setPositiveButton(android.R.string.ok, (d, which) -> onLocationButton())
                        .setOnDismissListener(new ScanDismissListener(this, 0))
                        .show();
                return false;
            }
        } catch (BleException exception) {
            // These permissions are answered under BLE_ENABLE_REQUEST, not PERM_SCAN_REQUEST.
            requestPermissions(exception.permissions, BLE_ENABLE_REQUEST);
            return false;
        }
        return true;
    }

    public void stopScan() {
        Logger.debug("stopScan", "SWScanFragment");
        // Works with nothing running: the service call is skipped without a service, and the scan
        // state is always set to idle.
        if (service != null) service.stopScan();
        updateScanState(0);
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer.purge();
            // Clearing the field means the next startScan finds no old timer to cancel.
            scanTimer = null;
        }
    }

    public void updateScanState(Integer isScanning) {
        // Any value of 1 or more counts as scanning and shows the progress bar. 0 or less hides it
        // and shows the select-device title.
        this.isScanning = isScanning >= 1;
        binding.progressBar.setVisibility(isScanning >= 1 ? View.VISIBLE : View.GONE);

        int stateResId = isScanning > 0 ? R.string.ble_state_scanning : R.string.str_title_select_device;
        binding.titleText.setText(getString(stateResId));

        if (isScanning <= 0) {
            // When idle, the empty message shows only if the adapter holds no rows. During a scan
            // it stays hidden.
            binding.emptyText.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
        } else {
            binding.emptyText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case BLE_ENABLE_REQUEST:
                // A declined enable request stops scanning and offers rescan.
                if (resultCode == Activity.RESULT_OK) {
                    startScan();
                } else {
                    stopScan();
                    updateButtonText(NONE);
                }
                break;
            case BLE_LBS_SETTINGS_REQUEST:
                // Coming back from location settings does not start a scan. It stops any scan and
                // sets the button to rescan, so the user must tap again.
                stopScan();
                updateButtonText(NONE);
                break;

            default: break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("onCreateView", "SWScanFragment");

        viewModel = new ViewModelProvider(this).get(ScanViewModel.class);

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_scan_wizard_scan, container, false);
        View root = binding.getRoot();

        // The view model's scanState drives the same UI update as the service's scan events.
        viewModel.scanState.observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer isScanning) {
                Logger.debug("onChanged isScanning: " + isScanning, "SWScanFragment");
                updateScanState(isScanning);
            }
        });

        binding.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap first passes checkReady, which may start a prompt and end the tap
                // there.
                if (!checkReady()) return;
                // A chosen row comes before the scanning state. The scan stops and the device at
                // selectedIndex is read from viewModel.devices, the list the adapter was built
                // from.
                if (selectedIndex != -1) {
                    stopScan();

                    List<DeviceInfo> items = viewModel.devices.getValue();
                    DeviceInfo selected = items.get(selectedIndex);

                    FragmentManager fm = getParentFragmentManager();
                    // The tag check stops a second connect dialog from stacking up on repeated
                    // taps.
                    if (fm.findFragmentByTag("DialogConnect") == null) {
                        DialogFragment dialog = app.device2.ConnectDialogFragment.newInstance(selected, app.device2.ConnectDialogFragment.ConnectCommand.GET_SETTINGS);
                        dialog.show(fm, "DialogConnect");
                        // Not cancelable, so the dialog closes only through its own flow, such as
                        // dismissDialog in the connect callbacks.
                        dialog.setCancelable(false);
                    }
                } else if (isScanning) {
                    stopScan();
                    updateButtonText(NONE);
                } else if (selectedIndex <= -1) {
                    startScan();
                }
            }
        });

        // Used only to read the vertical orientation for the divider; the list gets its own
        // vertical manager.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        binding.recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        binding.recyclerView.setHasFixedSize(false);
        // Add divider line to ItemDecoration
        DividerItemDecoration dividerItem = new DividerItemDecoration(binding.recyclerView.getContext(),
                layoutManager.getOrientation());
        binding.recyclerView.addItemDecoration(dividerItem);
        // end divider line

        List<DeviceInfo> items2 = viewModel.devices.getValue();
        adapter = new ScanDeviceAdapter(items2);
        binding.recyclerView.setAdapter(adapter);
        // Row taps reach DeviceAdapterListener, which sets selectedIndex and the "next" label.
        adapter.listener = new DeviceAdapterListener(this);

        // Bind the service that performs the BLE scan
        Logger.info("bindService", "SWScanFragment");
        if (!serviceBound) {
            // Binding happens once while unbound. The scan itself starts in onServiceConnected.
            serviceBound = getContext().bindService(new Intent(getContext(), IGotUService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug("onDestroy", "SWScanFragment");
        stopScan();
        // The listener is removed from the service before unbinding.
        if (service != null) service.removeDeviceHandler(bleCallback);
        Logger.info("unbindService service", "SWScanFragment");
        if (serviceBound) {
            getContext().unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    public void updateButtonText(int action) {
        try {
            // Index: 0 = rescan, 1 = next, 2 = cancel scanning
            int[] labels = {
                    R.string.str_title_rescan,
                    R.string.str_title_next,
                    android.R.string.cancel
            };
            // An index outside 0 to 2, or a call before binding exists, throws here. The exception
            // is swallowed and the label is left unchanged.
            this.binding.actionButton.setText(labels[action]);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    // ConnectDialogFragment.ConnectDialogListener
    @Override
    public void onConnectCanceled() {}
    @Override
    public void onConnectFailed() {
        // Closes the connect dialog, found by its tag, before showing the error toast.
        androidx.fragment.app.Fragment fragment = getParentFragmentManager().findFragmentByTag("DialogConnect");
        if (fragment != null) {
            ((ConnectDialogFragment)fragment).dismissDialog();
        }
        String text = getString(com.pelvador.igotugps.R.string.str_title_connect_error);
        Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
    }
    @Override
    public void onConnectResult(ConnectDialogFragment.ConnectCommand command, DeviceInfo device, BleClientProfile profile, ConfigMarker settings) {
        Logger.debug("onConnectSuccess: " + device.toString() + " profile:" + profile + " settings:" + settings, "SWScanFragment");
        androidx.fragment.app.Fragment fragment = getParentFragmentManager().findFragmentByTag("DialogConnect");
        if (fragment != null) {
            ((ConnectDialogFragment)fragment).dismissDialog();
        }
        Context ctx = getContext();
        // The device is added and saved first. Below it is updated again once its storage text has
        // been set.
        DeviceRepository repository = new DeviceRepository(ctx);
        repository.addDevice(device);
        repository.saveData();
        // Only the ZaldezaDfuFeature and GtwProfile types read the battery level and storage. For
        // any other profile the device is saved as it is.
        if (profile instanceof ZaldezaDfuFeature) {
            ZaldezaDfuFeature smClient = (ZaldezaDfuFeature)profile;
            smClient.readBatteryLevel();
        } else if (profile instanceof GtwProfile) {
            GtwProfile smClient = (GtwProfile)profile;
            smClient.readBatteryLevel();
        }
        String memoryStatus;
        if (profile instanceof ZaldezaDfuFeature) {
            // With cyclic logging on, storage shows the cyclic label instead of a percentage.
            if (!((TrackerSettings) settings).cyclicLogEnabled) {
                MemoryUsage usage = ((GtClientService) ((ZaldezaDfuFeature) profile).primaryService).firmwareInfo;
                // The storage shown is the percentage free. For example, used 250 of total 1000
                // gives a ratio of 0.25, shown as "75%". A total of 0 produces NaN or Infinity
                // before the int cast.
                double ratio = (double) usage.sizeUsed / usage.sizeTotal;
                memoryStatus = String.format(Locale.getDefault(), "%d%%", 100 - (int) (ratio * 100.0));
            } else {
                memoryStatus = getString(R.string.str_title_cyclic);
            }
            device.setStorage(memoryStatus);
        } else if (profile instanceof GtwProfile) {
            // Same rule for GtwProfile, whose settings are read as DeviceSettings instead of
            // TrackerSettings.
            if (!((DeviceSettings) settings).cyclicLogEnabled) {
                MemoryUsage usage = ((GtClientService) ((GtwProfile) profile).primaryService).firmwareInfo;
                double ratio = (double) usage.sizeUsed / usage.sizeTotal;
                memoryStatus = String.format(Locale.getDefault(), "%d%%", 100 - (int) (ratio * 100.0));
            } else {
                memoryStatus = getString(R.string.str_title_cyclic);
            }
            device.setStorage(memoryStatus);
        }

        ctx = getContext();
        repository = new DeviceRepository(ctx);
        repository.updateDevice(device);
        // The activity finishes with RESULT_OK only after the device is stored.
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }
}
