/*
 * Handles results from the older BluetoothAdapter.LeScanCallback API. Each raw advertisement
 * record is parsed into AdvertisementData, checked against the owning scanner's filter, and each
 * accepted device is posted as a scan result event on the scanner's handler. It reads the
 * scanner's scanning flag and callback, so results that arrive while the scanner is not scanning
 * are dropped. A record that fails to parse yields an empty advertisement, so the device is still
 * filtered and reported.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.SparseArray;

import androidx.collection.ArrayMap;


import ble.AdvertisementData;
import ble.BleDevice;
import ble.BleUuids;
import ble.ScanResult2;
import ble.ScanResultEvent;
import sdk.App;
import app.state.BleManagerHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public final class LegacyScanCallback implements BluetoothAdapter.LeScanCallback
{
    public final ScanTask scanner;

    public LegacyScanCallback(ScanTask scanner)
    {
        this.scanner = scanner;
    }

    @Override
    public final void onLeScan(final BluetoothDevice nativeDevice, final int rssi, final byte[] scanRecord)
    {
    	final ScanTask scanner = this.scanner;
        // Results arriving while the scanner is not scanning are ignored.
        if (!scanner.scanning)
        {
            return;
        }

        AdvertisementData adv;
        if (scanRecord == null)
        {
            // A missing record becomes an advertisement with no services, data or name, flags -1
            // and tx power Integer.MIN_VALUE, the same values used when parsing fails.
            adv = new AdvertisementData(null, null, null, -1, Integer.MIN_VALUE, null);
        }
        else
        {
            // Parse the advertisement structures: length, type, data
            String advLocalName = null;
            int advFlags = -1;
            int advTxPower = Integer.MIN_VALUE;
            ArrayList<UUID> advServices = new ArrayList<>();
            SparseArray<byte[]> advManufacturerData = new SparseArray<>();
            final byte[] record = scanRecord;
            final int len = record.length;
            ArrayMap<UUID, byte[]> advServicesData = new ArrayMap<>();

            try
            {
                for (int pos = 0; pos < len; )
                {
                    // The length byte counts the type byte plus the data, so after the decrement
                    // dataLen is the data size alone, e.g. 0x02 0x01 0x06 is length 2, type 1, one
                    // data byte 0x06; a zero length marks padding at the end of the record and
                    // ends parsing.
                    int dataLen = (record[pos++] & 0xff);
                    if (dataLen-- == 0)
                        break;

                    // pos now points at the first data byte; each case reads from there, and pos
                    // += dataLen at the bottom moves on to the next structure.
                    final byte dataType = record[pos++];
                    byte[] tmpArray;

                    switch (dataType)
                    {
                        case 1: // Flags
                            advFlags = record[pos] & 0xff;
                            break;

                        case 2:
                        case 3: // Incomplete or complete list of 16-bit Service Class UUIDs
                            // These loops move pos past the UUIDs themselves and count dataLen
                            // down to 0, so the step at the bottom of the structure adds nothing
                            // more.
                            while (dataLen > 0)
                            {
                                tmpArray = new byte[2];
                                System.arraycopy(record, pos, tmpArray, 0, 2);
                                advServices.add(BleUuids.fromBytes(tmpArray));
                                pos += 2;
                                dataLen -= 2;
                            }
                            break;

                        case 4:
                        case 5: // Incomplete or complete list of 32-bit Service Class UUIDs
                            while (dataLen > 0)
                            {
                                tmpArray = new byte[4];
                                System.arraycopy(record, pos, tmpArray, 0, 4);
                                advServices.add(BleUuids.fromBytes(tmpArray));
                                pos += 4;
                                dataLen -= 4;
                            }
                            break;

                        case 6:
                        case 7: // Incomplete or complete list of 128-bit Service Class UUIDs
                            while (dataLen > 0)
                            {
                                tmpArray = new byte[16];
                                System.arraycopy(record, pos, tmpArray, 0, 16);
                                advServices.add(BleUuids.fromBytes(tmpArray));
                                pos += 16;
                                dataLen -= 16;
                            }
                            break;

                        case 10: // Tx Power Level: signed byte
                            // Stored as a signed byte, e.g. 0xF4 becomes -12.
                            advTxPower = record[pos];
                            break;

                        case 8:
                        case 9: // Shortened or complete local name
                            tmpArray = new byte[dataLen];
                            System.arraycopy(record, pos, tmpArray, 0, dataLen);
                            // Decoded with the platform default charset.
                            advLocalName = new String(tmpArray);
                            break;

                        // The type byte 0xFF reads as -1 in a signed Java byte; the first two data
                        // bytes form a little-endian key, e.g. 0x34 0x12 gives 0x1234, and the
                        // remaining dataLen - 2 bytes are its payload.
                        case -1: // Manufacturer specific data (0xFF)
                        {
                            final int key = ((record[pos + 1] & 0xff) << 8) + (record[pos] & 0xff);
                            tmpArray = new byte[dataLen - 2];
                            System.arraycopy(record, pos + 2, tmpArray, 0, dataLen - 2);
                            advManufacturerData.put(key, tmpArray);
                            break;
                        }

                        // The first two data bytes are the 16-bit service UUID and the rest is
                        // that service's data.
                        case 22: // Service Data with a 16-bit UUID
                        {
                            UUID key;
                            {
                                final byte[] uId = new byte[2];
                                System.arraycopy(record, pos, uId, 0, 2);

                                key = BleUuids.fromBytes(uId);
                            }
                            final byte[] data = new byte[dataLen - 2];
                            System.arraycopy(record, pos + 2, data, 0, dataLen - 2);
                            advServicesData.put(key, data);
                            break;
                        }
                    }

                    pos += dataLen;
                }

                // An empty service list is passed as null, as ScanResultCallback does when a
                // record has no service UUIDs.
                if (advServices.isEmpty())
                    advServices = null;

                adv = new AdvertisementData(advServices, advManufacturerData, advServicesData, advFlags, advTxPower, advLocalName);
            }
            catch (Exception e)
            {
                // Any exception, e.g. an index past the end of a truncated record, lands here, and
                // the whole record is replaced by an empty advertisement.
                App.log.error("BleScanRecord", "Unable to parse scan record: %s", Arrays.toString(scanRecord));

                adv = new AdvertisementData(null, null, null, -1, Integer.MIN_VALUE, null);
            }
        }

        // Filter non-matching devices
        final boolean accepted = scanner.matchesFilter(nativeDevice, adv);
        App.log.verbose("m", "[BLE:SCAN] onLeScan: device=%s, rssi=%d, isAccepted=%b", nativeDevice, rssi, accepted);

        if (accepted)
        {
            // The device is wrapped with null for the other two BleDevice arguments, and the event
            // is posted so the callback runs on the scanner's handler rather than inside onLeScan.
            final BleDevice device = new BleDevice(nativeDevice, null, null);
            final ScanResult2 scanRes = new ScanResult2(device, rssi, adv);

            if (scanner.callback != null)
            {
            	// Event type 2 carries one result; ScanOperation uses type 4 for the end of a
            	// search.
            	scanner.handler.post(() -> scanner.callback.onResult(new ScanResultEvent(2, scanRes, 0)));
            }
        }

        // Report connectable advertisements, accepted or not
        if (adv.connectable)
            BleManagerHolder.manager.onConnectableFound();
    }
}
