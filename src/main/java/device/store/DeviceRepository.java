/*
 * Keeps a DeviceInfo list loaded once from the preferences held by DeviceRepository2 and writes it
 * back as a JSON object with a list array. Entries are keyed by uniqueId compared
 * case-insensitively: addDevice skips duplicates, and findByUniqueId and updateDevice match on it.
 * Only updateDevice persists by itself; addDevice changes memory alone, so callers must call
 * saveData to keep additions. Loading and saving swallow every exception.
 */
package device.store;

import android.content.Context;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.device.DeviceInfo;
import log.Logger;

/**
 * In-memory store for the device list, synced to SharedPreferences as JSON.
 */
public final class DeviceRepository
{
    /** Internal storage: ArrayList of {@link DeviceInfo}. */
    public final ArrayList<DeviceInfo> devices;

    /** Context used to obtain SharedPreferences. */
    public final Context context;

    public DeviceRepository(Context context)
    {
        this.context = context;
        this.devices = new ArrayList<>();

        DeviceRepository2 prefsWrapper = DeviceRepository2.getInstance(context);
        // A missing key yields an empty string, which makes the JSONObject constructor throw, so
        // the catch leaves the list empty.
        String json = prefsWrapper.prefs.getString("KEY_GT_DEVICE", "");

        try
        {
            JSONObject root = new JSONObject(json);
            if (root.has("list")) {
                JSONArray arr = root.getJSONArray("list");
                for (int i = 0; i < arr.length(); i++)
                {
                    JSONObject item = arr.getJSONObject(i);
                    Parcelable.Creator<DeviceInfo> creator = DeviceInfo.CREATOR;
                    // Going through addDevice means a duplicate uniqueId in stored JSON keeps only
                    // its first entry.
                    this.addDevice(DeviceInfo.fromJson(item.toString()));
                }
            }
            // Logged only after a full parse; a failure part way through keeps the devices already
            // added.
            Logger.log("getData:" + json, "e");
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Add the device to the list if the uniqueId is not already present.
     */
    public final void addDevice(DeviceInfo device)
    {
        String targetId = device.uniqueId;
        boolean exists = false;

        for (int i = 0; i < this.devices.size(); i++)
        {
            DeviceInfo existing = this.devices.get(i);
            // The match ignores case: with "AB12" stored, adding "ab12" is dropped.
            if (existing.uniqueId.equalsIgnoreCase(targetId))
            {
                exists = true;
                break;
            }
        }

        if (!exists)
        {
            this.devices.add(device);
        }
    }

    /**
     * Persist the current device list to SharedPreferences under key "KEY_GT_DEVICE".
     */
    public final void saveData()
    {
        try
        {
            JSONObject root = new JSONObject();
            JSONArray arr = new JSONArray();

            // Devices are written in list order, which the constructor reproduces on the next
            // load.
            for (int i = 0; i < this.devices.size(); i++)
            {
                JSONObject obj = this.devices.get(i).toJson();
                arr.put(obj);
            }

            root.put("list", arr);
            String jsonStr = root.toString();

            DeviceRepository2 prefsWrapper = DeviceRepository2.getInstance(this.context);
            // apply() commits to memory at once and writes to disk asynchronously.
            prefsWrapper.prefs.edit().putString("KEY_GT_DEVICE", jsonStr).apply();

            Logger.log("_saveData:" + jsonStr, "e");
        }
        catch (Exception ignored)
        {
            // no-op
        }
    }

    /**
     * Find device by a uniqueId match.
     */
    public final DeviceInfo findByUniqueId(String uniqueId)
    {
        // Returns the first match ignoring case, or null when none matches or the list is empty.
        for (int i = 0; i < this.devices.size(); i++)
        {
            DeviceInfo device = this.devices.get(i);
            if (device.uniqueId.equalsIgnoreCase(uniqueId))
            {
                return device;
            }
        }
        return null;
    }

    /**
     * Find device by address match.
     */
    public final DeviceInfo findByAddress(String address)
    {
        for (int i = 0; i < this.devices.size(); i++)
        {
            DeviceInfo device = this.devices.get(i);
            // Same first-match rule as findByUniqueId, applied to address; returns null when
            // nothing matches.
            if (device.address.equalsIgnoreCase(address))
            {
                return device;
            }
        }
        return null;
    }

    /**
     * Replace the existing entry that shares the same uniqueId.
     * No-op if no match found.
     */
    public final void updateDevice(DeviceInfo device)
    {
        for (int i = 0; i < this.devices.size(); i++)
        {
            DeviceInfo existing = this.devices.get(i);
            if (existing.uniqueId.equalsIgnoreCase(device.uniqueId))
            {
                // Stores the object that DeviceInfo.fromJson builds from device.toString(), not
                // the passed instance itself.
                DeviceInfo cloned = DeviceInfo.fromJson(device.toString());
                String csv = String.valueOf(device.getConnectDevices());
                Logger.log("updateDevItem ConnectDevices => " + csv, "e");
                this.devices.set(i, cloned);
                // Saves the whole list right away and returns at the first match, so at most one
                // entry is replaced.
                this.saveData();
                return;
            }
        }
    }

    /**
     * Number of devices in the store.
     */
    public final int size()
    {
        return this.devices.size();
    }
}
