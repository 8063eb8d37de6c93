/*
 * Renders the JSONObject built by toJson(null, null) as JSON text.
 */
package app.support;

import org.json.JSONObject;

public interface AnchorCodec {

    JSONObject toJson(String key, JSONObject value);

    default String describe(boolean boolVar) {
        try {
            JSONObject jsonObject = toJson(null, null);

            // indented by 4 spaces when asked for, a single line otherwise
            return boolVar ?jsonObject.toString(4) :jsonObject.toString();
        } catch (Exception unused) {
            // Any exception, including a null result from request, turns into an empty JSON
            // object.
            return "{}";
        }
    }
}
