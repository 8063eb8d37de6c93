/*
 * Hosts the home screen's list of stored tracking devices, which it keeps up to date from
 * Bluetooth scans and uses to launch per-device actions. When the view is created, the fragment
 * binds to IGotUService. Once the service connects and the Bluetooth, location and permission
 * checks pass, startScan registers scanCallback and starts a Timer. Scan events land in
 * cacheScanUpdates on the callback's thread, and RefreshTask drains that map into the adapter on
 * the UI thread every few seconds. Menu choices, permission answers, activity results and dialog
 * callbacks all come back here, and most of them end by restarting or stopping the scan or by
 * refreshing the view model.
 */
package com.pelvador.igotugps.ui.home;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import log.Logger;
import androidx.core.content.FileProvider;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.BleEnableCallback;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.pelvador.igotugps.R;
import com.pelvador.igotugps.ScanWizardActivity;
import com.pelvador.igotugps.ui.devsettings.GW1SettingsActivity;
import com.pelvador.igotugps.ui.devsettings.SettingsActivity;
import com.pelvador.igotugps.ui.selsara.SelsaRaActivity;
import com.pelvador.igotugps.ui.route.DataViewActivity;
import com.pelvador.igotugps.ui.scanmap.GW1ScanMapActivity;
import com.pelvador.igotugps.ui.scanmap.ScanMapActivity;
import com.pelvador.service.IGotUService;

import app.device2.BackgroundExecutor;
import app.device2.ConnectDialogFragment;
import app.device2.ExportDataDialogFragment;
import app.device2.ListDialogFragment;
import app.device2.NoOpRunnable;
import android.app.ProgressDialog;

import app.device.DeviceInfo;
import app.gps.util.AppHelper;
import app.pedometer.AddressConverter;
import app.dfu.AdvStore;
import app.database.RouteDatabase;
import app.database.Waypoint;
import app.callback.DialogClickListener;
import app.callback.LocationSettingsListener;
import app.callback.SettingsDialogListener;
import app.ble.profile.BleClientProfile;

import ble.BleDevice;
import ble.BleManager;
import ble.BluetoothState;
import ble.ScanResult2;
import ble.ScanResultEvent;

import bitset.ConfigMarker;

import device.store.DeviceRepository;
import errors.BleException;
import app.messaging.BleScanListener;
import app.state.BleManagerHolder;
import files.FileUtil;
import actions.DialogDismissListener;
import actions.DeviceComparator;
import actions.ExportCancelRunnable;
import actions.ExportConfirmRunnable;
import actions.RemoveConfirmRunnable;
import actions.RemoveTask;
import actions.TaskCallback;

import binding.FragmentHomeBinding;


