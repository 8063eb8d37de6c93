/*
 * Loads a gateway's sub-devices off the main thread and publishes them through two LiveData
 * fields. loadDeviceData sets loading to true and runs a SubDeviceLoadTask on a new
 * BackgroundExecutor, with this model as the callback. onResult then stores the list and sets
 * loading back to false. Both fields are written with setValue, which LiveData allows only on the
 * main thread.
 */
package app.selsara;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import log.Logger;

import app.device.DeviceInfo;
import app.device.DeviceInfo2;

import app.device2.BackgroundExecutor;

import java.util.List;

@SuppressLint("StaticFieldLeak")
public final class DeviceListViewModel extends AndroidViewModel implements BackgroundExecutor.ResultCallback {
    public static final int ZERO = 0;
    public final MutableLiveData<List<DeviceInfo2>> devicesLiveData = new MutableLiveData<>();
    public final MutableLiveData<Boolean> loadingLiveData = new MutableLiveData<>();
    public final Context appContext;

    public DeviceListViewModel(Application application) {
        super(application);
        appContext = application.getApplicationContext();
    }

    /**
     * Sets loading to true, then loads the gateway's sub-devices on a background executor; the
     * result comes back to onResult on the main thread.
     */
    public void loadDeviceData(DeviceInfo deviceItem) {
        loadingLiveData.setValue(true);
        SubDeviceLoadTask execTask = new SubDeviceLoadTask(appContext, deviceItem);
        BackgroundExecutor localExecutor = new BackgroundExecutor();
        localExecutor.execute(execTask, this);
    }

    @Override
    public void onResult(Object result) {
        // The task result is cast to a raw List without a check, and its size is logged before the
        // list is published.
        List devices = (List) result;
        Logger.log("TaskLoadGW1SubDevices count:" + devices.size(), "k");
        devicesLiveData.setValue(devices);
        loadingLiveData.setValue(Boolean.FALSE);
    }

}
