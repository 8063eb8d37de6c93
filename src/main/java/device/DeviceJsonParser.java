package device;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads the QB client's local store qb_device.dat: a JSON object whose "devices" array lists the
 * known devices; its other keys are kept as properties.
 */
public final class DeviceJsonParser {
    public final ArrayList<JSONObject> devices = new ArrayList<>();
    public final HashMap<String, Object> properties = new HashMap<>();

    public static void parseDeviceJson(String json, List<JSONObject> devices, Map<String, Object> properties)
            throws JSONException {
        JSONObject root = new JSONObject(json);
        for (Iterator<String> keys = root.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if ("devices".equals(key)) {
                JSONArray list = root.getJSONArray(key);
                for (int i = 0; i < list.length(); i++) {
                    devices.add(list.getJSONObject(i));
                }
            } else {
                properties.put(key, root.get(key));
            }
        }
    }
}
