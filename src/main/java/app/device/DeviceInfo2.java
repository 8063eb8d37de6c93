/*
 * Holds one device's record and moves it between JSON, a Parcel and another instance. The record
 * covers identity, nickname, Bluetooth address, password fields, last position, battery, storage
 * and signal strength. fromJson and toJson use the same keys, so text written by toJson reads back
 * through fromJson. Signal data goes stale after 90 seconds: getRssi and getLastScanAge both
 * measure against lastScanTime in whole seconds, and copyFrom takes the stale-aware RSSI.
 * hasLocation gates getLocation on time being positive.
 */
package app.device;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import org.json.JSONObject;

import app.gps.util.AppHelper;

public final class DeviceInfo2 implements Parcelable {

    /**
     * Rebuilds instances through the Parcel constructor; newArray supplies typed arrays for the
     * framework.
     */
    public static final Creator<DeviceInfo2> CREATOR = new Creator() {
        public final Object createFromParcel(Parcel parcel) {
            return new DeviceInfo2(parcel);
        }

        public final Object[] newArray(int size) {
            return new DeviceInfo2[size];
        }
    };

    /**
     * The 0.0 defaults are not a known position; coordinates count only while time is positive.
     */
    public double latitude = 0.0;
    public double longitude = 0.0;

    @NonNull
    public String deviceId = "";

    public int devType = -1;

    @NonNull
    public String nickName = "";

    @NonNull
    public String btAddress = "";

    public Boolean enablePassword = false;

    @NonNull
    public String password = "";

    @NonNull
    public String confirmPassword = "";

    /**
     * Fix time, also copied into the Location; -1 means no location, see hasLocation.
     */
    public long time = -1L;

    public boolean isLongRange = false;

    public int battery = -1;

    public boolean settingFromGW1 = false;

    /**
     * Seconds since the epoch, compared with System.currentTimeMillis()/1000; zero or below means
     * never scanned.
     */
    public long lastScanTime = -1L;

    public int rssi = -9999;

    @NonNull
    public String storage = "";

    /**
     * Hides a stale reading: whenever getLastScanAge returns -1 or any negative age, the stored
     * rssi is replaced by -9999.
     */
    public final int getRssi() {
        return getLastScanAge() >= 0 ? rssi : -9999;
    }

    /**
     * Normalises numeric input to a whole percent: "45.7%" loses the sign, parses as 45.7,
     * truncates to 45 and is stored as "45%". Text that does not parse, such as "--" or an empty
     * string, throws inside the try and is stored unchanged.
     */
    public final void setStorage(@NonNull String storage) {
        try {
            Double d = Double.parseDouble(storage.replace("%", ""));
            this.storage = String.format(Locale.getDefault(), "%d%%", d.intValue());
        } catch (Exception e) {
            this.storage = storage;
        }
    }

    public final String getBtAddress() {
        return btAddress;
    }

    public final String getNickName() {
        String str = nickName;
        return str == null ? "" : str;
    }

    /**
     * Returns seconds since the last scan, or -1 when none is recorded or it is over 90 seconds
     * old. With now 1000 and lastScanTime 950 the result is 50; with lastScanTime 900 the gap is
     * 100, so -1. A lastScanTime in the future yields a negative age, which getRssi also treats as
     * stale.
     */
    public final long getLastScanAge() {
        if (lastScanTime <= 0) return -1;

        long now = System.currentTimeMillis() / 1000L;

        if (now - lastScanTime > 90) return -1;

        return now - lastScanTime;
    }

    public final int describeContents() {
        return 0;
    }

    /**
     * Builds a new Location on each call from the stored coordinates and time, or null when
     * hasLocation is false.
     */
    @Nullable
    public final Location getLocation() {
        if (!hasLocation()) return null;
        Location location = new Location("provider");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        return location;
    }

    public final boolean hasLocation() {
        return time > 0;
    }

