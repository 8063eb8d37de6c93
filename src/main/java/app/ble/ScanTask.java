/*
 * Runs a legacy LE scan through BluetoothAdapter.startLeScan, filtered by the settings' service
 * UUIDs, and reports status and scan state through the BaseScanner notifiers. Each scan is
 * time-bounded: start posts scanTask to run after the duration, and stop removes it.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;

import ble.BaseScanner;
import ble.DispatchCallback;
import ble.ScanSettings2;
import app.state.BleManagerHolder;
import sdk.App;

/**
 * 扫描设备操作
 */
public final class ScanTask extends BaseScanner {

    /** LE 扫描回调实例 */
    public final LegacyScanCallback scanCallback = new LegacyScanCallback(this);

    public ScanTask(DispatchCallback dispatchCallback) {
        super(dispatchCallback);
    }

    @Override
    public final void start(ScanSettings2 settings, int timeout) {
        App.logger.d("m", "[BLE:SCAN] startScan: duration=%d, mIsScanning=%b", timeout, this.scanning);

        // A second start while scanning reports status 1 and leaves the running scan unchanged.
        if (this.scanning) {
            this.notifyStatus(1);
            return;
        }

        // Example: a timeout of 0 or -5 becomes 40000 ms.
        if (timeout <= 0) {
            // 默认扫描时长
            timeout = 40_000;
        }

        BluetoothAdapter adapter = BleManagerHolder.manager.getAdapter();
        boolean success = adapter.startLeScan(settings.serviceUuids, scanCallback);
        App.logger.i("m", "[BLE:SCAN] startLeScan=%b", success);
        if (!success) {
            // On refusal, status 3 is reported and scanning stays false.
            this.notifyStatus(3);
            this.settings = null;
            return;
        }

        this.settings = settings;
        this.scanning = true;
        BleUtils.postDelayed(this.handler, scanTask, null, timeout, true);
        this.notifyScanState(true);
    }

    @Override
    public final void stop() {
        App.logger.d("m", "[BLE:SCAN] stopScan: mIsScanning=%b", this.scanning);

        if (!this.scanning) {
            return;
        }

        try {
            handler.removeCallbacks(scanTask);
            BleManagerHolder.manager.getAdapter().stopLeScan(scanCallback);
        } catch (Exception e) {
            App.logger.e("m", "[BLE:SCAN] stopLeScan failed!", e);
        } finally {
            // The flags are reset in finally, so a throwing stopLeScan still leaves the task able
            // to start again.
            this.scanning = false;
            this.notifyScanState(false);
            this.settings = null;
        }
    }
}
