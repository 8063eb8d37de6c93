/*
 * Shows one gateway's saved sub-device list and keeps a Bluetooth connection to that gateway
 * through a bound IGotUService. onCreateView reads the gateway from the "device" argument, binds
 * the service and asks DeviceListViewModel to load the list. Once the service is bound, the
 * fragment either offers a data download or calls startConnect. startConnect registers two
 * listeners, connects and arms a 60-second timeout. Callbacks then move connectState through
 * setConnectState, which opens a settings dialog or starts fetching records with a timed list
 * refresh. Timeouts and failures disconnect and retry one second later, and connect dialogs report
 * back through onConnectResult.
 */
package app.selsara;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.BleEnableCallback;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bitset.ConfigMarker;

import ble.BleManager;
import ble.BluetoothState;

import app.callback.CallbackDispatcher;
import app.callback.LocationSettingsListener;
import app.callback.SettingsDialogListener;

import com.pelvador.igotugps.R;
import com.pelvador.igotugps.ui.route.DataViewActivity;
import com.pelvador.igotugps.ui.scanmap.GW1ScanMapActivity;
import com.pelvador.service.IGotUService;

import app.pedometer.AddressConverter;

import app.dfu.GtClientService;

import binding.FragmentSelsaRaBinding;

import app.device.DeviceInfo;
import app.device.DeviceInfo2;

import app.dralania.GtwProfile;
import app.dralania.ScanRecord2;

import app.device2.ConnectDialogFragment;
import app.device2.ConnectDialogFragment.ConnectCommand;
import app.device2.ListDialogFragment;

import errors.BleException;

import app.messaging.BleScanListener;
import app.messaging.ProfileTask;

import log.Logger;

import app.state.BleManagerHolder;

import app.ble.profile.BleClientProfile;

import device.store.DeviceAddressFilter;
import device.store.DeviceRepository;
import device.store.DeviceRepository2;