    /**
     * Missing keys fall back to the fields' starting defaults. Any parse error, such as text that
     * is not a JSON object, makes the whole call return null. storage passes through setStorage,
     * so "45.7%" arrives as "45%".
     */
    public static DeviceInfo2 fromJson(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            DeviceInfo2 deviceInfo = new DeviceInfo2();
            deviceInfo.deviceId = json.optString("deviceId", "");
            deviceInfo.devType = json.optInt("devType", -1);
            deviceInfo.nickName = json.optString("nickName", "");
            deviceInfo.btAddress = json.optString("btAddress", "");
            deviceInfo.enablePassword = json.optBoolean("enablePassword");
            deviceInfo.password = json.optString("password", "");
            deviceInfo.confirmPassword = json.optString("confirmPassword", "");
            deviceInfo.time = json.optLong("time", -1L);
            deviceInfo.latitude = json.optDouble("lat", 0.0);
            deviceInfo.longitude = json.optDouble("lon", 0.0);
            deviceInfo.isLongRange = json.optBoolean("isLongRange", false);
            deviceInfo.battery = json.optInt("battery", -1);
            deviceInfo.settingFromGW1 = json.optBoolean("settingFromGW1", false);
            deviceInfo.lastScanTime = json.optLong("lastScanTime", -1L);
            deviceInfo.rssi = json.optInt("rssi", -9999);
            deviceInfo.setStorage(json.optString("storage", ""));
            return deviceInfo;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Overwrites every field from other, with these adjustments. A devType of -1 in other keeps
     * the current type. btAddress is upper-cased with Locale.ROOT, independent of the device
     * language. rssi comes through getRssi, so a stale reading arrives as -9999. An empty storage
     * becomes "--", which setStorage keeps as-is.
     */
    public final void copyFrom(@NonNull DeviceInfo2 other) {
        deviceId = other.deviceId;
        if (other.devType != -1) devType = other.devType;
        nickName = other.getNickName();
        btAddress = other.btAddress.toUpperCase(Locale.ROOT);
        enablePassword = other.enablePassword;
        password = other.password;
        confirmPassword = other.confirmPassword;
        time = other.time;
        latitude = other.latitude;
        longitude = other.longitude;
        isLongRange = other.isLongRange;
        battery = other.battery;
        settingFromGW1 = other.settingFromGW1;
        lastScanTime = other.lastScanTime;
        rssi = other.getRssi();

        String sStorage = other.storage;
        if (TextUtils.isEmpty(sStorage)) sStorage = "--";
        setStorage(sStorage);
    }

    /**
     * Writes the keys fromJson reads, "lat" and "lon" for the coordinates; a failing put yields an
     * empty object, never null.
     */
    @NonNull
    public final JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            String s2 = !TextUtils.isEmpty(deviceId) ? deviceId : "";
            json.put("deviceId", s2);
            json.put("devType", devType);
            s2 = !TextUtils.isEmpty(nickName) ? nickName : "";
            json.put("nickName", s2);
            s2 = !TextUtils.isEmpty(btAddress) ? btAddress : "";
            json.put("btAddress", s2);
            json.put("enablePassword", enablePassword);
            s2 = !TextUtils.isEmpty(password) ? password : "";
            json.put("password", s2);
            s2 = !TextUtils.isEmpty(confirmPassword) ? confirmPassword : "";
            json.put("confirmPassword", s2);
            json.put("time", time);
            json.put("lat", latitude);
            json.put("lon", longitude);
            json.put("isLongRange", isLongRange);
            json.put("battery", battery);
            json.put("settingFromGW1", settingFromGW1);
            json.put("lastScanTime", lastScanTime);
            json.put("rssi", rssi);
            json.put("storage", storage);
            return json;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Picks the first of three: a non-empty nickname, an AppHelper label when devType is not -1,
     * or the raw Bluetooth address.
     */
    @NonNull
    public final String getDisplayName() {
        if (!TextUtils.isEmpty(nickName)) return nickName;
        if (devType != -1) return AppHelper.getDeviceLabel(devType, btAddress);
        return btAddress;
    }

    public DeviceInfo2() {
    }

    // The accessors the GW1 data view's list (app.selsara.DeviceAdapter) uses.
    public final void setBtAddress(@NonNull String btAddress) {
        this.btAddress = btAddress;
    }

    @NonNull
    public final String getDeviceId() {
        return deviceId;
    }

    public final void setDeviceId(@NonNull String deviceId) {
        this.deviceId = deviceId;
    }

    public final int getDevType() {
        return devType;
    }

    public final void setDevType(int devType) {
        this.devType = devType;
    }

    public final boolean isLongRange() {
        return isLongRange;
    }

    public final void setLongRange(boolean longRange) {
        isLongRange = longRange;
    }

    public final long getTime() {
        return time;
    }

    public final void setTime(long time) {
        this.time = time;
    }

    public final void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public final void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public final void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public final int getBattery() {
        return battery;
    }

    public final void setBattery(int battery) {
        this.battery = battery;
    }

    public final void setLastScanTime(long lastScanTime) {
        this.lastScanTime = lastScanTime;
    }

    @NonNull
    public final String getStorage() {
        return storage;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public DeviceInfo2(@NonNull Parcel in) {
        deviceId = in.readString();
        devType = in.readInt();
        nickName = in.readString();
        btAddress = in.readString();
        enablePassword = in.readInt() == 1;
        password = in.readString();
        confirmPassword = in.readString();
        time = in.readLong();
        latitude = in.readDouble();
        longitude = in.readDouble();
        isLongRange = in.readInt() == 1;
        battery = in.readInt();
        settingFromGW1 = in.readInt() == 1;
        lastScanTime = in.readLong();
        rssi = in.readInt();
        storage = in.readString();
    }

    /**
     * Booleans travel as 1 or 0 and are restored by comparing with 1. A new field must be written
     * here and read at the same position in the Parcel constructor.
     */
    public final void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeInt(devType);
        dest.writeString(nickName);
        dest.writeString(btAddress);
        dest.writeInt(enablePassword ? 1 : 0);
        dest.writeString(password);
        dest.writeString(confirmPassword);
        dest.writeLong(time);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(isLongRange ? 1 : 0);
        dest.writeInt(battery);
        dest.writeInt(settingFromGW1 ? 1 : 0);
        dest.writeLong(lastScanTime);
        dest.writeInt(rssi);
        dest.writeString(storage);
    }

    /**
     * Same text as toJson, or "{}" when that falls back to an empty object.
     */
    @NonNull
    public String toString() {
        return toJson().toString();
    }
}
