package errors;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the SDK asks of the app: {@link #code} 1 asks for the runtime {@link #permissions}, 5 reports
 * that location services are off. app.parcel.ParcelableCreator(0) reads it back from a Parcel.
 */
public final class PermissionRequest implements Parcelable {

    public final int code;
    public String[] permissions;

    public PermissionRequest(int code) {
        this.code = code;
    }

    public PermissionRequest(Parcel in) {
        this.code = in.readInt();
        this.permissions = in.createStringArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeStringArray(permissions);
    }
}
