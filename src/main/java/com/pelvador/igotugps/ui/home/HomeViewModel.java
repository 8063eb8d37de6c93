/*
 * Holds the home screen's device list as LiveData, along with busy, exporting and rename-request
 * values. refreshLocations splits the stored devices into type 13 devices and all others. For each
 * pair it copies a newer location reported by the type 13 device into the other device's stored
 * record, then republishes the list. A type 13 device whose own preferences mark manual collection
 * is read from its connected-device list; every other type 13 device is read through
 * DeviceRepository2.
 */
package com.pelvador.igotugps.ui.home;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.pelvador.igotugps.R;
import device.store.DeviceRepository2;
import device.store.DevicePredicate;
import device.store.DeviceRepository;
import app.device.DeviceInfo2;
import app.device.DeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public final class HomeViewModel extends AndroidViewModel {
    public static final int DEFAULT_STATE = 0;
    public final Context appContext;
    public final MutableLiveData<List<DeviceInfo>> devicesLive;
    public final MutableLiveData<Boolean> busyFlag = new MutableLiveData();
    public final MutableLiveData<Boolean> exportingFlag = new MutableLiveData();
    public final MutableLiveData<GpxImportTask.ImportResult> renameRequest = new MutableLiveData();

    /**
     * Must run on the main thread because it ends with setValue. Work grows with the product of
     * other devices and type 13 devices, and each pair opens a preferences file and may load a
     * device list.
     */
    public void refreshLocations() {
        Context ctx = appContext;
        DeviceRepository repo = new DeviceRepository(ctx);
        ArrayList<DeviceInfo> allDev = repo.devices;
        ArrayList<DeviceInfo> gw1Devices = new ArrayList();
        ArrayList<DeviceInfo> bleDevices = new ArrayList();

        for (DeviceInfo d : allDev) {
            if (d.deviceType == 13) {
                gw1Devices.add(d);
            } else {
                bleDevices.add(d);
            }
        }

        for (DeviceInfo dev : bleDevices) {
            for (DeviceInfo gw : gw1Devices) {
                // Each type 13 device has its own preferences file named by its uniqueId, and
                // manual collection defaults to false.
                SharedPreferences prefs = ctx.getSharedPreferences(gw.uniqueId, Context.MODE_PRIVATE);
                boolean isManual = prefs.getBoolean(ctx.getString(R.string.key_gw1_collect_manual), false);
                if (isManual) {
                    for (DeviceInfo2 managed : gw.getConnectDevices()) {
                        // Addresses are compared ignoring case, and every matching entry is
                        // checked, not just the first.
                        if (managed.btAddress.equalsIgnoreCase(dev.address)) {
                            boolean hasLoc = managed.hasLocation();
                            // Only a strictly newer time replaces the stored position: with a
                            // stored time of 100, a reading at 150 is copied and one at 100 is
                            // not.
                            if (hasLoc && managed.time > dev.getLastPositionTime()) {
                                String uId = dev.uniqueId;
                                Location loc = managed.getLocation();
                                DeviceInfo dbDev = repo.findByUniqueId(uId);
                                if (dbDev != null) {
                                    dbDev.lastPosition = loc;
                                }
                                repo.saveData();
                            }
                        }
                    }
                    // A manual type 13 device never falls through to the DeviceRepository2 lookup.
                    continue;
                }

                DeviceRepository2 d = DeviceRepository2.getInstance(ctx);
                List<DeviceInfo2> connList = d.loadDevices(gw.uniqueId);

                // Stream matching
                Stream<DeviceInfo2> stream = connList.stream();
                // findAny means only one entry is used even if several satisfy the predicate.
                java.util.Optional<DeviceInfo2> match = stream.filter(new DevicePredicate(4, dev)).findAny();

                if (match.isPresent()) {
                    DeviceInfo2 found = match.get();
                    if (found.hasLocation()) {
                        long t = found.time;
                        if (t > dev.getLastPositionTime()) {
                            String uId = dev.uniqueId;
                            Location loc = found.getLocation();
                            DeviceInfo dbDev = repo.findByUniqueId(uId);
                            if (dbDev != null) {
                                dbDev.lastPosition = loc;
                            }
                            repo.saveData();
                        }
                    }
                }
            }
        }

        // Publishes the list loaded at the start of this method.
        devicesLive.setValue(allDev);
    }

    public HomeViewModel(Application application) {
        super(application);
        appContext = application.getApplicationContext();
        devicesLive = new MutableLiveData();

        // Initial load
        DeviceRepository repo = new DeviceRepository(appContext);
        // Observers get the stored list at once, and both flags start as false rather than null.
        devicesLive.setValue(repo.devices);

        busyFlag.setValue(false);
        exportingFlag.setValue(false);
    }
}
