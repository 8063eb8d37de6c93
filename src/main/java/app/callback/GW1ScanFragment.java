/*
 * Binds to IGotUService, connects to one device, reads its scan log and lets the user pick listed
 * devices, which are returned to the calling activity. Control flows onCreateView (bind) →
 * onServiceConnected → startConnect → profileListener, which after one second stores the
 * GtwProfile and enters state 2 → startScan. startScan fetches records into onScanLog and arms a
 * 120-second Timer that calls stopScan. updateState drives the UI and re-posts itself to the main
 * thread when called from elsewhere. checkLocationEnabled checks Bluetooth, location and
 * permissions, and its prompts feed back through request codes 500, 501 and 502. scannedDevices
 * and selectedDevices are shared with the adapter.
 */
package app.callback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.ble.profile.BleClientProfile;
import app.state.BleManagerHolder;
import binding.DeviceActionBaseBinding;
import app.device.DeviceInfo;
import app.device2.ListDialogFragment;
import device.store.DevicePredicate;
import app.dralania.GtwProfile;
import app.dralania.ScanRecord2;
import app.dfu.AdvStore;
import errors.BleException;
import app.messaging.BleScanListener;
import app.messaging.ProfileTask;
import app.pedometer.AddressConverter;
import ble.BleDevice;
import ble.BleManager;
import ble.BluetoothState;
import ble.ScanResult2;
import ble.ScanResultEvent;
import com.pelvador.igotugps.R;
import com.pelvador.service.IGotUService;
import log.Logger;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

public class GW1ScanFragment extends androidx.fragment.app.Fragment implements ListDialogFragment.OptionListener
{
    public static final int DEFAULT_STATE = 0;

    /**
     * Read from the "device" argument as JSON in onCreateView. It stays null when there are no
     * arguments, and startConnect passes it as is to connectDevice.
     */
    public DeviceInfo device;
    /**
     * Shared context handed to DeviceInfo.fromDeviceData for every scan-result event.
     */
    public final AdvStore scanContext = new AdvStore();
    public DeviceActionBaseBinding binding;
    public View rootView;
    /**
     * Non-null once the location prompt has been built. checkLocationEnabled shows the prompt only
     * while this is null, so repeated checks do not stack dialogs.
     */
    public AlertDialog locationDialog;
    /**
     * Non-null while a permission prompt exists. It blocks new permission requests from
     * onBleException, a second dialog in showPermissionDialog and reconnection in onResume.
     */
    public AlertDialog permissionDialog;

    public IGotUService service;
    /**
     * Set true in onServiceConnected and false on disconnect or in onDestroy. It decides whether
     * onCreateView binds and whether onDestroy unbinds.
     */
    public boolean serviceBound = false;

    public ScanDeviceAdapter adapter;
    /**
     * DeviceInfo entries built from scan-log records by addDevice. The adapter shows them after
     * each sort by name.
     */
    public final ArrayList scannedDevices = new ArrayList<>();
    /**
     * Given to the adapter as checkedAddresses; getSelectedDevices matches scannedDevices against
     * it.
     */
    public final ArrayList selectedDevices = new ArrayList<>();

    // -1 failed, 0 none, 1 connecting, 2 connected, 3 scanning, 4 scan finished
    public int connectionState = DEFAULT_STATE;
    /**
     * Created in onCreateView; startConnect, stopConnect and updateState dereference it, so none of
     * them may run before the view is created.
     */
    public Handler mainHandler = null;
    /**
     * Posted for 60 s by startConnect and dropped when state 2 or stopConnect clears the main
     * handler. It passes -2, which matches no case in updateState, so only the menu, the action
     * button and connectionState change.
     */
    public final Runnable connectTimeout = new Runnable() {
        @Override
        public final void run() {
            Logger.debug("Connect timeout.", "i");
            updateState(-2);
        }
    };
    /**
     * Repeats ScanTimeoutTask every 120 s while a record fetch runs. stopScan and onDestroy set it
     * to null.
     */
    public Timer scanTimer;
    /**
     * Set by profileListener once a GtwProfile is ready. startScan fails to state -1 while it is
     * null, and stopScan uses it to choose between stopDownload and state 4.
     */
    public GtwProfile profile = null;
    /**
     * Holds the latest scan-event DeviceInfo per address in insertion order. A repeated address
     * replaces the value but keeps its original position.
     */
    public final LinkedHashMap<String, DeviceInfo> devicesByAddress = new LinkedHashMap<>();

