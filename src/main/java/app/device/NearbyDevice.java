/*
 * Holds a nearby device's scan data for passing through a Parcel and printing as JSON: address,
 * name, unique id, RSSI, distance and last known position. Like DeviceInfo2, it treats a scan
 * older than maxAge seconds as stale, reporting age -1 and RSSI -9999.
 */
package app.device;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import app.gps.util.AppHelper;

public final class NearbyDevice implements Parcelable {
    public String address;
    public long lastScanTime;
    public double distance;
    public long time;
    @Nullable
    public Location lastPosition;
    /**
     * Fixed at 90 seconds by both constructors and never written to the Parcel.
     */
    public final int maxAge;
    public String name;
    public int rssi;

    @NonNull
    public String uniqueId;

    public static final Creator<NearbyDevice> CREATOR = new Creator() {
        @NonNull
        public final NearbyDevice createFromParcel(@NonNull Parcel in) {
            return new NearbyDevice(in);
        }

        @NonNull
        public final NearbyDevice[] newArray(int size) {
            return new NearbyDevice[size];
        }
    };

    public final int describeContents() {
        return 0;
    }

    public NearbyDevice() {
        maxAge = 90;
        lastScanTime = -1L;
    }

    public final int getRssi() {
        return getLastScanAge() >= 0 ? rssi : -9999;
    }

    /**
     * Seconds since lastScanTime, or -1 when it is unset or older than maxAge. With ts 500 and
     * lastScanTime 400, the gap of 100 exceeds 90 and gives -1.
     */
    public final long getLastScanAge() {
        if (lastScanTime <= 0) {
            return -1;
        }

        long ts = System.currentTimeMillis() / 1000;

        if (ts - lastScanTime > maxAge) {
            return -1;
        }

        return ts - lastScanTime;
    }

    /**
     * Formats the position's own timestamp, not the time field, as year/month/day with 24-hour
     * time in the default time zone. Returns "--" when there is no usable position or formatting
     * fails.
     */
    @NonNull
    public final String getFormattedTime() {
        if (lastPosition == null || !AppHelper.isValidLocation(lastPosition)) {
            return "--";
        }

        try {
            @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            return dateFormat.format(new Date(lastPosition.getTime()));
        } catch (Exception e) {
            return "--";
        }
    }

    /**
     * Sets the defaults first; lastScanTime is then overwritten from the Parcel. lastPosition is
     * read as a nested Parcelable with the Location class loader.
     */
    public NearbyDevice(@NonNull Parcel parcel) {
        maxAge = 90;
        lastScanTime = -1L;
        uniqueId = parcel.readString();
        address = parcel.readString();
        name = parcel.readString();
        time = parcel.readLong();
        lastPosition = parcel.readParcelable(Location.class.getClassLoader());
        distance = parcel.readDouble();
        rssi = parcel.readInt();
        lastScanTime = parcel.readLong();
    }

    public final void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(uniqueId);
        dest.writeString(address);
        dest.writeString(name);
        dest.writeLong(time);
        dest.writeParcelable(lastPosition, flags);
        dest.writeDouble(distance);
        dest.writeInt(rssi);
        dest.writeLong(lastScanTime);
    }

    /**
     * Nests lastPosition under "lastPosition" with keys "lat", "lng" and "time", omitted when
     * null; a failing put yields "{}".
     */
    @NonNull
    public final String toString() {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("uniqueId", uniqueId);
            jsonObject.put("address", address);
            jsonObject.put("name", name);
            jsonObject.put("time", time);
            if (lastPosition != null) {
                Location lastPosition = this.lastPosition;
                JSONObject jsonObject2 = new JSONObject();
                jsonObject2.put("lat", lastPosition.getLatitude());
                jsonObject2.put("lng", lastPosition.getLongitude());
                jsonObject2.put("time", lastPosition.getTime());
                jsonObject.put("lastPosition", jsonObject2);
            }

            jsonObject.put("distance", distance);
            jsonObject.put("rssi", rssi);
            jsonObject.put("lastScanTime", lastScanTime);
        } catch (Exception e) {
            jsonObject = new JSONObject();
        }

        return jsonObject.toString();
    }
}
