package notification;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelableCreator;

/**
 * The extra fields of a phone event (NotificationEvent.extras), by key; with the categories the
 * monitor's settings switch and the app types the delivery formats text for.
 */
public final class NotificationData implements Parcelable {
    public static final Parcelable.Creator<NotificationData> CREATOR = new ParcelableCreator(2);
    public static final int CATEGORY_COUNT = Category.values().length;

    public final Bundle values;

    public NotificationData() {
        values = new Bundle();
    }

    public NotificationData(Parcel in) {
        values = in.readBundle(NotificationData.class.getClassLoader());
    }

    public Object get(Object fallback, String key) {
        Object value = values.get(key);
        return value != null ? value : fallback;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(values);
    }

    /** Kinds of phone event; NotificationEvent.category is the ordinal plus one (1 = CALL). */
    public enum Category {
        CALL, SMS, MAIL, CALENDAR, CUSTOM, OTHERS
    }

    /** The app an event comes from; index selects its text fields (RetryScheduler.eventMasks). */
    public enum AppType {
        CALL(0), SMS(1);

        public final int index;

        AppType(int index) {
            this.index = index;
        }
    }
}
