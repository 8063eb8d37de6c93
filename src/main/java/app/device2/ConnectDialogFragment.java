package app.device2;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.pelvador.igotugps.R;
import com.pelvador.service.IGotUService;

import java.util.Locale;

import app.ble.profile.BleClientProfile;
import app.ble.profile.ResultCallback;
import app.callback.DeviceSettingsWriter;
import app.database.RouteDatabase;
import app.device.DeviceInfo;
import app.gps.util.AppHelper;
import app.dfu.FirmwarePackage;
import app.dfu.GtClientService;
import app.dfu.TrackerSettings;
import app.dfu.ZaldezaDfuFeature;
import app.dralania.DeviceSettings;
import app.dralania.GtwProfile;
import app.dralania.Gw1Session;
import app.dralania.RouteCallback;
import app.messaging.ProfileTask;
import bitset.ConfigMarker;
import log.Logger;

/**
 * The device command dialog. It connects to the device through IGotUService, runs one command on
 * the tracker (ZaldezaDfuFeature) or the GW1 (GtwProfile), shows the progress and the result, and
 * reports to the screen that showed it: the ConnectDialogListener that is its target or parent
 * fragment, a fragment beside it in the same FragmentManager, or its activity. A screen shows it
 * with newInstance(device, command).show(fm, "DialogConnect"); the result arrives as
 * onConnectResult (the listener may dismiss the dialog there), a failure as onConnectFailed, the
 * cancel button as onConnectCanceled.
 */
public class ConnectDialogFragment extends DialogFragment {
    public static final String TAG = "ConnectDialogFragment";
    public static final int REQUEST_CODE = 503;
    // until the device is connected and its profile ready, and until a command answers (a clear
    // on the GW1 answers only after the gateway's 226 s of erasing)
    public static final int CONNECT_TIMEOUT = 30000;
    public static final int COMMAND_TIMEOUT = 300000;
    // how long a restarted device gets before its settings are read again
    public static final int RESTART_WAIT = 3000;
    // options of the aux command (22): 0x800000 restarts the device after the action; the power-off
    // bit is not in the tree (chosen clear of every bit the code gives a meaning)
    public static final int AUX_RESTORE_DEFAULT = 0x800010;
    public static final int AUX_CLEAR_TRACKER = 0x800002;
    public static final int AUX_CLEAR_GW1 = 0x800802;
    public static final int AUX_POWER_OFF = 0x400000;

    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_RUNNING = 2;
    public static final int STATE_DOWNLOADING = 6;
    public static final int STATE_UPGRADING = 9;
    public static final int STATE_DONE = 13;

    public enum ConnectCommand {
        GET_SETTINGS, SET_SETTINGS, DOWNLOAD_DATA, CLEAR_DATA, RESTORE_DEFAULT, UPGRADE_FIRMWARE, POWER_OFF,
        GW1_DOWNLOAD_CONNECT_DEVICE, GW1_RESET_DL_MAP
    }

    // what the dialog still has to do once the device is back after a restart
    public enum PendingAction {
        CLEAR_DATA, DOWNLOAD_DATA, RESTORE_DEFAULT
    }

    /**
     * What the screen that shows the dialog gets. onConnectResult comes with the profile the command
     * ran on and the settings it read or wrote (TrackerSettings or DeviceSettings, else null).
     */
    public interface ConnectDialogListener {
        void onConnectResult(ConnectCommand command, DeviceInfo device, BleClientProfile profile, ConfigMarker settings);

        default void onConnectFailed() {
        }

        default void onConnectCanceled() {
        }

        default void onDialogDismissed() {
        }
    }

    // the firmware check after a tracker download (CallbackDispatcher kind 4): a newer firmware is
    // offered for the upgrade
    public static final class UpdateCheckListener implements ResultCallback {
        public final ConnectDialogFragment fragment;

