/*
 * Loads a gateway's sub-device list as a Callable and brings each entry's position up to date from
 * the local device repository. loadSubDevices gets the list from AppHelper and logs each entry. It
 * then overwrites an entry's time, latitude and longitude when the stored record holds a valid and
 * newer position. call wraps this step, so any exception is logged and an empty list is returned
 * in its place.
 */
package app.selsara;

import android.content.Context;
import android.location.Location;

import app.device.DeviceInfo;
import app.device.DeviceInfo2;
import app.gps.util.AppHelper;
import log.Logger;
import device.store.DeviceRepository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;

public final class SubDeviceLoadTask implements Callable
{
    public final Context context;

    public final DeviceInfo gateway;

    /**
     * Entries are changed in place, and the same list that getCollectList returned is handed back.
     * Every element is cast to DeviceInfo2, so any other element type throws, and call catches
     * that.
     */
    public final ArrayList loadSubDevices()
    {
        Context context = this.context;
        ArrayList subDevices = AppHelper.getCollectList(context, this.gateway);
        DeviceRepository repository = new DeviceRepository(context);
        Iterator iterator = subDevices.iterator();

        while(iterator.hasNext())
        {
            DeviceInfo2 subDevice = (DeviceInfo2)iterator.next();
            StringBuilder message = new StringBuilder();
            message.append("connectDevice: ");
            message.append(subDevice.getDisplayName());
            message.append(" bt:");
            message.append(subDevice.btAddress);
            message.append(" time:");
            message.append(subDevice.time);
            message.append(" lat:");
            message.append(subDevice.latitude);
            message.append(" lon:");
            message.append(subDevice.longitude);
            Logger.log(message.toString(), "l");

            // Take the stored position when it is newer than the one of the sub-device
            DeviceInfo stored = repository.findByUniqueId(subDevice.deviceId);
            // For example, a sub-device time of 1000 and a stored time of 1500 copy the stored
            // coordinates and set the time to 1500. Equal times, a missing record or an invalid
            // stored location keep the sub-device's own values.
            if(stored != null && stored.hasValidLocation() && stored.getLastPositionTime() > subDevice.time)
            {
                Location location = stored.lastPosition;
                subDevice.time = stored.getLastPositionTime();
                subDevice.latitude = location.getLatitude();
                subDevice.longitude = location.getLongitude();
            }
        }

        return subDevices;
    }

    @Override
    public final Object call()
    {
        Logger.log("TaskLoadGW1SubDevices start", "l");

        ArrayList subDevices;
        try
        {
            subDevices = this.loadSubDevices();
        }
        catch(Exception e)
        {
            StringBuilder message = new StringBuilder();
            message.append("Exception: ");
            message.append(e);
            String text = message.toString();
            Logger.log(text, "l");
            // The end marker is logged only on this failure path, so a successful run writes no
            // end line.
            Logger.log("TaskLoadGW1SubDevices end", "l");

            // A failed load yields an empty list, so callers get a list back rather than an
            // exception.
            subDevices = new ArrayList();
        }

        return subDevices;
    }

    public SubDeviceLoadTask(Context context, DeviceInfo gateway)
    {
        this.gateway = gateway;
        this.context = context;
    }
}
