package notification;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import notification.NotificationData.Category;

/**
 * The phone-event settings (preference ".QbAppNotificationSettings"):
 * {"enabled":false,"rules":[{"category":"CALL","enabled":true},...]}: a master switch and one rule
 * per category.
 */
public final class NotificationConfig {
    public boolean enabled;
    public final Rules rules = new Rules();

    public void setRules(List<AppRule> list) {
        rules.items.clear();
        rules.items.addAll(list);
        rules.count = rules.items.size();
    }

    public boolean isCategoryEnabled(Category category) {
        for (AppRule rule : rules.items) {
            if (rule.category == category) {
                return rule.enabled;
            }
        }
        return false;
    }

    /** Reads the settings from json (or from its member key); true when they were read. */
    public boolean fromJson(String key, JSONObject json) throws JSONException {
        JSONObject settings = key != null ? json.getJSONObject(key) : json;
        JSONArray list = settings.getJSONArray("rules");
        ArrayList<AppRule> read = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject rule = list.getJSONObject(i);
            read.add(new AppRule(Category.valueOf(rule.getString("category")), rule.getBoolean("enabled")));
        }
        enabled = settings.getBoolean("enabled");
        setRules(read);
        return true;
    }

    @Override
    public String toString() {
        return "{enabled=" + enabled + ", rules=" + rules.items + "}";
    }

    public static final class AppRule {
        public final Category category;
        public final boolean enabled;

        public AppRule(Category category, boolean enabled) {
            this.category = category;
            this.enabled = enabled;
        }

        @Override
        public String toString() {
            return category + "=" + enabled;
        }
    }

    public static final class Rules {
        public final ArrayList<AppRule> items = new ArrayList<>();
        public int count;
    }
}
