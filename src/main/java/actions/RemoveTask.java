package actions;

import android.content.Context;

import app.database.RouteDatabase;
import app.device.DeviceInfo;
import device.store.DeviceRepository;

import java.util.concurrent.Callable;

/**
 * Removes a device: from the stored device list and, with its points, from the database.
 */
public final class RemoveTask implements Callable<Object> {
    public final Context context;
    public final DeviceInfo device;

    public RemoveTask(Context context, DeviceInfo device) {
        this.context = context;
        this.device = device;
    }

    @Override
    public final Object call() {
        DeviceRepository repository = new DeviceRepository(context);
        DeviceInfo stored = repository.findByUniqueId(device.uniqueId);
        if (stored != null) {
            repository.devices.remove(stored);
            repository.saveData();
        }
        RouteDatabase.removeDeviceItem(device.uniqueId);
        return device;
    }
}
