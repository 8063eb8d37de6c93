package app.callback;

import android.app.Application;

import device.store.DeviceRepository;

/**
 * Creates a loading flag set to false and a device list fed from the repository; neither is kept
 * in a field.
 */
public final class ScanViewModel extends androidx.lifecycle.a_2
{
    public ScanViewModel(Application application)
    {
        super(application);
        androidx.lifecycle.n_2 isLoading = new androidx.lifecycle.n_2<>();
        DeviceRepository repository = new DeviceRepository(application.getApplicationContext());
        androidx.lifecycle.n_2 allDevices = new androidx.lifecycle.n_2<>();
        allDevices.h(repository.devices);
        isLoading.h(Boolean.FALSE);
    }
}
