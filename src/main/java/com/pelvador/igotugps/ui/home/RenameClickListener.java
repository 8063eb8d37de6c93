/*
 * Saves a device under the name typed into a dialog field, stores its imported points, then
 * refreshes the home locations. An empty name skips the save, but the refresh still runs.
 */
package com.pelvador.igotugps.ui.home;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import device.store.DeviceRepository;
import app.device.DeviceInfo;
import app.database.RouteDatabase;

public final class RenameClickListener implements DialogInterface.OnClickListener {
    public final HomeFragment fragment;
    public final EditText nameInput;
    public final GpxImportTask.ImportResult deviceHolder;

    @Override
    public void onClick(DialogInterface dlg, int k) {
        String val = nameInput.getText().toString();
        HomeFragment aThis = fragment;
        if (!TextUtils.isEmpty(val)) {
            Context _this = aThis.getContext();
            DeviceRepository repository = new DeviceRepository(_this);
            DeviceInfo deviceOut = deviceHolder.device;
            // The typed name becomes both the device's unique id and its nickname before the
            // device is added and saved. The imported points are then stored under the record
            // GpxImportTask.saveDevice builds from the device type and that name.
            deviceOut.uniqueId = val;
            deviceOut.nickName = val;
            repository.addDevice(deviceOut);
            repository.saveData();
            RouteDatabase.addWaypoints(null, GpxImportTask.saveDevice(deviceOut.deviceType, val), deviceHolder.points);
        }
        aThis.viewModel.refreshLocations();
    }

    public RenameClickListener(HomeFragment homeFragment, EditText editText, GpxImportTask.ImportResult importResult) {
        this.fragment = homeFragment;
        this.nameInput = editText;
        this.deviceHolder = importResult;
    }
}