    public final ProfileTask profileListener = new ProfileTask() {
        @Override
        public final void onProfileReady(final BleClientProfile client, Object key, int status) {
            // Only status 0 counts. The one-second delay runs on mainHandler, so a stopConnect in
            // between cancels it. A client that is not a GtwProfile is ignored.
            boolean success = (status == 0);
            Logger.debug("onProfileReady: " + client + " status:" + status, "i");
            if (success) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (client instanceof GtwProfile) {
                            profile = (GtwProfile)client;
                            updateState(2);
                        }
                    }
                }, 1000L);
            }
        }
    };

    public final BleScanListener bleListener = new BleScanListener() {
        @Override
        public final void onBleException(BleException exception) {
            if (permissionDialog == null) {
                // Skipped while a permission dialog is up so the request is not stacked; the
                // result returns to onRequestPermissionsResult with code 501.
                requestPermissions(exception.permissions, 501);
            }
        }

        @Override
        public final void onScanResult(ScanResultEvent event) {
            Logger.debug("onBleScanDevice event: " + event + " what: " + event.type, "i");
            boolean isMainLoop = (Looper.myLooper() == Looper.getMainLooper());
            // Type 2 records a scan result, type 3 restarts the service's scan with the value 120,
            // and every other type is ignored.
            switch (event.type) {
                case 2:
                    ScanResult2 scanResult = event.result;
                    BleDevice bleDevice = scanResult.device;
                    // Scan results are kept only once the list adapter exists, so events before
                    // onCreateView are dropped.
                    if (adapter != null) {
                        DeviceInfo itemInfo = DeviceInfo.fromDeviceData(bleDevice, scanResult, scanContext);
                        Logger.debug("updateDeviceFromScan: " + itemInfo.address +
                                " getBattery:" + itemInfo.getBatteryDisplay(), "i");
                        synchronized (devicesByAddress) {
                            devicesByAddress.put(itemInfo.address, itemInfo);
                        }
                    }
                    return;
                case 3:
                    if (service != null) {
                        service.startScan(120);
                    }
                    return;
                default:
                    return;
            }
        }

        @Override
        public final void onStateChanged(BluetoothState current, BluetoothState previous) {
            Logger.debug("onBleStateChanged, new=" + current + ", old=" + previous, "i");
            // Bluetooth turning off ends the connection. Only an ON reported right after
            // TURNING_ON reconnects; any other change to ON is ignored.
            if (current == BluetoothState.OFF) {
                stopConnect();
            } else if (current == BluetoothState.ON && previous == BluetoothState.TURNING_ON) {
                startConnect();
            }
        }
    };

    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Logger.info("onServiceConnected", "i");
            GW1ScanFragment.this.service = ((IGotUService.LocalBinder) binder).getService();
            serviceBound = true;
            // checkLocationEnabled may start a Bluetooth-enable request, a location dialog or a
            // permission request and return false. Those paths resume later through
            // onActivityResult, onRequestPermissionsResult or onResume.
            if (checkLocationEnabled() && service != null) {
                startConnect();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Logger.info("onServiceDisconnected()", "i");
            // Unregisters both listeners so the service stops calling into this fragment, then
            // drops the reference.
            service.removeDeviceHandler(bleListener);
            service.removeProfileHandler(profileListener);
            service = null;
            serviceBound = false;
        }
    };

    public final class ScanTimeoutTask extends TimerTask {
        @Override
        public final void run() {
            // The Timer runs on its own thread, so stopScan, which can reach updateState and the
            // views, is moved to the UI thread. requireActivity throws if the fragment is no
            // longer attached.
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    Logger.debug("TaskGW1ScanTimeout run.", "i");
                    stopScan();
                }
            });
        }
    }

    public final void startConnect() {
        Logger.debug("startConnect", "i");
        // State 1 means an attempt is already under way, so a repeat call returns without posting
        // a second timeout.
        if (connectionState == 1) {
            Logger.debug("startConnect trying...", "i");
            return;
        }
        // The timeout is posted even without a service. In that case nothing else happens, and it
        // fires after 60 s.
        mainHandler.postDelayed(connectTimeout, 60000L);
        if (service != null) {
            service.postDeviceTask(bleListener);
            service.mProfileManager.addListener(profileListener);
            service.connectDevice(device);
            updateState(1);
        }
    }

    public final void startScan() {
        try {
            if (profile != null) {
                profile.fetchRecords(this::onScanLog);
                updateState(3);
                // Any previous timer is cancelled before a new one is made, so each call leaves a
                // single timeout task pending.
                Timer timer = scanTimer;
                if (timer != null) {
                    timer.cancel();
                    scanTimer.purge();
                }
                scanTimer = new Timer();
                // Fires first after 120 s, then every 120 s until cancelled.
                scanTimer.schedule(new ScanTimeoutTask(), 120000L, 120000L);
            } else {
                // Example: startScan before a profile is stored goes to -1. updateState(-1) calls
                // stopScan, which with no profile calls updateState(4) first. connectionState
                // therefore ends at -1, with the error text shown.
                updateState(-1);
            }
        } catch (Exception ignored) {
            updateState(-1);
        }
    }

    public final void stopConnect() {
        Logger.debug("stopConnect", "i");
        // Clears every pending main-handler callback, including connectTimeout and a pending
        // profile-ready step.
        mainHandler.removeCallbacksAndMessages(null);
        if (service != null) {
            service.removeDeviceHandler(bleListener);
            service.removeProfileHandler(profileListener);
            service.disconnectAll();
        }
        updateState(4);
    }

    public final void stopScan() {
        Logger.debug("stopScan", "i");
        // With a profile this only stops the download and leaves the state as it is; without one
        // it moves straight to state 4.
        if (profile != null) {
            profile.stopDownload();
        } else {
            updateState(4);
        }
        Timer timer = scanTimer;
        if (timer != null) {
            timer.cancel();
            scanTimer.purge();
            scanTimer = null;
        }
    }

    public final void updateState(final int state) {
        // Off the main thread the call is re-posted to the UI thread. If getActivity is null after
        // detach, the exception is swallowed and the update is lost.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        updateState(state);
                    }
                });
            } catch (Exception ignored) {
                return;
            }
            return;
        }
        // connectionState is written only at the end, so a nested updateState call from stopScan
        // sees the old value and the outer state wins.
        switch (state) {
            case -1:
                Logger.info("updateState STATE_FAILED", "i");
                stopScan();
                binding.progressBar.setVisibility(View.INVISIBLE);
                binding.statusText.setText(R.string.str_title_connect_error);
                break;
            case 0:
                Logger.info("updateState STATE_NONE", "i");
                binding.statusText.setText(R.string.disconnect);
                binding.actionButton.setEnabled(false);
                binding.progressBar.setVisibility(View.INVISIBLE);
                break;
            case 1:
                Logger.info("updateState STATE_CONNECTING", "i");
                binding.statusText.setText(R.string.connecting);
                binding.actionButton.setEnabled(false);
                binding.progressBar.setVisibility(View.VISIBLE);
                break;
            case 2:
                Logger.info("updateState STATE_CONNECTED", "i");
                binding.statusText.setText(R.string.connected);
                binding.progressBar.setVisibility(View.INVISIBLE);
                mainHandler.removeCallbacksAndMessages(null);
                // startScan always sets the resulting state itself, so nothing follows here.
                startScan();
                return;
            case 3:
                Logger.info("updateState STATE_SCANNING", "i");
                binding.statusText.setText(R.string.scanning);
                binding.progressBar.setVisibility(View.VISIBLE);
                break;
            case 4:
                Logger.info("updateState STATE_SCAN_FINISHED", "i");
                binding.progressBar.setVisibility(View.INVISIBLE);
                binding.statusText.setText(R.string.str_title_select_device);
                break;
        }
        requireActivity().invalidateOptionsMenu();
        // The action button's enabled state is recomputed from the selection for every state. When
        // devices are selected, this overrides the disable in cases 0 and 1.
        binding.actionButton.setEnabled(getSelectedDevices().size() > 0);
        connectionState = state;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        setHasOptionsMenu(true);
        Bundle bundle2 = getArguments();
        if(bundle2 != null) {
            device = DeviceInfo.fromJson(bundle2.getString("device"));
        }

        final Looper mainLooper = Looper.getMainLooper();
        // mainHandler must exist before the service is bound, because onServiceConnected can call
        // startConnect, which posts to it.
        mainHandler = new Handler(mainLooper);
        ScanViewModel mScanViewModel = (ScanViewModel) new androidx.lifecycle.ViewModelProvider(this).get(ScanViewModel.class);
        binding = androidx.databinding.DataBindingUtil.inflate(inflater, R.layout.fragment_gw1_scan, container, false);
        rootView = binding.getRoot();

        View.OnClickListener doneListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing selected the click does nothing. Otherwise a copy of the selection
                // goes back as the "list" parcelable extra with RESULT_OK, and the activity
                // closes.
                ArrayList selected = GW1ScanFragment.this.getSelectedDevices();
                if (selected.size() > 0) {
                    Intent intent = new Intent();
                    intent.putParcelableArrayListExtra("list", new ArrayList(selected));
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            }
        };
        binding.actionButton.setOnClickListener(doneListener);

        binding.deviceList.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.deviceList.setHasFixedSize(false);
        binding.deviceList.addItemDecoration(new DividerItemDecoration(binding.deviceList.getContext(), DividerItemDecoration.VERTICAL));

        // The adapter gets scannedDevices itself, so in-place changes to that list show after
        // notifyDataSetChanged.
        adapter = new ScanDeviceAdapter(scannedDevices);
        binding.deviceList.setAdapter(adapter);
        adapter.listener = new ScanAdapterListener(this);

        Logger.info("bindService", "i");
        if (!serviceBound) {
            // serviceBound is set only once onServiceConnected runs.
            getContext().bindService(new Intent(getContext(), IGotUService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        return  rootView;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // stopScan stops any download and the timer. stopConnect clears handler callbacks,
        // unregisters the listeners and disconnects. Both update the views through updateState.
        stopScan();
        stopConnect();
        Timer timer = scanTimer;
        if (timer != null) {
            timer.cancel();
            scanTimer.purge();
            scanTimer = null;
        }
        Logger.info("unbindService service", "i");
        if (serviceBound) {
            getContext().unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_gw1_scan_cancel) {
            // While scanning, the cancel item stops the fetch. Once finished, it empties the
            // lists, refreshes the adapter and starts a new fetch if the checks pass. In any other
            // state the item is consumed with no action.
            if (connectionState == 3) {
                stopScan();
            } else if (connectionState == 4) {
                scannedDevices.clear();
                selectedDevices.clear();
                ScanDeviceAdapter listAdapter = adapter;
                ArrayList devices = scannedDevices;
                ArrayList selected = selectedDevices;
                Collections.sort(devices, new ScanDeviceNameComparator());
                listAdapter.devices = devices;
                listAdapter.checkedAddresses = selected;
                listAdapter.notifyDataSetChanged();
                if(checkLocationEnabled()) {
                    // startScan sets the resulting state itself, 3 or on failure -1.
                    startScan();
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final void onPause() {
        super.onPause();
        Logger.debug("onPause", "i");
        stopScan();
    }

    @Override
    public final void onRequestPermissionsResult(final int i, final String[] permissions, final int[] results) {
        int rationaleId = 0;
        boolean shouldShowRationale = false;

        // Code 500 comes from checkLocationEnabled and 501 from onBleException; every other code
        // is ignored.
        if (i != 501) {
            if (i != 500) {
                return;
            }
            // For 500, an empty result, which the platform gives when the request is interrupted,
            // ends here without retrying.
            if (permissions.length <= 0 || results.length <= 0) {
                return;
            }
            if (results[0] != PackageManager.PERMISSION_GRANTED) {
                shouldShowRationale = shouldShowRequestPermissionRationale(permissions[0]);
                // For 500 the message is chosen by BLUETOOTH_CONNECT, for 501 by BLUETOOTH_SCAN.
                // If the request holds neither that nor ACCESS_FINE_LOCATION, no dialog is shown.
                if (AddressConverter.contains(permissions, "android.permission.BLUETOOTH_CONNECT")) {
                    rationaleId = R.string.perm_nearby_blescan;
                } else if (AddressConverter.contains(permissions, "android.permission.ACCESS_FINE_LOCATION")) {
                    rationaleId = R.string.perm_lbs_blescan;
                }
                if (rationaleId == 0) {
                    return;
                }
            } else if (!checkLocationEnabled()) {
                return;
            } else {
                startScan();
                return;
            }
        } else if (permissions.length <= 0 || results.length <= 0) {
            if (checkLocationEnabled()) {
                startScan();
            }
            return;
        } else if (results[0] == PackageManager.PERMISSION_GRANTED) {
            startScan();
            return;
        } else {
            // A denial stops any fetch before the explanation is shown.
            stopScan();
            shouldShowRationale = shouldShowRequestPermissionRationale(permissions[0]);
            if (AddressConverter.contains(permissions, "android.permission.BLUETOOTH_SCAN")) {
                rationaleId = R.string.perm_nearby_blescan;
            } else if (AddressConverter.contains(permissions, "android.permission.ACCESS_FINE_LOCATION")) {
                rationaleId = R.string.perm_lbs_blescan;
            }
            if (rationaleId == 0) {
                return;
            }
        }
        // shouldShowRationale picks the button: true retries the fetch, and false opens the app's
        // settings screen.
        showPermissionDialog(rationaleId, shouldShowRationale);
    }

    @Override
    public final void onResume() {
        super.onResume();
        Logger.debug("onResume", "i");
        // Reconnects on return only when there is no connect dialog and no permission prompt, the
        // service is bound and checkLocationEnabled passes. That call may itself open a prompt.
        if (getParentFragmentManager().findFragmentByTag("DialogConnect") == null && permissionDialog == null &&
                serviceBound && checkLocationEnabled()) {
            startConnect();
        }
    }

    // the GW1's scan log (fetchRecords): each new record is listed; CallbackDispatcher kind 0 calls it
    public final void onScanLog(app.dfu.StatusInfo statusInfo) {
        // Example: state 2 with status 0 and a list adds its first record and sets state 3. State
        // 0, or state 1 with a non-zero status, sets state 4. State 1 with status 0, or a failed
        // state 2, is ignored.
        int status = statusInfo.status;
        boolean isSuccess = status == 0;
        int mode = statusInfo.state;
        boolean isScanStarted = mode == 2 && isSuccess && statusInfo.list != null;
        boolean isScanStopped = mode == 0 || (mode == 1 && !isSuccess);
        if (isScanStarted) {
            // Takes the same lock as getSelectedDevices, so reading the selection does not overlap
            // this list update.
            synchronized (this) {
                if (statusInfo.list.size() > 0) {
                    // Only the first record of each report is added.
                    ScanRecord2 scanRecord = (ScanRecord2) statusInfo.list.get(0);
                    Logger.log("scanLog => " + scanRecord, "i");
                    this.addDevice(scanRecord);
                }
                ScanDeviceAdapter adapter = this.adapter;
                ArrayList devices = this.scannedDevices;
                ArrayList selected = this.selectedDevices;
                Collections.sort(devices, new ScanDeviceNameComparator());
                adapter.devices = devices;
                adapter.checkedAddresses = selected;
                adapter.notifyDataSetChanged();
                // Runs on whichever thread delivers the report; updateState re-posts itself to the
                // UI thread when needed.
                this.updateState(3);
            }
            return;
        } else if (isScanStopped) {
            Logger.log("scanLog done", "i");
            this.updateState(4);
            return;
        } else {
            return;
        }
    }

    public final void addDevice(ScanRecord2 record) {
        DeviceInfo deviceInfo = DeviceInfo.fromTrackRecord(record);
        DeviceInfo existing = null;
        // Addresses are compared ignoring case, and only an unseen address is appended, so
        // scannedDevices keeps one entry per address.
        for (int i = 0; i < scannedDevices.size(); i++) {
            DeviceInfo item = (DeviceInfo) scannedDevices.get(i);
            if (item.address.equalsIgnoreCase(deviceInfo.address)) {
                existing = item;
                break;
            }
        }
        if (existing != null) {
            JSONObject jsObject = deviceInfo.toJson();
            String str = jsObject.toString();
            DeviceInfo.fromJson(str);
        } else {
            scannedDevices.add(deviceInfo);
        }
    }

    /**
     * Returns true only when Bluetooth is on and location is enabled. Otherwise it starts one
     * remedy and returns false: a Bluetooth-enable request, the location dialog (built once), or,
     * on a BleException, a permission request with code 500.
     */
    public final Boolean checkLocationEnabled() {
        try {
            if (!BleManagerHolder.manager.isBluetoothEnabled()) {
                BleManagerHolder.manager.enableBluetooth(new androidx.navigation.BleEnableCallback(this));
                return false;
            } else if (!BleManager.isLocationEnabled()) {
                if (locationDialog != null) {
                    return false;
                }
                // Not cancelable, so the dialog stays until OK is pressed, which opens the
                // location settings.
                locationDialog = new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(R.string.location_service)
                        .setMessage(R.string.lbs_enable_blescan).setPositiveButton(android.R.string.ok,
                                (dialog, which) -> onLocationButton())
                        .setOnDismissListener(new DismissListener(this, 1)).show();
                return false;
            }
        } catch (BleException bleError) {
            requestPermissions(bleError.permissions, 500);
            return false;
        }
        return true;
    }

    public final ArrayList getSelectedDevices() {
        ArrayList result = new ArrayList();
        synchronized (this) {
            // Keeps the order of scannedDevices. An entry counts as selected when DevicePredicate
            // kind 2 matches it against any element of selectedDevices.
            for (int i = 0; i < scannedDevices.size(); i++) {
                DeviceInfo deviceInfo = (DeviceInfo)  scannedDevices.get(i);
                if (selectedDevices.stream().anyMatch(new DevicePredicate(2, deviceInfo))) {
                    result.add(deviceInfo);
                }
            }
            return result;
        }
    }

    public final void showPermissionDialog(final int title, boolean rationale) {
        if (permissionDialog == null) {
            // When the rationale can be shown, the button reads OK and retries; otherwise it is
            // labelled for settings.
            String mText = getString(rationale ? android.R.string.ok : R.string.str_title_settings);
            permissionDialog = new AlertDialog.Builder(getActivity()).setMessage(title).setCancelable(true)
                    .setPositiveButton(mText, (dialog, which) -> onPermissionButton(rationale))
                    .setOnDismissListener(new DismissListener(this, 0)).show();
        }
    }

    // the permission prompt's button (SettingsDialogListener kind 0): scan again, or the app's settings
    public final void onPermissionButton(boolean canAskAgain) {
        // canAskAgain is the shouldShowRequestPermissionRationale result. When it is false, a new
        // request may not prompt the user, so the app's details screen is opened for a manual
        // grant.
        if (canAskAgain) {
            this.startScan();
            return;
        }
        android.net.Uri fromParts = android.net.Uri.fromParts("package", this.requireActivity().getPackageName(), null);
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(fromParts);
        this.startActivity(intent);
    }

    // the location prompt's button (LocationSettingsListener kind 0): the result comes back as 502
    public final void onLocationButton() {
        Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
        startActivityForResult(intent, 502);
    }

    @Override
    public final void onItemSelected(String a, final int i, final int i2) {
        // Only logs the list dialog's choice; no state changes.
        Logger.debug("onSelectDone:" + i + " index:" + i2 + " userData:" + a, "i");
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Code 500 reconnects only on RESULT_OK; the location settings screen reports no result,
        // so 502 reconnects once location is on.
        if (requestCode == 500) {
            if (resultCode == Activity.RESULT_OK) {
                startConnect();
            }
        } else if (requestCode == 502 && BleManager.isLocationEnabled()) {
            startConnect();
        }
    }
}
