/*
 * Base for the roles RscClientService switches between: each has an id and its service, tracks
 * whether it is open, and may be retained across a disconnect.
 */
package app.rsc;

import android.bluetooth.BluetoothGattCharacteristic;

import androidx.annotation.NonNull;

public abstract class RscRole {
    public final Object roleId;
    public boolean retained;
    public boolean opened;
    public final RscClientService service;

    public void onCharacteristicChanged(BluetoothGattCharacteristic ch) {
    }

    public abstract boolean isDiscovered();

    public abstract void open();

    public abstract void close();

    public RscRole(Object roleId, @NonNull RscClientService service) {
        this.roleId = roleId;
        this.service = service;
    }
}
