package notification;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.atomic.AtomicInteger;

import app.parcel.ParcelableCreator;

/**
 * One phone event (an incoming call or SMS) on its way from the monitor to the delivery
 * (local broadcast "QbPhoneEventMonitor.ACTION_RECEIVED", extra "EXTRA_EVENT"): category (1 call,
 * 2 SMS), type (call state 10 ringing, 11 answered, 12 ended), sender, title, text and extras.
 */
public final class NotificationEvent implements Parcelable {
    public static final Parcelable.Creator<NotificationEvent> CREATOR = new ParcelableCreator(3);
    private static final AtomicInteger nextId = new AtomicInteger(1);

    public final int id;
    public final int category;
    public final int type;
    public String senderName;
    public String senderNumber;
    public String title;
    public String text;
    public NotificationData extras;

    public NotificationEvent(int category, int type, NotificationData extras) {
        this.id = nextId.getAndIncrement();
        this.category = category;
        this.type = type;
        this.extras = extras;
    }

    public NotificationEvent(Parcel in) {
        id = in.readInt();
        category = in.readInt();
        type = in.readInt();
        senderName = in.readString();
        senderNumber = in.readString();
        title = in.readString();
        text = in.readString();
        extras = in.readParcelable(NotificationData.class.getClassLoader());
    }

    public NotificationData.AppType getAppType() {
        return category == 1 ? NotificationData.AppType.CALL : category == 2 ? NotificationData.AppType.SMS : null;
    }

    /** The field's text, or "" when it has none. */
    public String readString(String value, String field) {
        return value != null ? value : "";
    }

    /** The text; with orTitle, the title when there is no text. */
    public String getText(boolean orTitle) {
        String body = readString(text, "text");
        return body.isEmpty() && orTitle ? readString(title, "title") : body;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(category);
        dest.writeInt(type);
        dest.writeString(senderName);
        dest.writeString(senderNumber);
        dest.writeString(title);
        dest.writeString(text);
        dest.writeParcelable(extras, flags);
    }

    @Override
    public String toString() {
        return "{id=" + id + ", category=" + category + ", type=" + type + ", sender=" + senderName + "/" + senderNumber + "}";
    }
}
