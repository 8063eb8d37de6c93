package app.selsara;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import app.callback.CallbackDispatcher;

import app.device.DeviceInfo;
import app.device.DeviceInfo2;

import app.device2.BackgroundExecutor;

import java.util.List;

/**
 * Holds only the application context, which outlives the view model, so the warning is suppressed.
 */
@SuppressLint("StaticFieldLeak")
public final class DeviceListViewModel extends AndroidViewModel {
    public static final int ZERO = 0;
    public final MutableLiveData<List<DeviceInfo2>> devicesLiveData = new MutableLiveData<>();
    public final MutableLiveData<Boolean> loadingLiveData = new MutableLiveData<>();
    public final Context appContext;

    public DeviceListViewModel(Application application) {
        super(application);
        appContext = application.getApplicationContext();
    }

    /**
     * Sets loading to true, then parses the device's data on a background executor; the dispatcher
     * with code 2 delivers the results back to this model.
     */
    public void loadDeviceData(DeviceInfo deviceItem) {
        loadingLiveData.h(true);
        ImportParser execTask = new ImportParser(appContext, deviceItem);
        BackgroundExecutor localExecutor = new BackgroundExecutor();
        CallbackDispatcher callback = new CallbackDispatcher(2, this);
        localExecutor.execute(execTask, callback);
    }

}
