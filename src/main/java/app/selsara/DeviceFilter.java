/*
 * Predicate that finds a DeviceInfo2 in a list by Bluetooth address, compared ignoring case. kind
 * decides what arg holds: 0 means a ScanRecord2, 1 a DeviceSettings.Target, and any other value a
 * DeviceRecord whose id is converted to a MAC address string first.
 */
package app.selsara;

import app.database.DeviceRecord;
import app.device.DeviceInfo2;
import app.dralania.DeviceSettings;
import app.dralania.ScanRecord2;
import app.pedometer.AddressConverter;

import java.util.function.Predicate;

public record DeviceFilter(int kind, Object arg) implements Predicate {
    @Override
    public boolean test(Object obj)  {
        return switch (kind) {
            case 0 -> {
                ScanRecord2 scanRecord = (ScanRecord2) arg;
                DeviceInfo2 deviceInfo2 = (DeviceInfo2) obj;
                // Used by upsertDevice to find an existing entry for a scan.
                yield deviceInfo2.getBtAddress().equalsIgnoreCase(scanRecord.getAddress());
            }
            case 1 -> {
                DeviceSettings.Target response = (DeviceSettings.Target) arg;
                DeviceInfo2 deviceInfo2 = (DeviceInfo2) obj;
                yield deviceInfo2.getBtAddress().equalsIgnoreCase(response.btAddr);
            }
            default -> {
                DeviceRecord deviceRecord = (DeviceRecord) arg;
                DeviceInfo2 deviceInfo2 = (DeviceInfo2) obj;
                String mac;
                long addr = DeviceRecord.parseId(deviceRecord.getDeviceId());
                // A parseId result of -1 skips formatting and compares against an empty string.
                if (addr != -1L) {
                    mac = AddressConverter.formatMacAddress(addr);
                } else {
                    mac = "";
                }
                yield deviceInfo2.getBtAddress().equalsIgnoreCase(mac);
            }
        };
    }
}
