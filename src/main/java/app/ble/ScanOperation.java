/*
 * Runs a device search as a queued task: execute picks a scanner implementation from the app-wide
 * scan config and starts it, and succeed or cancel end it. timeoutTask is the dispatch callback
 * handed to the scanner, so its status and results flow through it. When no scanner was ever
 * created, succeed and cancel feed that same callback an end-of-search event of type 4 directly.
 */
package app.ble;

import ble.BaseScanner;
import ble.DispatchCallback;
import ble.ScanCallback2;
import ble.ScanConfig;
import ble.ScanResultEvent;
import ble.ScanSettings2;
import sdk.App;
import app.state.BleManagerHolder;

/** Asynchronously scans for devices. Device search results are sent to callback */
public final class ScanOperation extends BaseScanOperation
{
    public final int durationMs;
    public final ScanSettings2 settings;
    public final ScanCallback2 callback;
    public final DispatchCallback timeoutTask = new DispatchCallback(1, this);
    public BaseScanner activeScanner;
    public int scanCount;

    /**
     * @param durationMs Scan duration, the default one is used if not positive
     */
    public ScanOperation(ScanSettings2 settings, int durationMs, ScanCallback2 callback)
    {
    	if (durationMs <= 0)
        	durationMs = 40000;
        this.durationMs = durationMs;
        this.settings = settings;
        this.callback = callback;
        // The first policy value is the scan duration plus 3000 ms, e.g. 43000 ms for the default
        // 40000 ms scan.
        config = new RetryPolicy(3000 + durationMs, 1, 1000, 1000, 1000);
    }

    @Override
    public final void cancel(int errorCode)
    {
        super.cancel(errorCode);

        // A running scanner is stopped; one that exists but has already stopped gets nothing more.
        if (activeScanner != null && activeScanner.scanning)
            activeScanner.stop();
        else
        if (activeScanner == null) // Report the end of the search if no scanner was created
        {
            ScanResultEvent e = new ScanResultEvent(4, null, 0);
            timeoutTask.onResult(e);
        }
    }

    @Override
    public final void execute()
    {
        // Scanning needs Bluetooth switched on
        if (!BleManagerHolder.manager.isBluetoothEnabled())
        {
            failOrRetry(1308);
            return;
        }

        final ScanConfig scanConfig = App.scanConfig;
        int scanType = scanConfig.scanType;
        // A scan type of 0 is written back to the shared config as 1, and type 1 then runs as 3;
        // types 1 and 3 and any unknown type pick BleScanner, and only type 2 picks ScanTask.
        if (scanType == 0)
        {
            scanConfig.scanType = 1;
            scanType = 1;
        }
        if (scanType == 1)
            scanType = 3;

        // Written into the caller's settings object, so duplicates are never reported for this
        // operation, which also keeps BleScanner off the all-PHY extended scan.
        settings.reportDuplicates = false;
        BaseScanner scanner;
        switch (scanType)
        {
            case 1:
            case 3:
            	scanner = new BleScanner(timeoutTask);
                break;
            case 2:
            	scanner = new ScanTask(timeoutTask);
                break;
            default:
                scanner = new BleScanner(timeoutTask);
                break;
        }

        activeScanner = scanner;
        final ScanSettings2 settings = this.settings;
        scanner.start(settings, durationMs);
    }

    @Override
    public final void succeed()
    {
        super.succeed();
        if (activeScanner != null && activeScanner.scanning)
            activeScanner.stop();
        else
	    if (activeScanner == null) // Report the end of the search if no scanner was created
        {
            ScanResultEvent e = new ScanResultEvent(4, null, 0);
            timeoutTask.onResult(e);
        }
    }
}