import app.gps.util.AppHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SelsaRaFragment extends Fragment
        implements ListDialogFragment.OptionListener, ConnectDialogFragment.ConnectDialogListener {
    public static final int ZERO = 0;
    /**
     * These values are stored in connectState and dispatched by setConnectState. The two negative
     * states both make setConnectState disconnect and schedule a retry one second later.
     */
    private static final int STATE_TIMEOUT = -2;
    private static final int STATE_FAILED = -1;
    private static final int STATE_NONE = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_SCANNING = 3;
    private static final int STATE_SET_SETTINGS = 4;
    private static final int STATE_SCAN_FINISHED = 5;
    /**
     * The initial list handed to the adapter. The devicesLiveData observer later replaces
     * adapter.items with each loaded list.
     */
    public final ArrayList<DeviceInfo2> deviceList = new ArrayList<>();
    public FragmentSelsaRaBinding binding;
    public DeviceListViewModel viewModel;
    public AlertDialog locationDialog;
    public View rootView = null;
    /**
     * Read from the gateway's own preferences file in onCreateView. When it is true,
     * saveDeviceRecord returns without storing anything.
     */
    public boolean collectManually;
    public DeviceRepository scanHelper = null;
    public DeviceAdapter adapter;
    public DeviceInfo device;
    public Timer updateTimer;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. startConnect and stopConnect
     * reach the service only while this is non-null.
     */
    public IGotUService service;
    public boolean serviceBound = false;
    /**
     * Holds the latest scan record for each address, maintained by updateScanRecord.
     * onItemSelected searches it to find the flags it needs for a download.
     */
    public final ArrayList<ScanRecord2> scanResults = new ArrayList<>();
    /**
     * The last status passed to setConnectState. startConnect returns early while this equals 1,
     * so a second connect is not started on top of one in progress.
     */
    public int connectState = 0;
    /**
     * A main-looper handler created in onCreateView. It carries the connect timeout and every
     * one-second retry, and stopConnect clears all of its callbacks at once.
     */
    public Handler handler = null;
    /**
     * Set only in onProfileReady, when the ready profile is a GtwProfile. stopScan and the
     * STATE_CONNECTED branch act on it whenever it is non-null.
     */
    public GtwProfile scanner = null;
    /**
     * While this is non-null, bleListener skips its permission request, onResume skips
     * reconnecting and showPermissionDialog shows nothing new.
     */
    public AlertDialog permissionDialog;

    public SelsaRaFragment() {
    }

    /**
     * Stores or merges a device into the gateway's saved list, keyed by device.uniqueId; skipped
     * entirely in manual-collect mode. A match found by DeviceAddressFilter is updated in place, so the
     * list never gains a duplicate for it.
     */
    public void saveDeviceRecord(DeviceInfo2 newItem) {
        if (collectManually) {
            return;
        }
        ArrayList<DeviceInfo2> deviceList = DeviceRepository2.getInstance(getContext()).loadDevices(device.uniqueId);
        Optional<DeviceInfo2> o1 = deviceList.stream().filter(new DeviceAddressFilter(newItem, 1)).findAny();
        if (!o1.isPresent()) {
            deviceList.add(newItem);
        } else {
            DeviceInfo2 oldItem = o1.get();
            oldItem.copyFrom(newItem);
        }
        // The whole list is written back, even when only an existing entry changed, because
        // copyFrom edits that entry in place.
        DeviceRepository2.getInstance(getContext()).saveDevices(device.uniqueId, deviceList);
    }


    /**
     * Handles a choice from the row menu. The payload is a row's DeviceInfo2 JSON; it is turned
     * into a DeviceInfo and matched by Bluetooth address, ignoring case, against scanResults. Any
     * parse error drops the choice. Only list 0 is acted on: index 0 opens the last-position map,
     * 1 opens the data view, 2 starts a download connect and 3 starts a reset connect.
     */
    @Override
    public void onItemSelected(String payload, int listIndex, int index) {
        Logger.logInfo("onSelectDone:" + listIndex + " index:" + index + " userData:" + payload, "e");
        DeviceInfo connectDevice;
        ScanRecord2 scanRecord = null;
        try {
            // Parsing into a JSONObject first means a payload that is not a JSON object throws
            // here, and the catch below returns.
            DeviceInfo2 localTarget = DeviceInfo2.fromJson(new JSONObject(payload).toString());
            connectDevice = DeviceInfo.fromConnectDevice(localTarget);
            String targetAddress = localTarget.btAddress;
            for (ScanRecord2 o : scanResults) {
                if (o.getAddress().equalsIgnoreCase(targetAddress)) {
                    scanRecord = o;
                    break;
                }
            }
        } catch (Exception e) {
            return;
        }
        if (listIndex == ZERO) {
            if (index == 0) {
                // 最後移動位置 map
                if (connectDevice.lastPosition == null) {
                    String content = getString(R.string.str_msg_have_not_position_yet);
                    AppHelper.showMessageDialog(getContext(), null, content, null); //自定dialog
                } else {
                    Intent it = new Intent(getActivity(), GW1ScanMapActivity.class);
                    it.putExtra("gw1DeviceItem", device.toString());
                    it.putExtra("devItem", connectDevice.toString());
                    startActivity(it);
                }
            } else if (index == 1) { // 顯示資料
                Intent intent = new Intent(getActivity(), DataViewActivity.class);
                intent.putExtra("devItem", connectDevice.toString());
                intent.putExtra("gw1DevItem", device.toString());
                requireActivity().startActivity(intent);
            } else if (index == 2) { // 下載資料
                // A download needs this address's scan record to supply its flags, so the choice
                // does nothing if the device has not been scanned.
                if (scanRecord == null) {
                    return;
                }
                FragmentManager fm = getParentFragmentManager();
                if (fm.findFragmentByTag("DialogConnect") != null) {
                    return;
                }
                // The fragment's own connection and scan are torn down before the dialog uses the
                // device. stopConnect also cancels any pending timeout or retry.
                stopConnect();
                stopScan();
                final DialogFragment connectDialog = ConnectDialogFragment.newInstanceWithTarget(device, connectDevice, scanRecord.flags, ConnectCommand.GW1_DOWNLOAD_CONNECT_DEVICE);
                connectDialog.show(fm, "DialogConnect");
                connectDialog.setCancelable(false);
            } else if (index == 3) { // 重置資料/地圖
                FragmentManager fm = getParentFragmentManager();
                if (fm.findFragmentByTag("DialogConnect") != null) {
                    return;
                }
                stopConnect();
                stopScan();
                // Reset passes 0 as the flags, so unlike download it needs no scan record.
                final DialogFragment connectDialog = ConnectDialogFragment.newInstanceWithTarget(device, connectDevice, 0, ConnectCommand.GW1_RESET_DL_MAP);
                connectDialog.show(fm, "DialogConnect");
                connectDialog.setCancelable(false);
            }
        }
    }

    /**
     * Posted by startConnect with a 60-second delay. Unless stopConnect or STATE_CONNECTED clears
     * the handler first, STATE_TIMEOUT makes setConnectState disconnect and retry after one
     * second.
     */
    public final Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            Logger.logInfo("Connect timeout.", "e");
            setConnectState(STATE_TIMEOUT);
        }
    };

    /**
     * Registered on the service's profile manager by startConnect. Results are ignored while a
     * DialogConnect dialog is open. State 0 is success: one second later a GtwProfile is kept as
     * the scanner, and its primary service's connected flag picks STATE_SET_SETTINGS when true or
     * STATE_CONNECTED when false. Any other state disconnects and retries after one second.
     */
    public final ProfileTask profileListener = new ProfileTask() {
        @Override
        public void onProfileReady(final BleClientProfile profile, Object extra, int state) {
            final int STATE_SUCCESS = 0;
            Logger.logInfo("onProfileReady: " + profile + " status:" + state, "e");
            if (getParentFragmentManager().findFragmentByTag("DialogConnect") != null) {
                Logger.logInfo("DialogConnect is running.", "e");
                return;
            }
            boolean ret = (state == STATE_SUCCESS);
            if (ret) {
                //connect success
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (profile instanceof GtwProfile) {
                            scanner = (GtwProfile) profile;
                            GtClientService settings = (GtClientService) scanner.primaryService;
                            setConnectState(settings.connected ? STATE_SET_SETTINGS : STATE_CONNECTED);
                        }
                    }
                }, 1000);
            } else {
                stopConnect();
                Logger.logInfo("try connect after 1000ms", "e");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startConnect();
                    }
                }, 1000);
            }
        }
    };

    /**
     * Posted to the service by startConnect. A BleException requests its permissions with code 501
     * unless a permission dialog is showing. Bluetooth turning OFF disconnects, and moving from
     * TURNING_ON to ON reconnects.
     */
    public final BleScanListener bleListener = new BleScanListener() {

        @Override
        public void onBleException(BleException exception) {
            if (permissionDialog == null) {
                requestPermissions(exception.permissions, 501);
            }
        }

        @Override
        public void onStateChanged(BluetoothState newState, BluetoothState oldState) {
            Logger.logInfo("onBleStateChanged, new=" + newState + ", old=" + oldState, "e");
            if (newState == BluetoothState.OFF) {
                stopConnect();
            } else if (newState == BluetoothState.ON && oldState == BluetoothState.TURNING_ON) {
                startConnect();
            }
        }
    };

    /**
     * On connect, keeps the service and reads the per-device download flag from the repository
     * preferences. If the flag is unset, it asks about downloading first: OK opens the download
     * dialog and Cancel connects. If the flag is set, it connects once Bluetooth and location are
     * ready. On disconnect, it removes both listeners and clears the service.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Logger.logDebug("onServiceConnected", "e");
            service = ((IGotUService.LocalBinder) binder).getService();
            serviceBound = true;
            // Check device download or not
            DeviceRepository2 repository = DeviceRepository2.getInstance(getContext());
            boolean isDownload = repository.prefs.getBoolean("KEY_DEVICE_DOWNLOAD_" + device.uniqueId, false);
            if (!isDownload) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(device.getDisplayName())
                        .setMessage(R.string.str_msg_download_data)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok, new DownloadDialogListener(SelsaRaFragment.this))
                        .setNegativeButton(android.R.string.cancel, new RetryDialogListener(SelsaRaFragment.this))
                        .show();
            } else {
                if (checkLocationAndBle()) {
                    startConnect();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.logDebug("onServiceDisconnected()", "e");
            service.removeDeviceHandler(bleListener);
            service.removeProfileHandler(profileListener);
            service = null;
            serviceBound = false;
        }
    };

    /**
     * This local constant shadows the class constant and has the same value, 1.
     */
    public void startConnect() {
        final int STATE_CONNECTING = 1;
        Logger.logInfo("startConnect", "e");
        if (connectState == STATE_CONNECTING) {
            Logger.logInfo("startConnect trying...", "e");
            return;
        }
        // The timeout is armed before the service check, so it fires and drives a retry even when
        // no service is held.
        handler.postDelayed(connectTimeoutTask, 60000);
        if (service != null) {
            service.postDeviceTask(bleListener);
            service.mProfileManager.addListener(profileListener);
            service.connectDevice(device);
            setConnectState(STATE_CONNECTING);
        }
    }

    /**
     * Removes every pending handler callback, the timeout and all retries alike, then unregisters
     * both listeners, disconnects everything and shows the finished state. Any retry must be
     * posted after this call, or it is lost.
     */
    public void stopConnect() {
        Logger.logInfo("stopConnect", "e");
        handler.removeCallbacksAndMessages(null);
        if (service != null) {
            service.removeDeviceHandler(bleListener);
            service.removeProfileHandler(profileListener);
            service.disconnectAll();
        }
        setConnectState(STATE_SCAN_FINISHED);
    }

    /**
     * With a scanner, this only stops its download and leaves the state unchanged; without one, it
     * shows the finished state. Either way the refresh timer is cancelled, but the field keeps
     * that cancelled Timer until STATE_CONNECTED replaces it.
     */
    public void stopScan() {
        Logger.logInfo("stopScan", "e");
        if (scanner != null) {
            scanner.stopDownload();
        } else {
            setConnectState(STATE_SCAN_FINISHED);
        }
        // Update refresh list task
        Logger.logInfo("stopUpdateTimer", "e");
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer.purge();
        }
    }

    /**
     * When called off the main looper, this re-posts itself to the activity's UI thread; if that
     * throws, for example because there is no activity, the update is dropped. On the main thread
     * it sets the status views for the given state. STATE_SET_SETTINGS opens a GET_SETTINGS
     * dialog, STATE_CONNECTED starts fetching records, and TIMEOUT or FAILED disconnect and
     * schedule a retry.
     */
    public void setConnectState(final int status) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                getActivity().runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                setConnectState(status);
                            }
                        }
                );
            } catch (Exception e) {
            }
            return;
        }
        switch (status) {
            case STATE_CONNECTING:
                Logger.logDebug("updateState STATE_CONNECTING", "e");
                binding.statusView.setText(R.string.connecting);
                binding.progressBar.setVisibility(View.VISIBLE);
                break;
            case STATE_SCANNING:
                Logger.logDebug("updateState STATE_SCANNING", "e");
                binding.statusView.setText(R.string.scanning);
                binding.progressBar.setVisibility(View.VISIBLE);
                break;
            case STATE_SCAN_FINISHED:
                Logger.logDebug("updateState STATE_SCAN_FINISHED", "e");
                binding.progressBar.setVisibility(View.INVISIBLE);
                binding.statusView.setText(R.string.disconnect);
                break;
            case STATE_FAILED:
                Logger.logDebug("updateState STATE_FAILED", "e");
                binding.progressBar.setVisibility(View.INVISIBLE);
                binding.statusView.setText(R.string.str_title_connect_error);
                stopScan();
                break;
            case STATE_SET_SETTINGS:
                binding.statusView.setText(R.string.connecting);
                binding.progressBar.setVisibility(View.VISIBLE);
                FragmentManager fm = getParentFragmentManager();
                // Only one connect dialog runs at a time, so if one is already open the settings
                // step is skipped.
                if (fm.findFragmentByTag("DialogConnect") == null) {
                    final DialogFragment connectDialog = ConnectDialogFragment.newInstance(device, ConnectCommand.GET_SETTINGS);
                    connectDialog.show(fm, "DialogConnect");
                    connectDialog.setCancelable(false);
                }
                break;
            case STATE_TIMEOUT:
                break;
            case STATE_CONNECTED:
                Logger.logDebug("updateState STATE_CONNECTED", "e");
                binding.statusView.setText(R.string.connected);
                binding.progressBar.setVisibility(View.INVISIBLE);
                // Clears the connect timeout and any queued retry now that the connection is up.
                handler.removeCallbacksAndMessages(null);
                try {
                    if (scanner != null) {
                        scanner.fetchRecords(new CallbackDispatcher(1, this));
                        setConnectState(STATE_SCANNING);
                        // Start refresh list task
                        Logger.logInfo("startUpdateTimer", "e");
                        if (updateTimer != null) {
                            updateTimer.cancel();
                            updateTimer.purge();
                        }
                        updateTimer = new Timer();
                        // The first refresh runs after 500 ms and then every 3000 ms; any earlier
                        // timer was cancelled just above, so only one runs.
                        updateTimer.schedule(new RefreshListTask(), 500, 3000);
                    } else {
                        // Without a GtwProfile there is nothing to fetch from, so this is treated
                        // as a failure, which disconnects and retries.
                        setConnectState(STATE_FAILED);
                    }
                } catch (Exception e) {
                    setConnectState(STATE_FAILED);
                }
                break;
            case STATE_NONE:
                Logger.logDebug("updateState STATE_NONE", "e");
                binding.statusView.setText(R.string.disconnect);
                binding.progressBar.setVisibility(View.INVISIBLE);
                break;
        }
        if (status == STATE_TIMEOUT || status == STATE_FAILED) {
            // Drop the connection and try again after 1000ms
            stopConnect();
            // Posted after stopConnect has cleared the handler, so stopConnect does not remove
            // this retry.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startConnect();
                }
            }, 1000);
        }
        // Every call ends by hiding both status views, which overrides the visibility chosen in
        // the switch.
        binding.statusView.setVisibility(View.GONE);
        binding.progressBar.setVisibility(View.GONE);
        // Stored last, so a nested call above is overwritten. STATE_CONNECTED calls itself with
        // STATE_SCANNING, which stores 3, and then this line stores 2.
        connectState = status;
    }

    /**
     * Needs the "device" argument; the preferences lookup below dereferences device. The handler
     * is created before the service is bound because the connection callback can call
     * startConnect, which posts to it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Get input bundle
        Bundle bundle = getArguments();
        if (bundle != null) {
            device = DeviceInfo.fromJson(bundle.getString("device"));
        }
        // A preferences file named by the gateway's uniqueId; its collect-manual key decides
        // whether saveDeviceRecord stores anything.
        SharedPreferences settings = getActivity().getSharedPreferences(device.uniqueId, Context.MODE_PRIVATE);
        collectManually = settings.getBoolean(getString(R.string.key_gw1_collect_manual), false);
        Context context = getContext();
        scanHelper = new DeviceRepository(context);
        handler = new Handler(Looper.getMainLooper());

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_gw1_home, container, false);
        rootView = binding.getRoot();
        // Set view model
        viewModel = new ViewModelProvider(this).get(DeviceListViewModel.class);
        // Load device data
        viewModel.devicesLiveData.observe(getViewLifecycleOwner(), new Observer<List<DeviceInfo2>>() {
            @Override
            public void onChanged(List<DeviceInfo2> importDataArrayList) {
                Logger.logInfo("onChanged deviceList: " + importDataArrayList, "e");
                DeviceAdapter adapter = SelsaRaFragment.this.adapter;
                // Each loaded list is sorted in place by DeviceComparator before it becomes the
                // adapter's items, and any selection is reset to -1.
                Collections.sort(importDataArrayList, new DeviceComparator());
                adapter.items = importDataArrayList;
                adapter.selectedPosition = -1;
                adapter.notifyDataSetChanged();
            }
        });
        viewModel.loadingLiveData.observe(getViewLifecycleOwner(), new LoadingObserver());
        // Set title view
        binding.nameText.setText(device.getDisplayName());

        context = getContext();
        // This manager only supplies the orientation for the divider; the recycler view gets its
        // own default LinearLayoutManager, which is also vertical.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.recyclerView.setHasFixedSize(false);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(binding.recyclerView.getContext(), layoutManager.getOrientation());
        binding.recyclerView.addItemDecoration(dividerItemDecoration);

        adapter = new DeviceAdapter(getContext(), deviceList);
        binding.recyclerView.setAdapter(adapter);
        adapter.itemClickListener = new DeviceClickListener(this);

        binding.statusView.setVisibility(View.GONE);
        binding.progressBar.setVisibility(View.GONE);
        Logger.logDebug("bindService", "e");
        // Binds at most once while serviceBound is false. BIND_AUTO_CREATE starts the service if
        // needed, and serviceConnection then makes the first connect decision.
        if (!serviceBound) {
            Intent it = new Intent(getContext(), IGotUService.class);
            getContext().bindService(it, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Load device data
        viewModel.loadDeviceData(device);
        return rootView;
    }

    /**
     * Stops the scan and the connection, unbinds if bound, and clears the handler a final time so
     * no retry runs after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopScan();
        stopConnect();
        Logger.logDebug("unbindService service", "e");
        if (serviceBound) {
            getContext().unbindService(serviceConnection);
            serviceBound = false;
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * While a DialogConnect dialog is open, the connection is left to it; otherwise this
     * disconnects and stops the scan and the refresh timer.
     */
    @Override
    public void onPause() {
        super.onPause();
        Logger.logInfo("onPause", "e");
        if (getParentFragmentManager().findFragmentByTag("DialogConnect") == null) {
            stopConnect();
            stopScan();
        }
    }

    /**
     * Reconnects only when no connect or permission dialog is up, the service is bound, and
     * Bluetooth and location are ready.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.logInfo("onResume", "e");
        if (getParentFragmentManager().findFragmentByTag("DialogConnect") == null && permissionDialog == null && serviceBound && checkLocationAndBle()) {
            startConnect();
        }
    }

    /**
     * Returns true only when Bluetooth and location are both on. Otherwise it starts the fix for
     * the first one missing, either a Bluetooth enable request or a single location dialog, and
     * returns false. A BleException requests its permissions with code 500, and
     * onRequestPermissionsResult continues from there.
     */
    public Boolean checkLocationAndBle() {
        try {
            BleManager bleManager = BleManagerHolder.manager;
            if (!bleManager.isBluetoothEnabled()) {
                bleManager.enableBluetooth(new BleEnableCallback(this));
            } else if (!BleManager.isLocationEnabled()) {
                if (locationDialog == null) {
                    locationDialog = new AlertDialog.Builder(getActivity())
                            .setCancelable(false)
                            .setTitle(R.string.location_service)
                            .setMessage(R.string.lbs_enable_blescan)
                            .setPositiveButton(android.R.string.ok, new LocationSettingsListener(this, bleManager, 1))
                            .setOnDismissListener(new DismissClearer(this, 1))
                            .show();
                }
            } else {
                return true;
            }
            return false;
        } catch (BleException e) {
            requestPermissions(e.permissions, 500);
            return false;
        }
    }

    /**
     * After a download or a reset, the list is reloaded from storage and, if Bluetooth and
     * location are ready, a reconnect is posted one second later. After GET_SETTINGS, the dialog
     * is dismissed and STATE_CONNECTED starts fetching records.
     */
    @Override
    public void onConnectResult(final ConnectCommand command, DeviceInfo device, BleClientProfile profile, ConfigMarker settings) {
        if (command == ConnectCommand.DOWNLOAD_DATA
                || command == ConnectCommand.GW1_DOWNLOAD_CONNECT_DEVICE
                || command == ConnectCommand.GW1_RESET_DL_MAP) {
            // Reload device data
            viewModel.loadDeviceData(this.device);
            if (checkLocationAndBle()) {
                handler.postDelayed(new RetryConnectTask(this), 1000);
            }
        } else if (command == ConnectCommand.GET_SETTINGS) {
            ConnectDialogFragment connectDF = (ConnectDialogFragment) getParentFragmentManager().findFragmentByTag("DialogConnect");
            if (connectDF != null) {
                connectDF.dismissDialog();
            }
            setConnectState(STATE_CONNECTED);
        }
    }

    /**
     * After a canceled connect dialog, the fragment's own connect is retried one second later if
     * Bluetooth and location are ready.
     */
    @Override
    public void onConnectCanceled() {
        if (checkLocationAndBle()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startConnect();
                }
            }, 1000);
        }
    }

    @Override
    public void onDialogDismissed() {

    }

    /**
     * Same as cancel: the fragment retries its own connect one second later, but only if Bluetooth
     * and location are ready.
     */
    @Override
    public void onConnectFailed() {
        if (checkLocationAndBle()) {
            handler.postDelayed(new StartConnectTask(this), 1000);
        }
    }

    /**
     * Shows at most one permission dialog; reason is a string resource id. When the system can
     * still show its rationale the button reads OK, otherwise it reads Settings, and
     * SettingsDialogListener receives the same flag.
     */
    public void showPermissionDialog(int reason, boolean shouldShowRationale) {
        if (permissionDialog == null) {
            String posiLabel = getString(shouldShowRationale ? android.R.string.ok : R.string.str_title_settings);
            permissionDialog = new AlertDialog.Builder(getActivity())
                    .setMessage(reason)
                    .setCancelable(true)
                    .setPositiveButton(posiLabel, new SettingsDialogListener(this, shouldShowRationale, 1))
                    .setOnDismissListener(new DismissClearer(this, 0))
                    .show();
        }
    }

    /**
     * Returns false for every item, so no menu item is consumed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Retries after RESULT_OK for request 500, and for 502 (the location settings screen, which
        // reports no result) once location is on.
        if (requestCode == 500 ?
                resultCode == Activity.RESULT_OK :
                requestCode == 502 && BleManager.isLocationEnabled()
        ) {
            //again
            startConnect();
        }
    }

    /**
     * Code 501 comes from bleListener and code 500 from checkLocationAndBle, and only the first
     * grant result decides. On an empty result, 501 connects if ready and 500 does nothing. On a
     * denial, BLUETOOTH_SCAN (for 501) or BLUETOOTH_CONNECT (for 500) anywhere in the request
     * picks the nearby-devices text, and otherwise ACCESS_FINE_LOCATION picks the location text.
     * With neither permission present, no dialog is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int reason = 0;
        Activity activity;
        String permission;
        boolean try_again;

        if (requestCode == 501) {
            if (permissions.length <= 0 || grantResults.length <= 0) {
                if (checkLocationAndBle()) {
                    startConnect();
                }
                return;
            }
            // A grant under 501 reconnects at once, without re-checking Bluetooth and location.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startConnect();
                return;
            }
            // A denial under 501 disconnects first, which also clears any pending retries.
            stopConnect();
            activity = requireActivity();
            permission = permissions[0];
            // True when the system can still show its rationale; that picks the OK label over
            // Settings.
            try_again = activity.shouldShowRequestPermissionRationale(permission);
            if (AddressConverter.contains(permissions, "android.permission.BLUETOOTH_SCAN")) {
                reason = R.string.perm_nearby_blescan;
            } else if (AddressConverter.contains(permissions, "android.permission.ACCESS_FINE_LOCATION")) {
                reason = R.string.perm_lbs_blescan;
            }
            if (reason == 0) {
                return;
            }
            showPermissionDialog(reason, try_again);
        } else if (requestCode == 500) {
            if (permissions.length <= 0 || grantResults.length <= 0) {
                return;
            }
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                activity = requireActivity();
                permission = permissions[0];
                try_again = activity.shouldShowRequestPermissionRationale(permission);
                if (AddressConverter.contains(permissions, "android.permission.BLUETOOTH_CONNECT")) {
                    reason = R.string.perm_nearby_blescan;
                } else if (AddressConverter.contains(permissions, "android.permission.ACCESS_FINE_LOCATION")) {
                    reason = R.string.perm_lbs_blescan;
                }
                if (reason == 0) {
                    return;
                }
                showPermissionDialog(reason, try_again);
                return;
            }
            // A grant under 500 connects only after Bluetooth and location are confirmed, since
            // that request came from the readiness check itself.
            if (!checkLocationAndBle()) {
                return;
            }
            startConnect();
        }
    }

    /**
     * Runs on the Timer's thread, so the re-sort and redraw are posted to the main-thread handler
     * and skipped while no adapter exists.
     */
    public final class RefreshListTask extends TimerTask {

        @Override
        public void run() {
            Logger.logInfo("TaskRefreshList run", "e");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DeviceAdapter adapter = SelsaRaFragment.this.adapter;
                    if (adapter != null) {
                        adapter.sortItems();
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Keeps one record per address, compared without case. A match is removed and the new record
     * is appended, so the latest sighting moves to the end. The break right after remove and add
     * stops the for-each before its iterator is used again. Locked on the fragment.
     */
    public void updateScanRecord(ScanRecord2 scanRecord) {
        synchronized (this) {
            boolean found = false;
            for (ScanRecord2 record : scanResults) {
                if (record.getAddress().equalsIgnoreCase(scanRecord.getAddress())) {
                    found = true;
                    scanResults.remove(record);
                    scanResults.add(scanRecord);
                    break; //Exit the loop
                }
            }
            if (!found) {
                scanResults.add(scanRecord);
            }
        }
    }

    @Override
    public void onCancel() {
    }

    /**
     * Only logs each loading change; nothing on screen reacts to it.
     */
    public static final class LoadingObserver implements Observer<Boolean> {
        @Override
        public void onChanged(Boolean aBoolean) {
            Logger.logInfo("onChanged getLoading: " + aBoolean, "e");
        }
    }
}