        public UpdateCheckListener(ConnectDialogFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onResult(long time, byte[] data, Object result, int status) {
            Object[] formatArgs = {status, result};
            Logger.instance.log(Logger.Level.DEBUG, "e", "checkFirmwareUpdates", formatArgs);
            final ConnectDialogFragment connectDialogFragment = this.fragment;
            if (status == 0 && (result instanceof FirmwarePackage.FirmwareMeta)) {
                final FirmwarePackage.FirmwareMeta meta = (FirmwarePackage.FirmwareMeta) result;
                AppHelper.showConfirmDialog(connectDialogFragment.getContext(), connectDialogFragment.deviceInfo.getDisplayName(), String.format(connectDialogFragment.getString(R.string.str_msg_update_firmware), meta.version), new ConfirmUpgradeRunnable(connectDialogFragment, meta), new DeleteButtonBinderAlt(connectDialogFragment));
            } else {
                ConnectDialogFragment.onUpdateCheckDone(connectDialogFragment);
            }
        }
    }

    /**
     * Polls the gateway's download of a tracker (its cut-in state, CallbackDispatcher kind 5; each
     * answer posts DownloadProgressRunnable) until stopTimers or cancel.
     */
    public static final class ProgressHandler implements Runnable, ResultCallback {
        public static final int POLL_INTERVAL = 1000;
        public final ConnectDialogFragment owner;

        public ProgressHandler(ConnectDialogFragment owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            Gw1Session session = owner.gw1Session;
            if (session != null) {
                session.readCutInState(this);
            }
            owner.handler.postDelayed(this, POLL_INTERVAL);
        }

        @Override
        public final void onResult(long time, byte[] data, Object result, int status) {
            Logger.log("getDeviceDlState:  time: " + time + " data:" + data + " object:" + result + " status:" + status, "e");
            final ConnectDialogFragment connectDialogFragment = this.owner;
            if (status != 0) {
                connectDialogFragment.resetProgress();
                connectDialogFragment.updateState(-1);
                return;
            }
            app.dralania.DeviceInfo deviceInfo = (app.dralania.DeviceInfo) result;
            Logger.log("GwDlState => " + deviceInfo + " GwState.CentralRoleState:" + deviceInfo.state, "e");
            connectDialogFragment.handler.post(new DownloadProgressRunnable(this, deviceInfo));
        }

        public final void cancel() {
            owner.handler.removeCallbacks(this);
        }
    }

