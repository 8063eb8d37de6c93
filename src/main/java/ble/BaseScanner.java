/*
 * Base for scanners that share a main-thread Handler, the settings of the running scan and the
 * test for whether a found device is reported. Start, stop and error notices reach the callback as
 * CallbackPoster runnables posted to the main looper. scanTask lets a subclass schedule onTimeout,
 * which calls the subclass's stop.
 */
package ble;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import sdk.App;

public abstract class BaseScanner {

    /**
     * Read by matchesFilter; while this is null, every device is rejected.
     */
    public ScanSettings2 settings;
    public boolean scanning;
    /**
     * A Runnable form of onTimeout that can be posted or removed on a handler.
     */
    public final Runnable scanTask = this::onTimeout;
    public final ScanCallback2 callback;
    public final Handler handler;

    public final boolean matchesFilter(BluetoothDevice device, AdvertisementData record) {
        boolean matches;
        // At least one of the two lowest advertise flag bits must be set. record is read only when
        // device and settings are both non-null, and it must then be non-null too.
        if (device == null || settings == null || ((record.advertiseFlags & 3) == 0)) {
            matches = false;
        } else {
            int deviceType = device.getType();
            String deviceName = device.getName();
            String deviceAddress = device.getAddress();
            if (deviceName == null) {
                deviceName = "";
            }
            // Devices with this address prefix count as LE even when their type is unknown
            if (deviceType == 0 && deviceAddress.startsWith("00:18:8C")) {
                deviceType = 2;
            }
            // Only LE (2) and dual-mode (3) types pass; classic devices, and unknown ones without
            // the address prefix, are dropped.
            if (deviceType != 2 && deviceType != 3) {
                return false;
            }
            if (App.scanConfig.reportOnly && !deviceAddress.startsWith("00:18:8C")) {
                return false;
            }
            // A null filter accepts every device. An unnamed device reaches the filter with the
            // name "".
            return settings.filter == null || settings.filter.matches(deviceName, deviceAddress, record);
        }
        return matches;
    }

    public final void notifyScanState(boolean started) {
        // Posts only when the scanning flag already equals the reported state: true gives event 1
        // and false gives event 3, both with status 0.
        if (callback != null && scanning == started) {
            handler.post(new CallbackPoster(this, started ? 1 : 3, 0));
        }
    }

    public final void notifyStatus(int i) {
        // Status 0 posts nothing; any other status is delivered as event 1 carrying that status,
        // followed by event 3.
        if (callback != null && i != 0) {
            this.handler.post(new CallbackPoster(this, i, 1));
        }
    }

    /**
     * The scan's duration has passed: stop it.
     */
    public final void onTimeout() {
        App.logger.log("[BLE:SCAN] Scan duration timeout!", "BleScan");
        stop();
    }

    public abstract void start(ScanSettings2 scanSettings2, int i);

    public abstract void stop();

    public BaseScanner(ScanCallback2 scanCallback) {
        this.handler = new Handler(Looper.getMainLooper());
        this.callback = scanCallback;
    }
}
