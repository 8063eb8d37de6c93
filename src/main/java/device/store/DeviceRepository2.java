/*
 * Process-wide holder of one named SharedPreferences file, created lazily by getInstance from the
 * application context. It reads the map type and per-user download flags from that file, and
 * stores a DeviceInfo2 list as JSON in a separate file named by userKey. loadDevices returns an
 * empty list when nothing is stored or parsing fails, and saveDevices overwrites the whole list.
 */
package device.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.device.DeviceInfo2;

public final class DeviceRepository2 {
    public static DeviceRepository2 instance;

    public final Context context;
    public  final SharedPreferences prefs;

    public DeviceRepository2(Context context) {
        this.context = context.getApplicationContext();
        this.prefs   = this.context.getSharedPreferences("com.mobileactoin.igotugps", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so concurrent first calls build a single instance; the context passed on later
     * calls is ignored.
     */
    public static synchronized DeviceRepository2 getInstance(Context context) {
        if (instance == null) instance = new DeviceRepository2(context);
        return instance;
    }

    public final int getMapType() {
        // Defaults to 1 when the key has never been written.
        return prefs.getInt("KEY_MAP_TYPE", 1);
    }

    public final ArrayList<DeviceInfo2> loadDevices(String userKey) {
        Context ctx = this.context;
        // Each userKey names its own preferences file, so different users' device lists are kept
        // apart.
        SharedPreferences sp = ctx.getSharedPreferences(userKey, Context.MODE_PRIVATE);
        String json = sp.getString("KEY_GW1_HOME_DEVICE_LIST", "");

        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject root = new JSONObject(json);
                JSONArray arr = root.optJSONArray("device_list");
                // A missing device_list array, like any parse error, falls through to a new empty
                // list.
                if (arr != null) {
                    ArrayList<DeviceInfo2> list = new ArrayList<>();
                    int i = 0;
                    while (i < arr.length()) {
                        JSONObject obj = arr.getJSONObject(i);
                        list.add(DeviceInfo2.fromJson(obj.toString()));
                        i++;
                    }
                    return list;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new ArrayList<>();
    }

    public final void saveDevices(String userKey, ArrayList<DeviceInfo2> list) {
        Context ctx = this.context;
        SharedPreferences sp = ctx.getSharedPreferences(userKey, Context.MODE_PRIVATE);
        try {
            JSONObject root = new JSONObject();
            JSONArray arr = new JSONArray();
            for (DeviceInfo2 dev : list) {
                arr.put(dev.toJson());
            }
            root.put("device_list", arr);
            // Replaces the previous list completely; an empty list stores an empty array.
            sp.edit().putString("KEY_GW1_HOME_DEVICE_LIST", root.toString()).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setDownloadFlag(String userKey, boolean flag) {
        // Unlike the device lists, the flag lives in the shared file, keyed by appending userKey
        // to the key name.
        prefs.edit().putBoolean("KEY_DEVICE_DOWNLOAD_" + userKey, flag).apply();
    }
}
