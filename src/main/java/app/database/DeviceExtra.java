/*
 * The JSON of a device row's extra column: a free text and the row ids of the device's peers,
 * e.g. {"text":"...","peers":[2,5]}.
 */
package app.database;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceExtra {
    public String text;
    public long[] peerRowIds;

    public final void load(JSONObject json) {
        text = json.optString("text", null);
        JSONArray peers = json.optJSONArray("peers");
        if (peers != null) {
            peerRowIds = new long[peers.length()];
            for (int i = 0; i < peerRowIds.length; i++) {
                peerRowIds[i] = peers.optLong(i);
            }
        }
    }

    @Override
    public final String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("text", text);
            if (peerRowIds != null) {
                JSONArray peers = new JSONArray();
                for (long rowId : peerRowIds) {
                    peers.put(rowId);
                }
                json.put("peers", peers);
            }
        } catch (JSONException ignored) {
        }
        return json.toString();
    }
}
