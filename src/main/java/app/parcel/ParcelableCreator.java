/*
 * Builds one of several Parcelable classes, chosen by a type number fixed at construction, so a
 * single creator class can serve several types. Types 0 to 4 build permission requests, flash
 * regions, notification data, notification events and BLE devices, and any other value builds
 * ble.DeviceInfo.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import ble.BleDevice;
import ble.DeviceInfo;

import app.support.FlashRegion;

import notification.NotificationData;
import notification.NotificationEvent;

import errors.PermissionRequest;

/**
 * Parcelable.Creator that builds one of several Parcelable types, chosen by {@link #type}.
 */
public final class ParcelableCreator implements Parcelable.Creator {

    public final int type;

    public ParcelableCreator(int type) {
        this.type = type;
    }

    @Override
    public final Object createFromParcel(Parcel source) {
        // createFromParcel and newArray must map each type to the same class, so that the arrays
        // match the objects created.
        switch (type) {
            case 0:
                return new PermissionRequest(source);
            case 1:
                return new FlashRegion(source);
            case 2:
                return new NotificationData(source);
            case 3:
                return new NotificationEvent(source);
            case 4:
                return new BleDevice(source);
            // Every value other than 0 to 4 (5 in use) reads a ble.DeviceInfo.
            default:
                // This is ble.DeviceInfo from the import, not app.device.DeviceInfo.
                return new DeviceInfo(source);
        }
    }

    @Override
    public final Object[] newArray(int size) {
        switch (type) {
            case 0:
                return new PermissionRequest[size];
            case 1:
                return new FlashRegion[size];
            case 2:
                return new NotificationData[size];
            case 3:
                return new NotificationEvent[size];
            case 4:
                return new BleDevice[size];
            default:
                return new DeviceInfo[size];
        }
    }
}
