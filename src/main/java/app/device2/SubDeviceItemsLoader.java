/*
 * Builds the sub-device list for a gateway device and saves it. call() returns an empty list when
 * the device has no row. Otherwise it loads the saved list from DeviceRepository2 and finds every
 * cached device that lists the gateway as a peer, adding an entry for any not yet in the list. It
 * then refreshes position, time and battery from each one's last waypoint and saves the whole list
 * back under the gateway's id. Saved entries with no matching cached device stay in the list
 * unchanged.
 */
package app.device2;

import android.content.Context;
import android.text.TextUtils;

import app.database.DeviceRecord;
import app.database.RouteDatabase;
import app.database.Waypoint;
import app.device.DeviceInfo2;
import app.gps.util.AppHelper;
import app.selsara.DeviceFilter;
import app.pedometer.AddressConverter;
import log.Logger;
import device.store.DeviceRepository2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Optional;
import java.util.concurrent.Callable;

public final class SubDeviceItemsLoader implements Callable {
    public final Context context;
    /**
     * This id identifies the gateway and is also the key under which the list is loaded and saved.
     */
    public final String deviceId;
    public final String tag = SubDeviceItemsLoader.class.getSimpleName();

    // Cached devices that list the given gateway among their peers.
    private ArrayList<DeviceRecord> getSubDevices(DeviceRecord record) {
        ArrayList arrayList = new ArrayList();
        // A missing record yields an empty list after a warning.
        if (record == null) {
            Logger.instance.write(Logger.Level.WARN, "GtDbUtils", "[DB] getSubDeviceItems failed! devInfo not found!", null);
        } else {
            // A device that is not a gateway is still scanned; the warning only notes the list may
            // come out empty.
            if (!record.model.isGateway()) {
                Object[] args = {this.deviceId};
                Logger.instance.log(Logger.Level.WARN, "GtDbUtils", "[DB] getSubDeviceItems may empty, not GW device (%s)!", args);
            }
            ArrayList arrayList2 = new ArrayList();
            // The cache's lock is held for the whole walk, so another holder of the same lock
            // cannot change it mid-iteration.
            synchronized (RouteDatabase.deviceByRowIdCache) {
                Iterator<DeviceRecord> it = RouteDatabase.deviceByRowIdCache.values().iterator();
                while (it.hasNext()) {
                    DeviceRecord deviceRecord = it.next();
                    // The gateway itself is skipped, and a device qualifies when its peers include
                    // the gateway.
                    if (!deviceRecord.equals(record) && deviceRecord.getPeers().contains(record)) {
                        arrayList2.add(deviceRecord);
                    }
                }
            }
            arrayList = arrayList2;
        }
        return arrayList;
    }

    @Override
    public final Object call() {
        ArrayList arrayList;
        // An unknown device returns an empty list without reading or writing the repository.
        if (RouteDatabase.getDeviceRowId(this.deviceId) == -1) {
            arrayList = new ArrayList();
        } else {
            ArrayList items = DeviceRepository2.getInstance(this.context).loadDevices(this.deviceId);
            DeviceRecord devInfo = RouteDatabase.getDeviceItem(null, this.deviceId);
            Iterator<DeviceRecord> it = getSubDevices(devInfo).iterator();
            while (it.hasNext()) {
                DeviceRecord subDevice = it.next();
                // The first match found by the filter built from this sub-device is reused; only
                // when none matches is a new entry made.
                Optional found = items.stream().filter(new DeviceFilter(2, subDevice)).findAny();
                DeviceInfo2 deviceItem = found.isPresent() ? (DeviceInfo2) found.get() : null;
                if (deviceItem == null) {
                    DeviceInfo2 newItem = new DeviceInfo2();
                    if (!TextUtils.isEmpty(subDevice.getAlias())) {
                        newItem.nickName = subDevice.getAlias();
                    }
                    // When the id does not parse (-1), the new entry gets an empty btAddress
                    // instead of a formatted MAC.
                    long parseId = DeviceRecord.parseId(subDevice.getDeviceId());
                    newItem.btAddress = parseId != -1 ? AddressConverter.formatMacAddress(parseId) : "";
                    newItem.deviceId = subDevice.getDeviceId();
                    newItem.devType = AppHelper.getModelCode(subDevice.model);
                    // Appending here means the new entry is saved along with the loaded ones.
                    items.add(newItem);
                    deviceItem = newItem;
                }
                long deviceRowId = RouteDatabase.getDeviceRowId(deviceItem.deviceId);
                // Without a row the entry keeps whatever position, time and battery it already
                // had.
                if (deviceRowId >= 0) {
                    Waypoint routeLastPoint = RouteDatabase.getLastWaypoint(null, deviceRowId);
                    String str = this.tag;
                    Logger.debug("lastPoint: " + routeLastPoint, str);
                    // With no waypoint stored, the earlier values stay as they are.
                    if (routeLastPoint != null) {
                        deviceItem.latitude = routeLastPoint.getLatitude();
                        deviceItem.longitude = routeLastPoint.getLongitude();
                        deviceItem.time = routeLastPoint.getTime();
                        deviceItem.battery = routeLastPoint.battery;
                    }
                }
            }
            // The list is saved back even when nothing in it changed.
            DeviceRepository2.getInstance(this.context).saveDevices(this.deviceId, items);
            arrayList = items;
        }
        return arrayList;
    }

    public SubDeviceItemsLoader(Context context2, String str) {
        this.context = context2;
        this.deviceId = str;
    }
}