import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class HomeFragment extends Fragment
        implements ListDialogFragment.OptionListener, ConnectDialogFragment.ConnectDialogListener,
        ExportDataDialogFragment.ExportCallback, ExportDataFragment.ExportListener {

    /**
     * Holds the path of the last export zip so the chooser result under code 205 can delete it; it
     * is saved and restored under the key "mExportZipFilder".
     */
    public String exportZipPath = "";

    /**
     * Keeps the bound service in service and serviceBound, and starts the first scan once the
     * service is reachable.
     */
    private final class DeviceServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Logger.debug("onServiceConnected", "HomeFragment");
            // The binder is cast to the service's LocalBinder, so this connection only works with
            // an in-process binding to IGotUService.
            HomeFragment.this.service = ((IGotUService.LocalBinder) binder).getService();
            HomeFragment.this.serviceBound = true;
            // Scanning needs Bluetooth, location and permissions; when any is missing,
            // checkBleAndLocation has already asked for it, and the matching result callback
            // restarts the scan.
            Boolean result = checkBleAndLocation();
            if (!result) {
                return;
            }
            // An empty device list means there is nothing to track, so no scan is started.
            if (deviceAdapter.getItemCount() <= 0) {
                return;
            }
            startScan();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.debug("onServiceDisconnected()", "HomeFragment");
            // Unregisters the scan listener before dropping the reference so the service stops
            // delivering events to this fragment.
            HomeFragment.this.service.removeDeviceHandler(scanCallback);
            HomeFragment.this.service = null;
            HomeFragment.this.serviceBound = false;
        }
    }

    /**
     * Receives scan events from the service; it is registered in startScan and removed in stopScan
     * and onServiceDisconnected.
     */
    private final class BleScanCallback implements BleScanListener {
        BleScanCallback() {}

        @Override
        public void onBleException(BleException e) {
            // Permission requests are skipped while the permission explanation dialog is up, so
            // the user is not asked twice at once; a result under code 501 is handled in
            // onRequestPermissionsResult.
            if (permissionDialog == null) {
                requestPermissions(e.permissions, 501);
            }
        }

        @Override
        public void onScanResult(ScanResultEvent event) {
            Logger.info("onBleScanDevice event: " + event + " what: " + event.type, "HomeFragment");
            Looper myLooper = Looper.myLooper();
            Looper mainLooper = Looper.getMainLooper();
            int i = event.type;
            // Type 2 carries a scan result and type 3 restarts the scan; every other type is
            // ignored.
            if (i == 2) {
                HomeFragment homeFragment = HomeFragment.this;
                ScanResult2 result = event.result;
                BleDevice bleDevice = result.device;
                if (homeFragment.deviceAdapter != null) {
                    // Builds the device entry from the advertisement with scanCache as shared
                    // state; startScan empties that cache each time a scan begins.
                    DeviceInfo deviceInfo = DeviceInfo.fromDeviceData(bleDevice, result, homeFragment.scanCache);
                    Logger.info("updateDeviceFromScan: " + deviceInfo.address + " => " + deviceInfo.toString(), "HomeFragment");
                    // The map is also used by RefreshTask, so writes take the same lock; a newer
                    // result for the same address replaces the older one.
                    synchronized (homeFragment.cacheScanUpdates) {
                        homeFragment.cacheScanUpdates.put(deviceInfo.address, deviceInfo);
                    }
                    return;
                }
                return;
            }
            if (i != 3) {
                return;
            }
            IGotUService iGotuService = HomeFragment.this.service;
            if (iGotuService != null) {
                // Restarts scanning for 120 seconds, in the same seconds unit that startScan
                // passes for its one-week scan.
                iGotuService.startScan(120);
            }
        }

        @Override
        public void onStateChanged(BluetoothState newState, BluetoothState oldState) {
            Logger.info("onBleStateChanged, new=" + newState + ", old=" + oldState, "HomeFragment");
            // Bluetooth going off stops the scan and the refresh timer; the scan resumes only on a
            // TURNING_ON to ON change, not on any other transition into ON.
            if (newState == BluetoothState.OFF) {
                stopScan();
            } else if (newState == BluetoothState.ON && oldState == BluetoothState.TURNING_ON) {
                startScan();
            }
        }
    }

    /**
     * Advertisement cache passed to DeviceInfo.fromDeviceData and emptied at every scan start.
     */
    public final AdvStore scanCache = new AdvStore();
    public FragmentHomeBinding binding;
    /**
     * Its item count decides whether a scan is worth starting in the service callback and in
     * onResume.
     */
    public DeviceListAdapter deviceAdapter;
    public ProgressDialog progressDialog;
    public HomeViewModel viewModel;
    public static final int STATE_NONE = 0;
    /**
     * Fires RefreshTask while a scan runs; it is null whenever stopScan has run.
     */
    public Timer scanTimer;
    public IGotUService service;
    public final BleScanCallback scanCallback = new BleScanCallback();
    public final DeviceServiceConnection serviceConnection = new DeviceServiceConnection();
    /**
     * Guards bindService and unbindService so the connection is bound at most once and unbound
     * only if it was bound.
     */
    public boolean serviceBound = false;
    public View rootView;
    /**
     * Pending scan updates keyed by device address, in insertion order; RefreshTask applies them
     * to the adapter and then clears the map.
     */
    public final LinkedHashMap<String, DeviceInfo> cacheScanUpdates = new LinkedHashMap<>();
    /**
     * Device waiting for the export-then-remove flow; it survives recreation under "mPreDelGW1"
     * and is cleared when the remove dialog is answered.
     */
    public DeviceInfo pendingDevice = null;

    /**
     * A non-null value means the location prompt is already showing, so checkBleAndLocation does
     * not stack a second one.
     */
    public AlertDialog locationDialog;
    /**
     * A non-null value means the permission explanation is showing; onResume and the scan
     * exception handler hold back while it is set.
     */
    public AlertDialog permissionDialog;

    /**
     * Shows or hides one shared progress dialog; the busy and exporting observers both route
     * through here.
     */
    public static void showProgress(HomeFragment frag, boolean visible) {
        if (visible) {
            // The dialog is created lazily and reused while it stays shown, so repeated busy
            // signals do not stack dialogs.
            if (frag.progressDialog == null) {
                frag.progressDialog = new ProgressDialog(frag.getActivity());
            }
            frag.progressDialog.setCancelable(false);
            frag.progressDialog.show();
        } else {
            ProgressDialog progressDialog = frag.progressDialog;
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Clearing the field after a dismiss makes the next show build a dialog for the
            // current activity.
            frag.progressDialog = null;
        }
    }

    // The busy and exporting observers show it again on the new view.
    @Override
    public void onDestroyView() {
        // The progress dialog belongs to the activity window, so it is dismissed together with the
        // view.
        showProgress(this, false);
        super.onDestroyView();
    }

    /**
     * Builds the per-device popup from a resource array, passes the device as JSON so
     * onItemSelected can rebuild it, and disables entries that do not apply to this device.
     */
    public static void showDeviceMenu(HomeFragment frag, DeviceInfo deviceInfo) {
        String[] menu = frag.getResources().getStringArray(R.array.home_popup_menu);
        // Device type 13 gets the GW1 menu, which is three entries longer than the base menu; the
        // first five entries are renamed and the last three are added.
        if (deviceInfo.deviceType == 13) {
            String[] gw1Menu = new String[menu.length + 3];
            System.arraycopy(menu, 0, gw1Menu, 0, menu.length);
            gw1Menu[0] = String.format(frag.getString(R.string.str_title_find_device_via_gw1), "GW1");
            gw1Menu[1] = frag.getString(R.string.str_title_view_data_gw1);
            gw1Menu[2] = frag.getString(R.string.str_title_download_gw1);
            gw1Menu[3] = frag.getString(R.string.str_title_settings_gw1);
            gw1Menu[4] = frag.getString(R.string.str_title_remove_device_gw1);
            // With a five-entry base menu the array has eight entries, so indices 5, 6 and 7 are
            // export, clear log and power off, matching the index cases in onItemSelected.
            gw1Menu[gw1Menu.length - 3] = frag.getString(R.string.str_title_export_data_for_gw1);
            gw1Menu[gw1Menu.length - 2] = frag.getString(R.string.str_title_clear_device_log_gw1);
            gw1Menu[gw1Menu.length - 1] = frag.getString(R.string.str_title_power_off);
            menu = gw1Menu;
        }
        boolean[] disabledMenu = new boolean[menu.length];
        Arrays.fill(disabledMenu, false);
        // Virtual devices cannot download (index 2) or open settings (index 3).
        if (Boolean.valueOf(deviceInfo.virtualType != 0)) {
            disabledMenu[3] = true;
            disabledMenu[2] = true;
        }
        // A GW1 device with a negative scan age is treated as not yet seen in a scan, so its scan
        // map (index 0) and power off (index 7) entries are disabled.
        if (deviceInfo.deviceType == 13 && deviceInfo.getScanAgeSeconds() < 0L) {
            disabledMenu[0] = true;
            disabledMenu[7] = true;
        }
        FragmentManager fm = frag.getChildFragmentManager();
        // The device menu and the add menu share the "OPTION_MENU" tag, so only one list dialog
        // can be open at a time.
        Fragment fragment = fm.findFragmentByTag("OPTION_MENU");
        if (fragment == null) {
            ListDialogFragment.newInstanceWithDisabled(deviceInfo.getNickNameSafe(), menu,
                    disabledMenu, deviceInfo.toJson().toString()).show(fm, "OPTION_MENU");
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Under code 500 the scan restarts only when the user accepted; a cancel leaves scanning
        // off.
        if (requestCode == 500) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            startScan();
            return;
        }
        // The location settings screen reports no result, so the scan restarts once location is on.
        if (requestCode == 502) {
            if (!BleManager.isLocationEnabled()) {
                return;
            }
            startScan();
            return;
        }
        // Code 203 is the GPX file chooser started from the add menu; the import runs off the UI
        // thread with the busy flag raised so the progress dialog blocks the list.
        if (requestCode == 203 && resultCode == Activity.RESULT_OK) {
            try {
                Uri uri = data.getData();
                Logger.info("uri: " + uri, "HomeFragment");
                if (uri != null) {
                    HomeViewModel model = viewModel;
                    model.busyFlag.setValue(Boolean.TRUE);
                    new BackgroundExecutor().execute(new GpxImportTask(model.appContext, uri), new TaskCallback(model, 1));
                }
                return;
            } catch (Exception unused) {
                return;
            }
        }
        // Code 205 is the share chooser from shareExportZip; the temporary zip is deleted whatever
        // the chooser returned.
        if (requestCode == 205) {
            FileUtil.delete(new File(exportZipPath));
            // In the export-then-remove flow the removal question follows the share; without a
            // pending device the flow ends here.
            if (pendingDevice != null) {
                confirmRemoveDevice(pendingDevice);
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater,
                                   ViewGroup container,
                                   Bundle savedInstanceState) {
        // Restores the export path and the pending device saved by onSaveInstanceState, using the
        // same keys; a JSON string that fails to parse just leaves pendingDevice null.
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            exportZipPath = savedInstanceState.getString("mExportZipFilder");
            String preDelStr = savedInstanceState.getString("mPreDelGW1");
            if (!TextUtils.isEmpty(preDelStr)) {
                try {
                    JSONObject jo = new JSONObject(preDelStr);
                    pendingDevice = DeviceInfo.fromJson(jo.toString());
                } catch (Exception ignored) {
                }
            }
        }
        // The view model is scoped to this fragment, so its LiveData survives view recreation
        // while the observers below are bound to the view lifecycle.
        viewModel = new ViewModelProvider(this).get(HomeViewModel.class);
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_home, container, false);
        rootView = binding.getRoot();
        // LiveData delivers to a view-lifecycle observer only once the view is started, by which
        // time deviceAdapter has been assigned further down.
        viewModel.devicesLive.observe(getViewLifecycleOwner(), deviceList -> {
            Logger.info("onChanged deviceList: " + deviceList, "HomeFragment");
            DeviceListAdapter adapter = deviceAdapter;
            // Sorts the list in place before handing it to the adapter, then invalidates the
            // options menu so it reflects the new list.
            Collections.sort(deviceList, new DeviceComparator());
            adapter.devices = deviceList;
            adapter.notifyDataSetChanged();
            getActivity().invalidateOptionsMenu();
        });
        viewModel.busyFlag.observe(getViewLifecycleOwner(), busy -> {
            showProgress(this, busy);
            binding.recyclerView.setEnabled(!busy);
        });
        viewModel.exportingFlag.observe(getViewLifecycleOwner(), exporting -> {
            showProgress(this, exporting);
            binding.recyclerView.setEnabled(!exporting);
        });
        // Handles the parsed result of a GPX import: error code 0 is success, -1 is an import
        // failure and -2 an unsupported file, and any other code is ignored silently.
        viewModel.renameRequest.observe(getViewLifecycleOwner(), result -> {
            String errMessage;
            Logger.info("Parse Result: " + result, "HomeFragment");
            switch (result.errorCode) {
                case 0:
                    // An import without a device ID first asks the user for one, capped at 32
                    // characters; RenameClickListener receives the result together with the typed
                    // ID.
                    if (TextUtils.isEmpty(result.device.uniqueId)) {
                        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                        b.setTitle(getString(R.string.str_title_input_device_id));
                        View v = LayoutInflater.from(getActivity()).inflate(
                                R.layout.dialog_input_text, null);
                        EditText editTextId = v.findViewById(R.id.editText);
                        editTextId.setFilters(
                                new InputFilter[]{new InputFilter.LengthFilter(32)});
                        b.setView(v);
                        b.setNegativeButton(getString(android.R.string.cancel),
                                new CancelClickListener());
                        b.setPositiveButton(getString(android.R.string.ok),
                                new RenameClickListener(this, editTextId, result));
                        AlertDialog d = b.create();
                        d.setOnShowListener(new FocusOnShowListener(editTextId));
                        editTextId.setOnFocusChangeListener(new SoftInputFocusListener(d));
                        d.show();
                        return;
                    } else {
                        Context appContext = this.getContext();
                        DeviceRepository repo = new DeviceRepository(appContext);
                        DeviceInfo device = result.device;
                        repo.addDevice(device);
                        repo.saveData();
                        // The row ID returned for the device keys both the session lookup and the
                        // waypoint insert.
                        long rowId = GpxImportTask.saveDevice(device.deviceType, device.uniqueId);
                        List<Waypoint> data = result.points;
                        // New sessions continue after the highest stored one, and each waypoint
                        // flagged 1 or 4 opens a new session; for example, a stored maximum of 4
                        // and flags 0, 1, 0, 4 give sessions 5, 6, 6, 7.
                        long session = RouteDatabase.getMaxSessionId(null, rowId) + 1L;
                        for (int index = 0; index < data.size(); ++index) {
                            Waypoint wp = data.get(index);
                            if (wp.flags == 1 || wp.flags == 4)
                                session++;
                            wp.sessionId = session;
                        }
                        RouteDatabase.addWaypoints(null, rowId, data);
                        this.viewModel.refreshLocations();
                        return;
                    }
                case -1:
                    errMessage = getString(R.string.str_msg_import_failed);
                    break;

                case -2:
                    errMessage = getString(R.string.str_msg_not_supported);
                    break;

                // Every error code other than 0, -1 and -2 returns without a toast.
                default:
                    return;
            }

            Toast.makeText(getActivity(), errMessage, Toast.LENGTH_LONG).show();
        });

        // This manager only supplies the orientation for the divider; the RecyclerView gets a
        // separate vertical manager.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        this.binding.recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        this.binding.recyclerView.setHasFixedSize(false);
        this.binding.recyclerView.addItemDecoration(new DividerItemDecoration(
                binding.recyclerView.getContext(), layoutManager.getOrientation()));
        // The adapter starts from the current LiveData value, and the devicesLive observer
        // replaces its list on every change.
        this.deviceAdapter = new DeviceListAdapter(this.viewModel.devicesLive.getValue());
        this.binding.recyclerView.setAdapter(this.deviceAdapter);
        deviceAdapter.listener = new HomeDeviceClickListener(this);
        Logger.debug("bindService", "HomeFragment");
        // Binding here, with BIND_AUTO_CREATE, creates the service if needed; scanning starts only
        // later, in onServiceConnected.
        if (!this.serviceBound) {
            Context appContext = this.getContext();
            Intent intent = new Intent(appContext, IGotUService.class);
            this.getContext().bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        return rootView;
    }

    /**
     * Stops the scan and timer before unbinding, so no callbacks or timer ticks outlive the
     * fragment.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        stopScan();
        Logger.debug("unbindService service", "HomeFragment");
        if (this.serviceBound) {
            this.getContext().unbindService(this.serviceConnection);
            this.serviceBound = false;
        }
    }

    /**
     * The add entry opens a list dialog with source 1, which onItemSelected handles as the add
     * menu; it returns true, while the scan map and export branches fall through to return false.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_home_menu_add) {
            String[] items = getResources().getStringArray(R.array.home_menu);
            FragmentManager fm = getChildFragmentManager();
            Fragment fragment = fm.findFragmentByTag("OPTION_MENU");
            if (fragment == null) {
                ListDialogFragment.newListInstance(1, null, items).show(fm, "OPTION_MENU");
            }
            return true;
        }
        if (item.getItemId() == R.id.action_home_menu_scan_map) {
            Intent intent = new Intent(getActivity(), ScanMapActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.action_home_menu_export) {
            // Export-all needs a confirmation first; the export dialog is shown only if one with
            // the same tag is not already open.
            showConfirmDialog(getString(R.string.str_title_export),
                    getString(R.string.str_title_export_all), new Runnable() {
                        @Override
                        public void run() {
                            FragmentManager fm = HomeFragment.this.getChildFragmentManager();
                            Fragment fragment = fm.findFragmentByTag("DialogExportAllData");
                            if (fragment == null) {
                                ExportDataFragment dlg = new ExportDataFragment();
                                Bundle args = new Bundle();
                                dlg.setArguments(args);
                                dlg.show(fm, "DialogExportAllData");
                            }
                        }
                    }, new NoOpRunnable());
        }
        return false;
    }

    /**
     * Scanning runs only while the fragment is resumed; onResume restarts it.
     */
    @Override
    public final void onPause() {
        super.onPause();
        Logger.info("onPause", "HomeFragment");
        stopScan();
    }

    /**
     * Code 500 comes from checkBleAndLocation and code 501 from scan failures. A grant leads to a
     * rescan, a denial leads to the explanation dialog, and empty arrays, which Android sends for
     * an interrupted request, lead to a recheck.
     */
    @Override
    public final void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        int resId = 0;
        boolean showRationale = false;

        if (requestCode == 500) {
            if (permissions.length <= 0 || grantResults.length <= 0) {
                if (checkBleAndLocation())
                    startScan();
                return;
            }
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (checkBleAndLocation())
                    startScan();
                return;
            } else {
                // The rationale flag picks the dialog button: true shows OK, false shows the
                // settings label.
                showRationale = requireActivity().shouldShowRequestPermissionRationale(permissions[0]);
                // Only the first permission's result is checked, but the message is chosen from
                // the whole request: nearby devices if BLUETOOTH_CONNECT is in it, location if
                // ACCESS_FINE_LOCATION is.
                if (AddressConverter.contains(permissions, Manifest.permission.BLUETOOTH_CONNECT)) {
                    resId = R.string.perm_nearby_blescan;
                } else if (AddressConverter.contains(permissions, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    resId = R.string.perm_lbs_blescan;
                }
                // When neither known permission is in the request, no explanation dialog is shown.
                if (resId == 0)
                    return;
            }
        } else if (requestCode == 501) {
            if (permissions.length <= 0 || grantResults.length <= 0) {
                if (checkBleAndLocation())
                    startScan();
                return;
            }
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScan();
                return;
            } else {
                // A denied scan permission stops the scan and the timer before the explanation
                // dialog is shown.
                stopScan();
                showRationale = requireActivity().shouldShowRequestPermissionRationale(permissions[0]);
                // This branch checks for BLUETOOTH_SCAN where code 500 checks for
                // BLUETOOTH_CONNECT; both map to the same nearby-devices message.
                if (AddressConverter.contains(permissions, Manifest.permission.BLUETOOTH_SCAN)) {
                    resId = R.string.perm_nearby_blescan;
                } else if (AddressConverter.contains(permissions, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    resId = R.string.perm_lbs_blescan;
                }
                if (resId == 0)
                    return;
            }
        } else
            return;

        // Only denials with a known permission reach here, always with a non-zero resId.
        showPermissionDialog(resId, showRationale);
    }

    /**
     * Refreshes the stored locations every time, but restarts the scan only when no connect dialog
     * or permission dialog is open, the service is bound, the checks pass and the list is not
     * empty.
     */
    @Override
    public final void onResume() {
        super.onResume();
        Logger.info("onResume", "HomeFragment");
        this.viewModel.refreshLocations();
        FragmentManager fm = this.getParentFragmentManager();
        Fragment fragment = fm.findFragmentByTag("DialogConnect");
        if (fragment == null && permissionDialog == null && serviceBound) {
            Boolean result = checkBleAndLocation();
            if (!result || deviceAdapter.getItemCount() <= 0) {
                return;
            }
            startScan();
        }
    }

    /**
     * On OK the device is removed on a background thread with the exporting flag raised, so the
     * progress dialog covers the removal; either button clears pendingDevice.
     */
    public final void confirmRemoveDevice(DeviceInfo deviceInfo) {
        showConfirmDialog(getString(R.string.str_title_remove_device), getString(R.string.str_msg_confirm_remove_device),
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            HomeViewModel model = viewModel;
                            model.exportingFlag.setValue(Boolean.TRUE);
                            new BackgroundExecutor().execute(new RemoveTask(model.appContext, deviceInfo),
                                    new TaskCallback(model, 0));
                            HomeFragment.this.pendingDevice = null;
                        } catch (Exception unused) {
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        HomeFragment.this.pendingDevice = null;
                    }
                });
    }

    /**
     * Shares the zip through a FileProvider with the authority "<package>.fileprovider"; the
     * result returns under code 205, which deletes the file.
     */
    public final void shareExportZip(String fileName) {
        File altFile = new File(fileName);
        Intent i = new Intent(Intent.ACTION_SEND);
        Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", altFile);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        // Grants URI read and write access to each activity that can take the send intent, in
        // addition to the intent's own grant flags.
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            getActivity().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        i.setType("application/zip");
        i.putExtra(Intent.EXTRA_STREAM, uri);
        startActivityForResult(Intent.createChooser(i, getString(R.string.str_title_export)), 205);
    }

    /**
     * Builds a two-button confirmation in which empty titles and messages are left out;
     * setCancelable(false) means only the buttons close it, so one of the two runnables is
     * dispatched.
     */
    public final void showConfirmDialog(String title, String message, Runnable runnable1, Runnable runnable2) {
        AlertDialog.Builder dialogueBuilder = new AlertDialog.Builder(this.getContext());
        if (!TextUtils.isEmpty(title)) {
            dialogueBuilder.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            dialogueBuilder.setMessage(message);
        }
        dialogueBuilder.setPositiveButton(this.getString(R.string.str_title_ok),
                new DialogClickListener(runnable1, 4));
        dialogueBuilder.setNegativeButton(this.getString(R.string.str_title_cancel),
                new DialogClickListener(runnable2, 5));
        dialogueBuilder.setCancelable(false);
        dialogueBuilder.show();
    }


    /**
     * Returns true when scanning can go ahead. When a check fails it starts the fix itself (a
     * Bluetooth enable request, a location dialog or a permission request) and returns false, and
     * the matching callback retries later.
     */
    public final Boolean checkBleAndLocation() {
        try {
            Context ctx = getContext();
            DeviceRepository dr = new DeviceRepository(ctx);
            // With no stored devices there is nothing to scan for, so none of the checks run and
            // true is returned.
            if (dr.size() <= 0)
                return true;
            BleManager bleManager = BleManagerHolder.manager;
            if (!bleManager.isBluetoothEnabled()) {
                bleManager.enableBluetooth(new BleEnableCallback(this));
                return false;
            }

            if (!BleManager.isLocationEnabled()) {
                // At most one location dialog is shown; while one exists, every further call just
                // returns false.
                if (locationDialog != null) {
                    return false;
                }
                locationDialog = new AlertDialog.Builder(getActivity())
                        .setCancelable(false)
                        .setTitle(R.string.location_service)
                        .setMessage(R.string.lbs_enable_blescan)
                        .setPositiveButton(android.R.string.ok,
                                new LocationSettingsListener(this, bleManager, 2))
                        .setOnDismissListener(
                                new DialogDismissListener(this, 0)).show();
                return false;
            }
        } catch (BleException e) {
            // A permission failure from either Bluetooth call is requested again under code 500,
            // which onRequestPermissionsResult answers.
            requestPermissions(e.permissions, 500);
            return false;
        }
        return true;
    }

    /**
     * Source 0 is the per-device menu, whose data is the device JSON from showDeviceMenu; source 1
     * is the add menu; any other source is ignored.
     */
    @Override
    public final void onItemSelected(String data, int source, int index) {
        Logger.info("onSelectDone:" + source + " index:" + index + " userData:" + data, "HomeFragment");
        Intent intent;
        // pendingDevice is cleared on each device-menu choice, so only the GW1 remove branch below
        // can set it again.
        if (source == 0) {
            this.pendingDevice = null;
            DeviceInfo deviceInfo = null;
            try {
                deviceInfo = DeviceInfo.fromJson(new JSONObject(data).toString());
            } catch (Exception ignored) {
            }
            if (deviceInfo != null) {
                // Index 4 removes the device; a GW1 device is first offered an export, and
                // pendingDevice keeps it until the share result under code 205 asks for removal.
                if (index == 4) {
                    if (deviceInfo.deviceType == 13) {
                        this.pendingDevice = deviceInfo;
                        showConfirmDialog(getString(R.string.str_title_export),
                                getString(R.string.str_title_ask_export_data),
                                new ExportConfirmRunnable(this, deviceInfo),
                                new ExportCancelRunnable(this, deviceInfo));
                        return;
                    }
                    confirmRemoveDevice(deviceInfo);
                    return;
                }
                // Index 1 opens the data view, and index 3 the settings screen; GW1 devices use
                // their own activity for each, and both receive the device as text under
                // "devItem".
                if (index == 1) {
                    if (deviceInfo.deviceType == 13) {
                        intent = new Intent(getActivity(), SelsaRaActivity.class);
                    } else {
                        intent = new Intent(getActivity(), DataViewActivity.class);
                    }
                    intent.putExtra("devItem", deviceInfo.toString());
                    startActivity(intent);
                    return;
                }
                if (index == 3) {
                    if (deviceInfo.deviceType == 13) {
                        intent = new Intent(getActivity(), GW1SettingsActivity.class);
                    } else {
                        intent = new Intent(getActivity(), SettingsActivity.class);
                    }
                    intent.putExtra("devItem", deviceInfo.toString());
                    startActivity(intent);
                    return;
                }
                // Index 2 downloads data over a connection; the scan is stopped first, and the
                // non-cancelable connect dialog later reports through onConnectResult or
                // onConnectFailed.
                if (index == 2) {
                    FragmentManager fm = getParentFragmentManager();
                    Fragment fragment = fm.findFragmentByTag("DialogConnect");
                    if (fragment == null) {
                        stopScan();
                        DialogFragment dialogFragment = ConnectDialogFragment.newInstance(deviceInfo, ConnectDialogFragment.ConnectCommand.DOWNLOAD_DATA);
                        dialogFragment.show(fm, "DialogConnect");
                        dialogFragment.setCancelable(false);
                        return;
                    }
                    return;
                }
                if (index == 0) {
                    if (deviceInfo.deviceType == 13) {
                        // A GW1 device never seen in a scan has no scan map, matching the disabled
                        // entry in showDeviceMenu.
                        if (deviceInfo.getScanAgeSeconds() < 0L)
                            return;
                        intent = new Intent(getActivity(), GW1ScanMapActivity.class);
                        intent.putExtra("gw1DeviceItem", deviceInfo.toString());
                        startActivity(intent);
                        return;
                    }
                    // Other devices need a stored last position before the map can open; otherwise
                    // a message explains that there is none yet.
                    if (deviceInfo.lastPosition == null) {
                        AppHelper.showMessageDialog(getContext(), null,
                                getString(R.string.str_msg_have_not_position_yet), null);
                        return;
                    }
                    intent = new Intent(getActivity(), ScanMapActivity.class);
                    intent.putExtra("devItem", deviceInfo.toString());
                    startActivity(intent);
                    return;
                }
                // Indices 5, 6 and 7 are the GW1 menu's extra entries: export its data, clear its
                // log, and power it off through the connect dialog.
                if (index == 5) {
                    FragmentManager fm = getChildFragmentManager();
                    Fragment fragment = fm.findFragmentByTag("DialogExportGW1Data");
                    if (fragment == null) {
                        ExportDataDialogFragment dlg = new ExportDataDialogFragment();
                        Bundle args = new Bundle();
                        args.putString("device", deviceInfo.toString());
                        dlg.setArguments(args);
                        dlg.show(fm, "DialogExportGW1Data");
                    }
                    return;
                } else if (index == 6) {
                    showConfirmDialog(getString(R.string.str_title_remove_records),
                            getString(R.string.str_title_confirm_delete_gw1),
                            new RemoveConfirmRunnable(this, deviceInfo), null);
                    return;
                } else if (index == 7) {
                    FragmentManager fm2 = getParentFragmentManager();
                    Fragment fragment2 = fm2.findFragmentByTag("DialogConnect");
                    if (fragment2 == null) {
                        stopScan();
                        DialogFragment dialogFragment = ConnectDialogFragment.newInstance(deviceInfo, ConnectDialogFragment.ConnectCommand.POWER_OFF);
                        dialogFragment.show(fm2, "DialogConnect");
                        dialogFragment.setCancelable(false);
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        }
        // The add menu offers the scan wizard (index 0) and GPX import (index 1); code 100 has no
        // case in onActivityResult, and code 203 starts the import.
        if (source != 1) {
            return;
        }

        if (index == 0) {
            startActivityForResult(new Intent(getActivity(), ScanWizardActivity.class), 100);
        } else if (index == 1) {
            try {
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                startActivityForResult(Intent.createChooser(intent,
                        getString(R.string.select_gpx_file)), 203);
            } catch (Exception ex) {
                Toast.makeText(getActivity(), getString(R.string.str_title_unknown_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The service's scan is stopped and the listener removed before it is added again, so repeated
     * calls never register scanCallback twice.
     */
    public final void startScan() {
        try {
            if (service == null)
                return;
            Logger.info("startScan", "HomeFragment");

            this.service.stopScan();
            this.service.removeDeviceHandler(this.scanCallback);
            this.service.postDeviceTask(this.scanCallback);

            Context ctx = getContext();
            DeviceRepository dr = new DeviceRepository(ctx);
            // The service scan runs only when devices are stored, but the refresh timer starts
            // either way, so the list is still re-sorted.
            if (dr.size() > 0) {
                // scan for up to one week
                boolean started = this.service.startScan(7 * 24 * 60 * 60);
                // A scan that fails to start returns before the timer is replaced, and any
                // existing timer keeps running.
                if (!started) {
                    Logger.info("startScan failed.", "HomeFragment");
                    return;
                }
            }
            if (this.scanTimer != null) {
                this.scanTimer.cancel();
                this.scanTimer.purge();
            }
            this.scanTimer = new Timer();
            // The first refresh comes after 500 ms, then one every 3000 ms.
            this.scanTimer.schedule(new RefreshTask(), 500, 3000);
            // Clearing the advertisement cache makes the new scan rebuild device state from fresh
            // results.
            this.scanCache.devices.clear();
        } catch (BleException e) {
            // Permission errors go to code 501, so a grant in onRequestPermissionsResult calls
            // startScan again.
            requestPermissions(e.permissions, 501);
        }
    }

    /**
     * Writes exactly the two keys that onCreateView reads back, and skips the pending device when
     * there is none.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putString("mExportZipFilder", exportZipPath);
        if (pendingDevice != null) {
            outState.putString("mPreDelGW1", pendingDevice.toJson().toString());
        }
    }

    /**
     * At most one permission dialog is shown at a time; with the rationale flag the button shows
     * OK, otherwise it shows the settings label.
     */
    public final void showPermissionDialog(int messageId, boolean showRationale) {
        if (permissionDialog == null) {
            String buttonText = getString(showRationale ? android.R.string.ok : R.string.str_title_settings);
            permissionDialog = new AlertDialog.Builder(getActivity())
                    .setMessage(messageId)
                    .setCancelable(true)
                    .setPositiveButton(buttonText, new SettingsDialogListener(this, showRationale, 2))
                    .setOnDismissListener(new DialogDismissListener(this, 1))
                    .show();
        }
    }

    /**
     * Can be called repeatedly; it works without a service and nulls the timer so the next
     * startScan creates a fresh one.
     */
    public final void stopScan() {
        Logger.info("stopScan", "HomeFragment");
        if (this.service != null) {
            this.service.stopScan();
            this.service.removeDeviceHandler(this.scanCallback);
        }
        if (this.scanTimer != null) {
            this.scanTimer.cancel();
            this.scanTimer.purge();
            this.scanTimer = null;
        }
    }

    /**
     * Runs on the Timer thread and posts the real work to the UI thread, since the adapter may
     * only change there.
     */
    public final class RefreshTask extends TimerTask {
        @Override
        public final void run() {
            // The lock is held only while the UI work is posted, not while the posted work runs.
            synchronized (HomeFragment.this.cacheScanUpdates) {

                Activity activity = HomeFragment.this.getActivity();
                // Ticks that arrive after the activity is gone or destroyed do nothing.
                if (activity != null && !activity.isDestroyed()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            long beginTime = System.currentTimeMillis();
                            try {
                                Logger.info("TaskRefreshDeviceItem run:" + beginTime + " mCacheScanUpdate size:" + HomeFragment.this.cacheScanUpdates.size(), "HomeFragment");
                                // Each queued device is merged into the adapter with its
                                // cyclic-recording flag and firmware version, read from a
                                // shared-preferences file named after its unique ID (false and ""
                                // when missing).
                                if (!HomeFragment.this.cacheScanUpdates.isEmpty()) {
                                    for (Map.Entry<String, DeviceInfo> infoEntry : HomeFragment.this.cacheScanUpdates.entrySet()) {
                                        DeviceInfo deviceInfo = infoEntry.getValue();
                                        SharedPreferences sharedPref = HomeFragment.this.getContext().getSharedPreferences(
                                                deviceInfo.uniqueId, Context.MODE_PRIVATE);
                                        boolean cyclic = sharedPref.getBoolean(HomeFragment.this
                                                        .getContext().getString(R.string.key_cyclic_recording),
                                                false);
                                        String version = sharedPref.getString(HomeFragment.this
                                                .getString(R.string.key_firmware_version), "");
                                        HomeFragment.this.deviceAdapter.updateDevice(HomeFragment.this
                                                .getContext(), deviceInfo, cyclic, version);
                                    }
                                    // Clearing after the loop means each queued update is applied
                                    // once; a later result for the same address queues again.
                                    HomeFragment.this.cacheScanUpdates.clear();
                                } else {
                                    // A tick with no updates re-sorts the adapter instead.
                                    HomeFragment.this.deviceAdapter.sortDevices();
                                }
                            } catch (Exception e) {
                                // Any exception is logged, so the timer keeps running.
                                Logger.error("Exception: ", e, "HomeFragment");
                            }

                            long finishTime = System.currentTimeMillis();
                            Logger.info("TaskRefreshDeviceItem end: mCacheScanUpdate size:" + HomeFragment.this.cacheScanUpdates.size() +
                                    " time:" + (finishTime - beginTime) + " =>" + ((finishTime - beginTime) / 1000.0), "HomeFragment");
                        }
                    });
                    return;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * These export callbacks have no behaviour here.
     */
    @Override
    public final void onExportDismissed() {
    }

    @Override
    public final void onCancel() {
    }

    /**
     * Stores the zip path for deletion under code 205, then shares the file by the name passed in.
     */
    @Override
    public final void onExportReady(String zipFilePath, String zipFileName) {
        this.exportZipPath = zipFilePath;
        shareExportZip(zipFileName);
    }

    @Override
    public final void onExportFinished() {
    }

    @Override
    public final void onExportConfirmed() {
    }

    /**
     * Same handling as onExportReady: the path is kept for deletion and the file is shared.
     */
    @Override
    public final void onExportStatus(String zipFilePath, String zipFileName) {
        this.exportZipPath = zipFilePath;
        shareExportZip(zipFileName);
    }

    /**
     * Called when a dialog closes; it resumes scanning.
     */
    @Override
    public final void onDialogDismissed() {
        startScan();
    }

    /**
     * Only download, firmware upgrade and power off change the stored device data, so only those
     * three commands refresh the locations.
     */
    @Override
    public final void onConnectResult(ConnectDialogFragment.ConnectCommand command, DeviceInfo deviceInfo, BleClientProfile profile, ConfigMarker config) {
        Logger.info("onCmdSuccess: " + command, "HomeFragment");
        if (command == ConnectDialogFragment.ConnectCommand.DOWNLOAD_DATA
                || command == ConnectDialogFragment.ConnectCommand.UPGRADE_FIRMWARE
                || command == ConnectDialogFragment.ConnectCommand.POWER_OFF) {
            viewModel.refreshLocations();
        }
    }

    /**
     * The scan was stopped before the connect dialog opened, so a failure restarts it.
     */
    @Override
    public final void onConnectFailed() {
        startScan();
    }
}
