/*
 * Drives a BLE scan through the platform BluetoothLeScanner. start turns a ScanSettings2 into
 * platform ScanSettings plus service-UUID filters, stores them with the scanning flag, starts the
 * system scan and posts scanTask to end it after the duration. Results arrive in scanCallback,
 * which reads that shared scanning flag and calls back into this scanner. stop removes both posted
 * tasks and clears the stored state. restart reuses the stored filters and settings, so it only
 * acts between a successful start and the next stop.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;

import ble.BaseScanner;
import ble.DispatchCallback;
import ble.PowerMode;
import ble.ScanSettings2;
import sdk.App;
import tasks.DelayedTask;

import java.util.ArrayList;
import java.util.UUID;

public final class BleScanner extends BaseScanner
{
	/**
	 * Created once per scanner and passed to both startScan and stopScan; the platform matches a
	 * stop to its scan by this same callback object, so it must not be replaced while a scan runs.
	 */
	public final ScanResultCallback scanCallback = new ScanResultCallback(this);
	/**
	 * Posted by start only for scans longer than 30 minutes, and removed again by stop.
	 */
	public final DelayedTask stopTask = new DelayedTask(4, this);
    public ScanSettings scanSettings;
    public ArrayList<ScanFilter> filters;

    public BleScanner(DispatchCallback callback)
    {
    	super(callback);
    }

    @Override
    public final void start(ScanSettings2 settings, int timeMs)
    {
        App.log.verbose("k", "[BLE:SCAN] startScan: power=%s, duration=%d, mIsScanning=%b", settings.powerMode, timeMs, scanning);

        // A second start while scanning reports SCAN_FAILED_ALREADY_STARTED and leaves the running
        // scan, its filters and its timers untouched.
        if (scanning)
        {
            notifyStatus(ScanCallback.SCAN_FAILED_ALREADY_STARTED);
            return;
        }

        // Default scan duration
        if (timeMs <= 0)
            timeMs = 40000;

        ArrayList<ScanFilter> filters = new ArrayList<>();

        boolean reportDuplicates = settings.reportDuplicates;

        ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
        PowerMode mode = settings.powerMode;
        // AUTO is resolved to MEDIUM_POWER before building; the background flag in the log is a
        // constant true.
        if (mode == PowerMode.AUTO)
        {
            mode = PowerMode.MEDIUM_POWER;
            App.log.debug("k", "[BLE:SCAN] Auto power mode=%s, background=%b", mode, Boolean.TRUE);
        }

        BluetoothAdapter.getDefaultAdapter().isOffloadedScanBatchingSupported();
        // The PowerMode value goes straight to setScanMode, so it must hold a platform scan-mode
        // constant; a report delay of 0 delivers each result as it arrives instead of in batches.
        settingsBuilder.setScanMode(mode.value);
        settingsBuilder.setReportDelay(0);

        int sdkVersion = Build.VERSION.SDK_INT;
        // All matches, aggressive matching and the maximum number of matches make the platform
        // report every advertisement it hears that passes the filters.
        settingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        settingsBuilder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        settingsBuilder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);

        // Use all PHYs when coded PHY is supported (API 26+)
        if (sdkVersion >= Build.VERSION_CODES.O)
        {
            // The extended scan over all PHYs is only set up when duplicates are reported and the
            // adapter supports coded PHY; ScanOperation clears reportDuplicates before calling
            // start, so its scans skip this path.
            if (reportDuplicates && BluetoothAdapter.getDefaultAdapter().isLeCodedPhySupported())
            {
                ScanSettingsHelper.prepareForPhy(settingsBuilder);
            	ScanSettingsHelper.setAllPhys(settingsBuilder);
            }
        }

        // Build filters by service UUIDs
        final ScanSettings scanSettings = settingsBuilder.build();
        UUID[] serviceUuids = settings.serviceUuids;
        // Each non-null UUID becomes its own filter, so a device matches by advertising any one of
        // them; a null or empty array leaves the list empty, which the platform treats as no
        // filtering.
        if (serviceUuids != null && serviceUuids.length != 0)
        {
            ParcelUuid serviceUuid;
            for (UUID sid : serviceUuids)
            {
            	if (sid != null)
            	{
                    serviceUuid = new ParcelUuid(sid);
                    filters.add(new ScanFilter.Builder().setServiceUuid(serviceUuid).build());
            	}
            }
        }

        try
        {
            // State is stored before startScan so a result arriving at once already sees scanning
            // true; if anything below throws, the catch block undoes all four assignments.
            this.settings = settings;
            scanning = true;
            this.filters = filters;
            this.scanSettings = scanSettings;

            final BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            scanner.startScan(filters, scanSettings, scanCallback);

            final Handler handler = this.handler;
            // scanTask ends the scan after timeMs, e.g. after 40000 ms when the caller passed 0 or
            // less.
            BleUtils.postDelayed(handler, scanTask, null, timeMs, true);

            // For a scan over 1800000 ms, stopTask is also posted at 1000 * 60 * 29 + 30000 =
            // 1770000 ms, half a minute before the 30-minute mark.
            if (timeMs > 1800000) // Scans longer than 30 minutes
            {
            	BleUtils.postDelayed(handler, stopTask, null, 1000 * 60 * 29 + 30000, true);
            }
            notifyScanState(true);
        }
        catch (Exception e) // Also NPE if bluetooth is turned off
        {
            App.log.exception("k", "[BLE:SCAN] startScan failed!", e);
            notifyStatus(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            this.settings = null;
            scanning = false;
            this.filters = null;
            this.scanSettings = null;
        }
    }

    @Override
    public final void stop()
    {
        App.log.verbose("k", "[BLE:SCAN] stopScan: mIsScanning=%b", scanning);

        // Returns when not scanning, so a second stop does not notify scan-state false again.
        if (!scanning)
            return;

        final Handler handler = this.handler;
        try
        {
            // Both timers are removed first so neither can fire after this scanner has stopped.
            handler.removeCallbacks(scanTask);
            handler.removeCallbacks(stopTask);
            final BluetoothLeScanner systemScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            systemScanner.stopScan(scanCallback);
        }
        catch (Exception e)
        {
            // Null - Bluetooth adapter is turned off
            if (!(e instanceof NullPointerException))
                App.log.exception("k", "[BLE:SCAN] stopScan failed!", e);
        }
        finally
        {
            // The finally block clears state and reports the stop even when stopScan threw, so
            // once past the early return scanning is false afterwards.
            scanning = false;
            notifyScanState(false);
            settings = null;
            filters = null;
            scanSettings = null;
        }
    }

    /**
     * Stops and starts the system scan again with the same filters and settings, so that Android
     * does not cut back a scan that runs past 30 minutes.
     */
    public final void restart()
    {
        // Does nothing unless scanning; a failure is only logged, leaving scanning true and the
        // timers in place.
        if (!scanning)
            return;

        try
        {
            final BluetoothLeScanner systemScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            systemScanner.stopScan(scanCallback);
            systemScanner.startScan(filters, scanSettings, scanCallback);
        }
        catch (Exception e)
        {
            App.log.exception("k", "[BLE:SCAN] restartScan failed!", e);
        }
    }
}
