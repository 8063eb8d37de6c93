/*
 * Holds named values in an OrderedMap and writes them into a JSONObject, nesting entries that are
 * themselves ConfigMarker.
 */
package app.pedometer;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONObject;

import bitset.ConfigMarker;
import app.collect.OrderedMap;

public final class JsonStore implements ConfigMarker {
    public final OrderedMap entries;

    public JsonStore() {
        entries = new OrderedMap<>();
    }

    @Override
    public final String toString() {
        return describe(false);
    }

    @Override
    public final JSONObject toJson(String path, JSONObject base) {
        if (base == null) {
            base = new JSONObject();
        }

        try {
            JSONObject target;
            // A non-empty path nests the entries under a new object at that key; an empty or null
            // path writes them straight into base. Either way base is returned.
            if (!TextUtils.isEmpty(path)) {
                target = new JSONObject();
                base.put(path, target);
            } else {
                target = base;
            }
            for (Map.Entry entry : (Iterable<Map.Entry>) (Iterable) entries) {
                String key = (String) entry.getKey();
                Object value = entry.getValue();
                if (value instanceof ConfigMarker) {
                    ((ConfigMarker) value).toJson(key, target);
                } else {
                    target.put(key, AddressConverter.toJsonValue(value));
                }
            }
            return base;
        } catch (Exception exception) {
            // Any failure turns the whole result into null, even when base was passed in and
            // already partly written.
            return null;
        }
    }
}
