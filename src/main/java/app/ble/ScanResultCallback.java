/*
 * Receives results from the platform BluetoothLeScanner for a BleScanner. Each ScanResult's record
 * is converted into AdvertisementData and checked with the scanner's filter, and each accepted
 * device is posted to the scanner's callback on its handler. Batched results are replayed one by
 * one through the same path. A scan failure with a non-zero code clears the scanner's scanning
 * state and removes its timer before the code is reported.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.ArrayMap;
import android.util.SparseArray;


import ble.AdvertisementData;
import ble.BaseScanner;
import ble.BleDevice;
import ble.ScanResult2;
import ble.ScanResultEvent;
import sdk.App;
import app.state.BleManagerHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class ScanResultCallback extends ScanCallback
{
    public final BleScanner scanner;

    public ScanResultCallback(BleScanner scanner)
    {
        this.scanner = scanner;
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result)
    {
    	final BaseScanner scanner = this.scanner;
        // Results that arrive after the scanner has stopped or failed are dropped here.
        if (!scanner.scanning)
        {
            return;
        }

        final BluetoothDevice nativeDevice = result.getDevice();
        final int rssi = result.getRssi();
        ScanRecord advertisement = result.getScanRecord();
        AdvertisementData adv;
        if (advertisement == null)
        {
            // As in LegacyScanCallback, a missing record is an advertisement with nothing in it
            // (flags -1, tx power Integer.MIN_VALUE); the filter still decides by name and address.
            adv = new AdvertisementData(null, null, null, -1, Integer.MIN_VALUE, null);
        }
        else
        {
            List<ParcelUuid> serviceUuids = advertisement.getServiceUuids();
            ArrayList<UUID> advertisedServices = null;
            // Null lists and maps from the record are passed on as null rather than as empty
            // collections.
            if (serviceUuids != null)
            {
                advertisedServices = new ArrayList<>();
                for (ParcelUuid uuid : serviceUuids)
                    advertisedServices.add(uuid.getUuid());
            }

            Map<ParcelUuid, byte[]> serviceDataSrc = advertisement.getServiceData();
            ArrayMap<UUID, byte[]> servicesData = null;
            if (serviceDataSrc != null)
            {
                servicesData = new ArrayMap<>();
                // Keys are converted from ParcelUuid to UUID, and each data array is kept as the
                // record returned it.
                for (ParcelUuid uuid : serviceDataSrc.keySet())
                    servicesData.put(uuid.getUuid(), serviceDataSrc.get(uuid));
            }

            SparseArray<byte[]> advManufacturerData = advertisement.getManufacturerSpecificData();
            int advFlags = advertisement.getAdvertiseFlags();
            int advTxPower = advertisement.getTxPowerLevel();
            String advLocalName = advertisement.getDeviceName();
            advertisement.getBytes();

            adv = new AdvertisementData(advertisedServices, advManufacturerData,
                    servicesData, advFlags, advTxPower, advLocalName);
        }

        final boolean accepted = scanner.matchesFilter(nativeDevice, adv);
        App.log.verbose("k", "[BLE:SCAN] onScanResult: callbackType=%s, result=%s, isAccepted=%b",
                callbackType, result, accepted);

        if (accepted)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                result.isLegacy();
                result.isConnectable();
                result.getDataStatus();
                result.getPrimaryPhy();
                result.getSecondaryPhy();
            }

            // As in LegacyScanCallback, a type 2 event is posted so the callback runs on the
            // scanner's handler.
            BleDevice device = new BleDevice(result.getDevice(), null, null);
            ScanResult2 scanRes = new ScanResult2(device, rssi, adv);

            if (scanner.callback != null)
            {
            	scanner.handler.post(() -> scanner.callback.onResult(new ScanResultEvent(2, scanRes, 0)));
            }
        }

        // Report connectable advertisements, accepted or not
        if (adv.connectable)
            BleManagerHolder.manager.onConnectableFound();
    }

    @Override
    public final void onBatchScanResults(List<ScanResult> results)
    {
        for (ScanResult result : results)
        {
            // Every batched result is treated as an all-matches result.
            onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    @Override
    public final void onScanFailed(int errorCode)
    {
    	App.log.error("k", "[BLE:SCAN] onScanFailed, error=%d", errorCode);

    	final BaseScanner scanner = this.scanner;
        // A non-zero code stops the timer and clears scanning, so a later stop returns early and a
        // new start is accepted.
        if (errorCode != 0)
        {
            // Stop the timeout
            scanner.handler.removeCallbacks(scanner.scanTask);
            // Clear scanner state
            scanner.scanning = false;
            scanner.settings = null;
        }

        // The code is reported to the scanner even when it is 0.
        scanner.notifyStatus(errorCode);
    }
}
