/*
 * Immutable pair of a battery level and a tag string, rendered by toString as a JSON object.
 */
package database;

import org.json.JSONObject;

public final class BatteryTags {
    public final short battery;
    public final String tags;

    public BatteryTags(int battery, String tags) {
        // Narrowed to short, so values outside the short range wrap around.
        this.battery = (short)battery;
        this.tags = tags;
    }

    @Override
    public final String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("tags", this.tags);
            json.put("battery", this.battery);
        } catch (Exception e) {}
        return json.toString();
    }
}
