package app.callback;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.List;

import app.device.DeviceInfo;
import device.store.DeviceRepository;

/**
 * The scan step's state (1 scanning, 0 not; 0 at first) and the device list its adapter shows, fed
 * from the repository.
 */
public final class ScanViewModel extends AndroidViewModel
{
    public final MutableLiveData<Integer> scanState = new MutableLiveData<>();
    public final MutableLiveData<List<DeviceInfo>> devices = new MutableLiveData<>();

    public ScanViewModel(Application application)
    {
        super(application);
        DeviceRepository repository = new DeviceRepository(application.getApplicationContext());
        devices.setValue(repository.devices);
        scanState.setValue(0);
    }
}
