/*
 * Consumer that sets result to true when the collect list fetched for the accepted device holds an
 * entry whose address matches the fixed device. It never resets result to false, so a caller can
 * run it over several devices and read one flag afterwards.
 */
package device.store;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import app.device.DeviceInfo;
import app.device.DeviceInfo2;
import app.gps.util.AppHelper;

public final class DeviceMatchConsumer implements Consumer {
    public final DeviceRepository store;
    public final DeviceInfo device;
    public final AtomicReference result;

    public DeviceMatchConsumer(DeviceRepository store, DeviceInfo deviceInfo, AtomicReference atomicReference) {
        this.store = store;
        this.device = deviceInfo;
        this.result = atomicReference;
    }

    @Override
    public final void accept(Object obj) {
        DeviceInfo deviceInfo = (DeviceInfo) obj;
        List<DeviceInfo2> nearbyDevices = AppHelper.getCollectList(store.context, deviceInfo);
        // Kind 0 compares each DeviceInfo2.btAddress with device.address, ignoring case.
        DevicePredicate matchPredicate = new DevicePredicate(0, device);
        if (nearbyDevices.stream().filter(matchPredicate).findAny().isPresent()) {
            result.set(Boolean.valueOf(true));
        }
    }
}