    public ConnectCommand command;
    public DeviceInfo deviceInfo;
    public DeviceInfo targetDevice;
    public int connectOptions;
    public long deviceRowId = -1;
    public ZaldezaDfuFeature dfuFeature;
    public GtwProfile gtwProfile;
    public Gw1Session gw1Session;
    public GtClientService trackerService;
    public GtClientService gatewayService;
    public ConfigMarker settings;
    public IGotUService service;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Handler watchdog = new Handler(Looper.getMainLooper());
    public final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.info("timeout, state=" + state, TAG);
            finishConnect(-1);
        }
    };
    public final ProgressHandler progress = new ProgressHandler(this);
    public ProgressBar progressBar;
    public TextView titleView;
    public TextView messageView;
    public Button deleteButton;
    public Button actionButton;
    public long pendingTimeout = -1L;
    public PendingAction pendingAction;
    public int errorState;
    public int state = STATE_IDLE;
    public long lastBatchTime;
    public boolean hasScanLogData;
    public boolean hasDlLogData;
    public long dlFirstWaypointTimestamp;
    // the result already went to the listener (GET_SETTINGS hands it on from DeviceCallbackHandler)
    public boolean resultPosted;
    public boolean canceled;
    public boolean bound;

    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((IGotUService.LocalBinder) binder).getService();
            connect();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public final ProfileTask profileListener = new ProfileTask() {
        @Override
        public void onProfileReady(BleClientProfile profile, Object role, int status) {
            onDeviceReady(profile, role, status);
        }
    };

    public static ConnectDialogFragment newInstance(DeviceInfo device, ConnectCommand command) {
        ConnectDialogFragment fragment = new ConnectDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("device", device);
        args.putString("command", command.name());
        fragment.setArguments(args);
        return fragment;
    }

    // a GW1 command about one tracker of the gateway (scanFlags: its scan record's flags)
    public static ConnectDialogFragment newInstanceWithTarget(DeviceInfo gateway, DeviceInfo target, int scanFlags,
                                                              ConnectCommand command) {
        ConnectDialogFragment fragment = newInstance(gateway, command);
        fragment.requireArguments().putParcelable("target", target);
        fragment.requireArguments().putInt("options", scanFlags);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        deviceInfo = args.getParcelable("device");
        targetDevice = args.getParcelable("target");
        connectOptions = args.getInt("options");
        command = ConnectCommand.valueOf(args.getString("command"));
        Context context = requireContext().getApplicationContext();
        bound = context.bindService(new Intent(context, IGotUService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_connect, null);
        titleView = view.findViewById(R.id.text_title);
        messageView = view.findViewById(R.id.text_message);
        progressBar = view.findViewById(R.id.progressBar);
        actionButton = view.findViewById(R.id.btn_action);
        deleteButton = view.findViewById(R.id.btn_delete);
        titleView.setText(deviceInfo.getDisplayName());
        refreshUi();
        return new AlertDialog.Builder(requireContext()).setView(view).create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        ConnectDialogListener listener = getListener();
        if (listener != null) {
            handler.post(new CallbackRunnable(listener));
        }
    }

    @Override
    public void onDestroy() {
        stopTimers();
        handler.removeCallbacksAndMessages(null);
        if (service != null) {
            service.removeProfileHandler(profileListener);
        }
        if (bound) {
            requireContext().getApplicationContext().unbindService(connection);
            bound = false;
        }
        super.onDestroy();
    }

    // the screen that showed the dialog
    public final ConnectDialogListener getListener() {
        Fragment target = getTargetFragment();
        if (target instanceof ConnectDialogListener) {
            return (ConnectDialogListener) target;
        }
        if (getParentFragment() instanceof ConnectDialogListener) {
            return (ConnectDialogListener) getParentFragment();
        }
        if (isAdded()) {
            for (Fragment fragment : getParentFragmentManager().getFragments()) {
                if (fragment != this && fragment instanceof ConnectDialogListener) {
                    return (ConnectDialogListener) fragment;
                }
            }
        }
        if (getActivity() instanceof ConnectDialogListener) {
            return (ConnectDialogListener) getActivity();
        }
        return null;
    }

    // the listener that DeviceCallbackHandler hands the settings read to
    public final ConnectDialogListener getSettingsListener() {
        resultPosted = true;
        return getListener();
    }

    public final BleClientProfile getProfile() {
        return dfuFeature != null ? dfuFeature : gtwProfile;
    }

    public final void connect() {
        if (service == null || canceled) {
            return;
        }
        updateState(STATE_CONNECTING);
        watchdog.removeCallbacks(timeoutRunnable);
        watchdog.postDelayed(timeoutRunnable, CONNECT_TIMEOUT);
        service.mProfileManager.addListener(profileListener);
        service.connectDevice(deviceInfo);
    }

    // the device's role is ready (its parameter sync done; the profile's discovery, role null, comes
    // first): the command runs; after a restart the pending action goes on
    public final void onDeviceReady(BleClientProfile profile, Object role, int status) {
        if (status != 0 || role == null || canceled || profile.session == null
                || !profile.session.getAddress().equalsIgnoreCase(deviceInfo.address)) {
            return;
        }
        if (profile instanceof ZaldezaDfuFeature) {
            dfuFeature = (ZaldezaDfuFeature) profile;
            trackerService = (GtClientService) profile.primaryService;
        } else if (profile instanceof GtwProfile) {
            gtwProfile = (GtwProfile) profile;
            gatewayService = (GtClientService) profile.primaryService;
        }
        if (state == STATE_CONNECTING) {
            watchdog.removeCallbacks(timeoutRunnable);
            state = STATE_RUNNING;
            handler.post(this::runCommand);
        } else if (pendingAction != null) {
            handler.post(new PendingActionRunnable(this));
        }
    }

    public final void runCommand() {
        if (canceled || state != STATE_RUNNING) {
            return;
        }
        if (gtwProfile != null) {
            gw1Session = gtwProfile.getSession();
        }
        deviceRowId = RouteDatabase.getDeviceRowId(deviceInfo.uniqueId);
        Logger.info("runCommand " + command + ", rowId=" + deviceRowId, TAG);
        watchdog.postDelayed(timeoutRunnable, COMMAND_TIMEOUT);
        refreshUi();
        switch (command) {
            case GET_SETTINGS:
                if (dfuFeature != null) {
                    dfuFeature.readConfig(new DeviceCallbackHandler(this, 11));
                } else {
                    gw1Session.readDeviceSettings(new RouteCallback(1, new DeviceCallbackHandler(this, 12), gtwProfile));
                }
                break;
            case SET_SETTINGS:
                // the settings the device has, with the screen's values put in, are written back
                ResultCallback onRead = (time, data, result, status) -> writeSettings(result, status);
                if (dfuFeature != null) {
                    dfuFeature.readConfig(onRead);
                } else {
                    gw1Session.readDeviceSettings(new RouteCallback(1, onRead, gtwProfile));
                }
                break;
            case DOWNLOAD_DATA:
            case GW1_DOWNLOAD_CONNECT_DEVICE:
                watchdog.removeCallbacks(timeoutRunnable);
                startDownload();
                break;
            case CLEAR_DATA:
                if (dfuFeature != null) {
                    dfuFeature.startUpdate(new DeviceCallbackHandler(this, 4));
                } else {
                    gtwProfile.sendCommand(AUX_CLEAR_GW1, new DeviceCallbackHandler(this, 4));
                }
                break;
            case RESTORE_DEFAULT:
                if (dfuFeature != null) {
                    dfuFeature.getConnection().writeAuxCommand16(AUX_RESTORE_DEFAULT, new DeviceCallbackHandler(this, 0));
                } else {
                    gtwProfile.sendCommand(AUX_RESTORE_DEFAULT, new DeviceCallbackHandler(this, 0));
                }
                handler.post(new PendingActionRunnable(this));
                break;
            case POWER_OFF:
                if (dfuFeature != null) {
                    dfuFeature.getConnection().writeAuxCommand16(AUX_POWER_OFF, new DeviceCallbackHandler(this, 14));
                } else {
                    gtwProfile.sendCommand(AUX_POWER_OFF, new DeviceCallbackHandler(this, 14));
                }
                break;
            default:
                // GW1_RESET_DL_MAP: nothing in the gateway's protocol resets its download map
                messageView.setText(R.string.str_msg_not_support);
                finishConnect(-1);
                break;
        }
    }

    // SET_SETTINGS: the settings read, with the values of the device's preferences file
    public final void writeSettings(Object read, int status) {
        if (canceled) {
            return;
        }
        if (status != 0 || read == null) {
            updateState(STATE_ERROR);
            return;
        }
        Context context = requireContext();
        if (read instanceof TrackerSettings) {
            TrackerSettings trackerSettings = (TrackerSettings) read;
            DeviceSettingsWriter.loadDeviceSettings(context, deviceInfo.uniqueId, dfuFeature, trackerSettings);
            settings = trackerSettings;
            dfuFeature.writeDeviceSettings(trackerSettings, new DeviceCallbackHandler(this, 13));
        } else {
            DeviceSettings gatewaySettings = (DeviceSettings) read;
            DeviceSettingsWriter.loadDeviceGwSettings(context, deviceInfo, gatewaySettings);
            settings = gatewaySettings;
            gtwProfile.writeDeviceSettings(gatewaySettings, new DeviceCallbackHandler(this, 13));
        }
    }

    // settings read from the device go to its preferences file
    public final void applyTrackerSettings(TrackerSettings trackerSettings) {
        settings = trackerSettings;
        DeviceSettingsWriter.saveDeviceSettings(requireContext(), deviceInfo.uniqueId, dfuFeature, trackerSettings);
    }

    public final void applyGatewaySettings(DeviceSettings gatewaySettings) {
        settings = gatewaySettings;
        DeviceSettingsWriter.saveDeviceGwSettings(requireContext(), deviceInfo, gtwProfile, gatewaySettings);
    }

    // the tracker's settings after RESTORE_DEFAULT are stored
    public final void onSettingsLoaded() {
        updateState(STATE_DONE);
    }

    public final void onLogCleared() {
        Logger.info("onLogCleared " + deviceInfo.uniqueId, TAG);
    }

    // DOWNLOAD_DATA: the tracker's log, or the GW1's scan log first (then DownloadDelayTask)
    public final void startDownload() {
        updateState(STATE_DOWNLOADING);
        if (dfuFeature != null) {
            DeviceCallbackHandler callback = new DeviceCallbackHandler(this, 7);
            dfuFeature.downloadRecords(0, callback, callback);
        } else {
            gtwProfile.downloadScanLogRecords(connectOptions, new DeviceCallbackHandler(this, 2),
                    new DeviceCallbackHandler(this, 3));
        }
    }

    // the GW1's second step: the logs it collected from its trackers
    public static void startDownload(ConnectDialogFragment fragment) {
        if (fragment.canceled) {
            return;
        }
        fragment.updateState(STATE_DOWNLOADING);
        fragment.gtwProfile.downloadDlLogRecords(fragment.connectOptions, new DeviceCallbackHandler(fragment, 6),
                new DeviceCallbackHandler(fragment, 10));
    }

    // the tracker's points are in the database: today's tracks are tidied, then the dialog is done
    public final void onRecordsDownloaded() {
        new BackgroundExecutor().execute(new WaypointLoader(dlFirstWaypointTimestamp, deviceInfo.uniqueId),
                new DeviceCallbackHandler(this, 17));
    }

    public final void updateDownloadProgress(float percent, String label) {
        if (progressBar == null || canceled) {
            return;
        }
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress((int) percent);
        messageView.setText(String.format(Locale.US, "%s %s (%.0f%%)", getString(R.string.str_title_download), label, percent));
    }

    public final void updateState(int newState) {
        if (canceled) {
            return;
        }
        int oldState = state;
        state = newState;
        if (newState == STATE_DONE && oldState != STATE_DONE) {
            finishConnect(0);
        } else if (newState == STATE_ERROR && oldState != STATE_ERROR) {
            finishConnect(-1);
        } else {
            refreshUi();
        }
    }

    // the command ended (result 0) or failed: the listener is told
    public final void finishConnect(int result) {
        if (canceled) {
            return;
        }
        stopTimers();
        state = result < 0 ? STATE_ERROR : STATE_DONE;
        refreshUi();
        ConnectDialogListener listener = getListener();
        if (result < 0) {
            if (service != null) {
                service.disconnectAll();
            }
            if (listener != null && !resultPosted) {
                listener.onConnectFailed();
            }
            return;
        }
        if (listener != null && !resultPosted) {
            listener.onConnectResult(command, deviceInfo, getProfile(), settings);
        }
        if (command == ConnectCommand.DOWNLOAD_DATA && dfuFeature != null) {
            dfuFeature.checkFirmwareUpdates(new UpdateCheckListener(this));
        }
    }

    public final void stopTimers() {
        watchdog.removeCallbacksAndMessages(null);
        progress.cancel();
    }

    public final void resetProgress() {
        progress.cancel();
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
    }

    public final void refreshUi() {
        if (messageView == null) {
            return;
        }
        progressBar.setVisibility(state == STATE_ERROR ? View.GONE : View.VISIBLE);
        progressBar.setIndeterminate(state == STATE_CONNECTING || state == STATE_RUNNING);
        deleteButton.setVisibility(View.GONE);
        switch (state) {
            case STATE_CONNECTING:
                messageView.setText(R.string.connecting);
                break;
            case STATE_RUNNING:
                messageView.setText(commandMessage());
                break;
            case STATE_DONE:
                if (command != ConnectCommand.DOWNLOAD_DATA && command != ConnectCommand.GW1_DOWNLOAD_CONNECT_DEVICE) {
                    // a download leaves the bar where its progress took it
                    progressBar.setMax(100);
                    progressBar.setProgress(100);
                }
                messageView.setText(R.string.str_msg_command_done);
                if (command == ConnectCommand.DOWNLOAD_DATA && dfuFeature != null) {
                    // the tracker's log may be cleared now that it is stored
                    deleteButton.setVisibility(View.VISIBLE);
                    deleteButton.setOnClickListener(new SafeClickListener(this));
                }
                break;
            case STATE_ERROR:
                if (!getString(R.string.str_msg_not_support).contentEquals(messageView.getText())) {
                    messageView.setText(R.string.str_title_connect_error);
                }
                break;
            default:
                break;
        }
        boolean finished = state == STATE_DONE || state == STATE_ERROR;
        actionButton.setText(finished ? android.R.string.ok : android.R.string.cancel);
        if (finished) {
            actionButton.setOnClickListener(new DelegatingClickListener(this));
        } else if (state == STATE_UPGRADING) {
            actionButton.setOnClickListener(new ActionClickListener(this));
        } else {
            actionButton.setOnClickListener(new ActionFallbackClickListener(this));
        }
    }

    public final int commandMessage() {
        switch (command) {
            case GET_SETTINGS:
                return R.string.str_msg_get_settings;
            case SET_SETTINGS:
                return R.string.str_msg_set_settings;
            case CLEAR_DATA:
                return R.string.str_msg_clear_data;
            case RESTORE_DEFAULT:
                return R.string.str_msg_restore_default;
            case POWER_OFF:
                return R.string.str_msg_power_off;
            default:
                return R.string.connected;
        }
    }

    // waits for a restarted device (delay -1: RESTART_WAIT), then PendingActionRunnable resumes
    public final void beginPending(int delay) {
        pendingTimeout = delay < 0 ? RESTART_WAIT : delay;
        handler.postDelayed(new PendingActionRunnable(this), pendingTimeout);
    }

    public final void resumePending() {
        PendingAction action = pendingAction;
        pendingTimeout = -1L;
        if (action == null || canceled) {
            return;
        }
        pendingAction = null;
        Logger.info("resumePending " + action, TAG);
        if (action == PendingAction.RESTORE_DEFAULT) {
            // the defaults are read back into the device's preferences file
            if (dfuFeature != null) {
                dfuFeature.readConfig(new DeviceCallbackHandler(this, 1));
            } else {
                handler.post(new RequestRunnable(this));
            }
        } else if (action == PendingAction.DOWNLOAD_DATA) {
            startDownload();
        } else {
            updateState(STATE_DONE);
        }
    }

    public final void dismissDialog() {
        stopTimers();
        dismissAllowingStateLoss();
    }

    // the cancel button, after the download in progress was stopped
    public static void refreshState(ConnectDialogFragment fragment) {
        if (fragment.canceled) {
            return;
        }
        fragment.stopTimers();
        fragment.canceled = true;
        if (fragment.service != null) {
            fragment.service.removeProfileHandler(fragment.profileListener);
            fragment.service.disconnectAll();
        }
        ConnectDialogListener listener = fragment.getListener();
        if (listener != null) {
            listener.onConnectCanceled();
        }
        fragment.dismissAllowingStateLoss();
    }

    // the OK button of a finished dialog
    public static void handleDelegatedClick(ConnectDialogFragment fragment) {
        fragment.dismissDialog();
    }

    public static void handleSafeClick(ConnectDialogFragment fragment) {
        onDeleteButtonClick(fragment);
    }

    // the delete button after a tracker download: its log is cleared
    public static void onDeleteButtonClick(ConnectDialogFragment fragment) {
        fragment.command = ConnectCommand.CLEAR_DATA;
        fragment.resultPosted = false;
        fragment.state = STATE_RUNNING;
        fragment.runCommand();
    }

    public static void onUpdateCheckDone(ConnectDialogFragment fragment) {
        Logger.info("no firmware update for " + fragment.deviceInfo.uniqueId, TAG);
    }

    // the user accepted the new firmware
    public static void upgradeFirmware(ConnectDialogFragment fragment, FirmwarePackage.FirmwareMeta firmware) {
        fragment.resultPosted = false;
        fragment.updateState(STATE_UPGRADING);
        DeviceCallbackHandler callback = new DeviceCallbackHandler(fragment, 9);
        fragment.dfuFeature.updateFirmware(firmware, callback, callback);
    }
}
