/*
 * Holds one device's display snapshot: type code, names, address, battery and storage percent
 * text, last position, signal strength, scan time and a list of attached sub-devices. Factories
 * build it from a connected-device snapshot, from a BLE scan result plus the shared advertisement
 * store, from a track record, or from JSON. toJson and fromJson are a matched pair, as are
 * writeToParcel and the Parcel constructor, whose field orders must stay aligned. fromDeviceData
 * first decodes advertisement service data into the store's per-device entry and then reads that
 * entry back, so values from earlier advertisements still fill fields the current one lacks.
 * Getters turn the text fields into display strings or numbers and treat scan data older than 90
 * seconds as absent.
 */
package app.device;

import android.location.Location;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;


import ble.AdvertisementData;
import ble.BleDevice;
import ble.DeviceModel;
import ble.ScanResult2;

import androidx.collection.ArrayMap;

import com.pelvador.qbsdk.blekit.profile.client.zaldeza.GtModel;

import app.pedometer.AddressConverter;

import app.database.DeviceRecord;
import app.database.RouteDatabase;

import app.dralania.ScanRecord2;

import app.dfu.AdvStore;
import app.dfu.MemoryUsage;

import flash.FlashStatus;

import app.zaldeza.DeviceStatus;
import app.zaldeza.GpsPoint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import app.gps.util.AppHelper;

public final class DeviceInfo implements Parcelable {
    // 扫描数据有效时长（秒）：超过此时长视为无扫描数据
    public final int scanTimeoutSeconds = 90;
    // 保存设备数量上限
    public final int maxConnectDevices = 1024;
    public static final Creator<DeviceInfo> CREATOR =
            new Creator<DeviceInfo>() {
                @Override
                public DeviceInfo createFromParcel(Parcel in) {
                    return new DeviceInfo(in);
                }

                @Override
                public DeviceInfo[] newArray(int size) {
                    return new DeviceInfo[size];
                }
            };
    /**
     * fromDeviceData yields 10 to 14 or -1 here, and types 12, 13 and 14 get the +10 battery
     * adjustment in getBatteryDisplay and getBatteryLevel.
     */
    public int deviceType;
    public String nickName;
    public String cacheImgUrl;
    public String uniqueId;
    public String address;
    /**
     * Percent text such as "75%" or "< 75%"; the getters strip "<" and "%" before parsing.
     */
    public String battery;
    /**
     * Free-space percent text, normalised by setStorage to a whole number followed by %.
     */
    public String storage;
    /** 下载空间百分比文本（如 "75%"） */
    public String dlStorage;
    /**
     * Change this through setLocation, which keeps an existing value when it is given null.
     */
    public Location lastPosition;
    // virtualType: 1 = 虚拟设备
    public int virtualType = 0;
    /**
     * -9999 marks no signal reading; getRssiValue also returns it once the scan data has expired.
     */
    public int rssi;
    /**
     * Epoch seconds of the last scan when set by fromDeviceData; any value of zero or below makes
     * getScanAgeSeconds report no data.
     */
    public long lastScanTime = -1;
    /**
     * Attached devices matched by Bluetooth address, compared case-insensitively in
     * addConnectDevice and removeConnectDevice.
     */
    public List<DeviceInfo2> connectDevices = new ArrayList<>();

    /** 从已连接设备快照创建。 */
    public static DeviceInfo fromConnectDevice(DeviceInfo2 connectDevice) {
        // Battery is stored with a "< " prefix, so a snapshot battery of 60 becomes "< 60%", and
        // the getters strip that prefix when parsing; storage, image URL and virtual type keep
        // their defaults.
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.deviceType = connectDevice.devType;
        deviceInfo.nickName = connectDevice.getDisplayName();
        deviceInfo.uniqueId = connectDevice.deviceId;
        deviceInfo.address = connectDevice.btAddress;
        deviceInfo.battery = String.format(Locale.getDefault(), "< %d%%", connectDevice.battery);
        deviceInfo.setLocation(connectDevice.getLocation());
        deviceInfo.rssi = connectDevice.getRssi();
        deviceInfo.lastScanTime = connectDevice.lastScanTime;
        return deviceInfo;
    }

    public DeviceInfo() {}

    public DeviceInfo(int type, String id, String name) {
        this.deviceType = type;
        this.uniqueId = id;
        this.nickName = name;
        // Marks the entry as virtual and sets rssi to the no-signal sentinel; lastScanTime stays
        // -1, so getScanAgeSeconds reports no data.
        this.virtualType = 1;
        this.rssi = -9999;
    }

    public DeviceInfo(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them; a new field must be added
        // at the same position in both methods.
        deviceType = in.readInt();
        nickName = in.readString();
        cacheImgUrl = in.readString();
        uniqueId = in.readString();
        this.address = in.readString();
        battery = in.readString();
        storage = in.readString();
        dlStorage = in.readString();
        lastPosition = in.readParcelable(android.location.Location.class.getClassLoader());
        virtualType = in.readInt();
        rssi = in.readInt();
        lastScanTime = in.readLong();
        // The list is read only on Android 10 and later, mirroring the same check in
        // writeToParcel; on older versions connectDevices keeps the empty list from its field
        // initializer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectDevices = in.readParcelableList(new ArrayList<>(), DeviceInfo2.class.getClassLoader());
        }
    }

    /**
     * 从 BleDevice 和广播结果创建 DeviceInfo。
     *
     * @param bleDevice   BLE 设备连接对象
     * @param scanResult  BLE 扫描广播结果
     * @param advStore    广播数据存储（补充 GPS、电量、存储等状态）
     */
    public static DeviceInfo fromDeviceData(BleDevice bleDevice, ScanResult2 scanResult, AdvStore advStore) {
        // The advertisement's service data is merged into advStore's entry for this device before
        // any status fields are copied from that entry.
        DeviceInfo deviceInfo = new DeviceInfo();

        // 按机型序号映射设备类型
        switch (bleDevice.type.ordinal()) {
            // Enum positions 25 to 29 map to 10, 11, 12, 14 and 13 in that order, and any other
            // position maps to -1; because ordinal() is used, reordering the enum constants
            // changes the result.
            case 25:
                deviceInfo.deviceType = 10;
                break;
            case 26:
                deviceInfo.deviceType = 11;
                break;
            case 27:
                deviceInfo.deviceType = 12;
                break;
            case 28:
                deviceInfo.deviceType = 14;
                break;
            case 29:
                deviceInfo.deviceType = 13;
                break;
            default:
                deviceInfo.deviceType = -1;
                break;
        }
        // The display name is both the uniqueId and the key into advStore.devices used below.
        deviceInfo.uniqueId = bleDevice.getDisplayName();
        deviceInfo.address = bleDevice.getAddress();
        if (scanResult != null
                && scanResult.record.getServiceData(AdvStore.advServiceUuid) == null) {
            scanResult.record.getServiceData(AdvStore.advStatusUuid);
        }
        // advStore: 补充 GPS、电量、存储等状态
        AdvertisementData advertisementData = scanResult.record;
        // The three service-data blocks are decoded independently, and each is null when that UUID
        // is absent from the advertisement.
        byte[] statusData = advertisementData.getServiceData(AdvStore.advServiceUuid);
        byte[] locationData = advertisementData.getServiceData(AdvStore.advStatusUuid);
        byte[] storageData = advertisementData.getServiceData(AdvStore.advPosUuid);
        // Shared per-device cache keyed by display name; entries created here outlive this call
        // and are read back further down.
        HashMap states = advStore.devices;
        // An entry is created only when at least one of the three blocks is present.
        if (statusData != null || locationData != null || storageData != null) {
            String key = bleDevice.getDisplayName();
            AdvStore.DeviceEntry entry = (AdvStore.DeviceEntry) states.get(key);
            if (entry == null) {
                entry = new AdvStore.DeviceEntry();
                states.put(key, entry);
            }
            // Byte offset of the block count; it moves from 4 to 6 when a 16-bit reading is
            // present.
            int offset = 4;
            DeviceModel model = bleDevice.type;
            DeviceStatus status;
            if (statusData != null && statusData.length >= 4) {
                // Byte 0 is the unsigned battery level, and bytes 1 to 3 form a 24-bit value
                // padded with a zero fourth byte for readInt32; optional bytes 4 and 5 hold a
                // signed reading in quarter units, so a raw 100 gives 25.0.
                int batteryLevel = statusData[0] & 0xff;
                int statusValue = AddressConverter.readInt32(0,
                        new byte[]{statusData[1], statusData[2], statusData[3], 0});
                float reading;
                if (statusData.length - 4 >= 2) {
                    reading = (short) AddressConverter.readInt16(4, statusData) * 0.25F;
                    offset = 6;
                } else {
                    reading = Float.NaN;
                }
                MemoryUsage memory = null;
                // The reading takes bytes 4 and 5 whenever they exist, so the block count at
                // offset 6 is read only when the data has at least 8 bytes; models not listed in
                // the switch get no MemoryUsage.
                if (statusData.length - offset >= 2) {
                    int blocks = AddressConverter.readInt16(offset, statusData);
                    switch (model) {
                        case GT120B:
                            memory = new MemoryUsage(2097152 - 4096, blocks);
                            break;
                        case GT600B:
                            memory = new MemoryUsage(8388608 - 4096, blocks);
                            break;
                        case G2S:
                        case G6S:
                            memory = new MemoryUsage(8388608 - 65536, blocks);
                            break;
                        case GW1:
                            memory = new MemoryUsage(7864320 - 0, blocks);
                            break;
                        default:
                            break;
                    }
                }
                status = new DeviceStatus(batteryLevel, statusValue, reading, memory);
            } else {
                status = null;
            }
            GpsPoint gpsPoint;
            // Twelve bytes: an unsigned 32-bit time, then latitude and longitude as signed 32-bit
            // values in units of 1e-7 degree, so 314159265 becomes 31.4159265.
            if (locationData != null && locationData.length >= 12) {
                long time = AddressConverter.readUInt32(0, locationData);
                double latitude = AddressConverter.readInt32(4, locationData) / 1E07;
                double longitude = AddressConverter.readInt32(8, locationData) / 1E07;
                // 早于 2023-01-01 (UTC) 的时间或越界坐标视为无效
                if (time >= 1672531200L && (latitude != 0.0 || longitude != 0.0)
                        && !(latitude < -90.0) && !(latitude > 90.0)
                        && !(longitude < -180.0) && !(longitude > 180.0)) {
                    gpsPoint = new GpsPoint(time, latitude, longitude);
                } else {
                    gpsPoint = null;
                }
            } else {
                gpsPoint = null;
            }
            FlashStatus flashStatus;
            // Reads a 32-bit count from bytes 0 to 3 and, from bytes 1 to 3 of the same data, a
            // 24-bit value; only GW1 turns the count into a MemoryUsage.
            if (storageData != null && storageData.length >= 7) {
                long blocks = AddressConverter.readUInt32(0, storageData);
                int flashValue = AddressConverter.readInt32(0,
                        new byte[]{storageData[1], storageData[2], storageData[3], 0});
                MemoryUsage flashMemory;
                switch (model) {
                    case GW1:
                        flashMemory = new MemoryUsage(25165824, (int) blocks);
                        break;
                    default:
                        flashMemory = null;
                        break;
                }
                flashStatus = new FlashStatus(flashValue, flashMemory);
            } else {
                flashStatus = null;
            }
            // Each part overwrites the cached entry only when it was decoded in this call, so
            // earlier values survive advertisements that lack that part.
            if (gpsPoint != null) {
                entry.lastPos = gpsPoint;
            }
            if (status != null) {
                entry.devState = status;
                // A status update also drops a cached GPS point older than GpsPoint.ONE_MINUTE_MILLIS,
                // but only when status data arrives.
                if (entry.lastPos != null
                        && SystemClock.elapsedRealtime() - entry.lastPos.createdAtRealtime >= GpsPoint.ONE_MINUTE_MILLIS) {
                    entry.lastPos = null;
                }
            }
            if (flashStatus != null) {
                entry.status = flashStatus;
            }
            // flags is set only while it is zero. Non-GW1 models get a fixed value and GW1 copies
            // the flash value; a GW1 with no flash status yet stays at zero and is tried again on
            // the next advertisement.
            if (entry.flags == 0) {
                if (model != DeviceModel.GW1) {
                    entry.flags = 6284;
                } else {
                    FlashStatus currentFlash = entry.status;
                    if (currentFlash != null) {
                        entry.flags = currentFlash.value;
                    }
                }
            }
            boolean isZaldeza;
            if (model != null) {
                // The bits above the low 24 must equal 0x2000000 exactly and both bits of 0x20800
                // must be set.
                int modelCode = model.capabilityFlags;
                isZaldeza = (~0xffffff & modelCode) == 33554432 && (modelCode & 0x20800) == 133120;
            } else {
                isZaldeza = false;
            }
            // Renaming happens only while the display name still equals the Bluetooth address.
            if (isZaldeza && bleDevice.getAddress().equals(bleDevice.getDisplayName())) {
                GtModel gtModel;
                switch (model) {
                    case GT120B:
                        gtModel = GtModel.GT120B;
                        break;
                    case GT600B:
                        gtModel = GtModel.GT600B;
                        break;
                    case G2S:
                        gtModel = GtModel.G2S;
                        break;
                    case G6S:
                        gtModel = GtModel.G6S;
                        break;
                    case GW1:
                        gtModel = GtModel.GW1;
                        break;
                    default:
                        gtModel = GtModel.UNKNOWN;
                        break;
                }
                int gtCode = gtModel.code;
                // 序列号：四位机型代码 + 12 位十六进制地址
                String serial = String.format(Locale.US, "%04d-%012X", Integer.valueOf(gtCode),
                        Long.valueOf(AddressConverter.macToLong(bleDevice.getAddress())));
                // The name is the model constant's name plus the last four characters of the
                // serial, so a GW1 whose serial ends in 1A2B is named "GW1-1A2B".
                String name = model.name() + "-" + serial.substring(serial.length() - 4);
                if (!TextUtils.isEmpty(name)) {
                    bleDevice.getDeviceCache().name = name;
                }
                // The alias is set even when the name check above skips the name.
                bleDevice.getDeviceCache().alias = serial;
            }
        }
        // The entry is read back even when no service data arrived now, so battery, position and
        // storage come from the most recent advertisement that carried them.
        String uniqueKey = bleDevice.getDisplayName();
        AdvStore.DeviceEntry stored;
        if (uniqueKey != null) {
            stored = (AdvStore.DeviceEntry) states.get(uniqueKey);
        } else {
            stored = null;
        }
        if (stored != null) {
            DeviceStatus storedStatus = stored.devState;
            int batteryLevel;
            if (storedStatus != null) {
                batteryLevel = storedStatus.battery;
            } else {
                // -1 marks an unknown battery and leaves deviceInfo.battery null.
                batteryLevel = -1;
            }
            if (batteryLevel != -1) {
                deviceInfo.battery = String.format(Locale.getDefault(), "%d%%", Integer.valueOf(batteryLevel));
            }
            if (stored.toLocation() != null) {
                deviceInfo.setLocation(stored.toLocation());
            }
            // Type 13 fills storage from the status block count and dlStorage from the flash
            // count, while other types fill storage only.
            if (deviceInfo.deviceType == 13) {
                MemoryUsage[] memUsages = new MemoryUsage[2];
                DeviceStatus currentStatus = stored.devState;
                memUsages[0] = currentStatus != null ? currentStatus.memUsage : null;
                FlashStatus currentFlash = stored.status;
                memUsages[1] = currentFlash != null ? (MemoryUsage) currentFlash.usage : null;
                Logger.log("memUsages:" + memUsages, "a");
                MemoryUsage storageUsage = memUsages[0];
                if (storageUsage != null) {
                    int total = storageUsage.sizeTotal;
                    if (total != 0) {
                        // Shows free space: 300 used of a total of 1000 gives 0.3, and 100 - 30
                        // gives "70%"; the int cast truncates, so 0.305 also gives 70, and a zero
                        // total is skipped before dividing.
                        double usedPct = (double) storageUsage.sizeUsed / total;
                        if (usedPct >= 0.0d) {
                            deviceInfo.setStorage(String.format(Locale.getDefault(), "%d%%",
                                    Integer.valueOf(100 - ((int) (usedPct * 100.0d)))));
                        }
                    }
                }
                MemoryUsage dlUsage = memUsages[1];
                if (dlUsage != null) {
                    int total = dlUsage.sizeTotal;
                    if (total != 0) {
                        double usedPct = (double) dlUsage.sizeUsed / total;
                        if (usedPct >= 0.0d) {
                            deviceInfo.setDlStorage(String.format(Locale.getDefault(), "%d%%",
                                    Integer.valueOf(100 - ((int) (usedPct * 100.0d)))));
                        }
                    }
                }
            } else {
                DeviceStatus currentStatus = stored.devState;
                MemoryUsage storageUsage;
                if (currentStatus != null) {
                    storageUsage = currentStatus.memUsage;
                } else {
                    storageUsage = null;
                }
                if (storageUsage != null) {
                    int total = storageUsage.sizeTotal;
                    if (total != 0) {
                        double usedPct = (double) storageUsage.sizeUsed / total;
                        if (usedPct >= 0.0d) {
                            // fill storage percentage
                            deviceInfo.setStorage(String.format(Locale.getDefault(), "%d%%",
                                    Integer.valueOf(100 - ((int) (usedPct * 100.0d)))));
                        }
                    }
                }
            }
        }
        // rssi comes from the current scan, and lastScanTime becomes the current epoch second,
        // which restarts the 90-second window in getScanAgeSeconds.
        deviceInfo.rssi = scanResult.rssi;
        deviceInfo.lastScanTime = System.currentTimeMillis() / 1000;
        return deviceInfo;
    }

    public static DeviceInfo fromTrackRecord(ScanRecord2 scanRecord2) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.uniqueId = scanRecord2.getModelId();
        deviceInfo.deviceType = AppHelper.getModelCode(scanRecord2.getModel());
        deviceInfo.address = scanRecord2.getAddress();
        // A negative battery means unknown and leaves battery null; location and scan time are
        // copied only when present or positive.
        if (scanRecord2.battery >= 0) {
            deviceInfo.battery =
                    String.format(Locale.getDefault(), "%d%%", Integer.valueOf(scanRecord2.battery));
        }
        deviceInfo.rssi = scanRecord2.rssi;
        if (scanRecord2.hasLocation()) {
            android.location.Location location = new android.location.Location("provider");
            location.setLatitude(scanRecord2.latitude);
            location.setLongitude(scanRecord2.longitude);
            location.setTime(scanRecord2.locTime);
            deviceInfo.setLocation(location);
        }
        if (scanRecord2.discTime > 0) {
            deviceInfo.lastScanTime = scanRecord2.discTime;
        }
        return deviceInfo;
    }

    public static DeviceInfo fromJson(String json) {
        DeviceInfo deviceInfo;
        try {
            // deviceType, uniqueID, address, battery and storage are required, so a missing one
            // throws inside the try and the method returns null; the other keys fall back to
            // defaults.
            JSONObject jsonObject = new JSONObject(json);
            deviceInfo = new DeviceInfo();
            int jsonDeviceType = jsonObject.getInt("deviceType");
            // Type 51 is read back as 11, so toJson afterwards writes 11.
            deviceInfo.deviceType = jsonDeviceType == 51 ? 11 : jsonDeviceType;
            deviceInfo.nickName = jsonObject.optString("nickName", "");
            deviceInfo.cacheImgUrl = jsonObject.optString("cacheImgUrl", "");
            deviceInfo.uniqueId = jsonObject.getString("uniqueID");
            deviceInfo.address = jsonObject.getString("address");
            deviceInfo.battery = jsonObject.getString("battery");
            deviceInfo.setStorage(jsonObject.getString("storage"));
            deviceInfo.setDlStorage(jsonObject.optString("dlStorage", ""));
            if (jsonObject.has("lastPosition")) {
                JSONObject optJSONObject = jsonObject.getJSONObject("lastPosition");
                Location location = new Location("provider");
                location.setLatitude(optJSONObject.getDouble("lat"));
                location.setLongitude(optJSONObject.getDouble("lng"));
                location.setTime(optJSONObject.getLong("time"));
                deviceInfo.setLocation(location);
            }
            deviceInfo.virtualType = jsonObject.optInt("virtualType", 0);
            // These defaults match the sentinels the getters check: rssi -9999 and lastScanTime
            // -1.
            deviceInfo.rssi = jsonObject.optInt("rssi", -9999);
            deviceInfo.lastScanTime = jsonObject.optLong("lastScanTime", -1L);
            ArrayList arrayList = new ArrayList();
            JSONArray array = jsonObject.optJSONArray("connectDevices");
            // The list is replaced only when the key exists, and an element that is not a JSON
            // object throws, so the whole call returns null.
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    arrayList.add(DeviceInfo2.fromJson(array.getJSONObject(i).toString()));
                }
                List list = deviceInfo.connectDevices;
                list.clear();
                list.addAll(arrayList);
            }
        } catch (Exception e) {
            Logger.error("Exception:", e, "a");
            return null;
        }
        return deviceInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order must match the Parcel constructor exactly.
        dest.writeInt(deviceType);
        dest.writeString(nickName);
        dest.writeString(cacheImgUrl);
        dest.writeString(uniqueId);
        dest.writeString(this.address);
        dest.writeString(battery);
        dest.writeString(storage);
        dest.writeString(dlStorage);
        dest.writeParcelable(lastPosition, flags);
        dest.writeInt(virtualType);
        dest.writeInt(rssi);
        dest.writeLong(lastScanTime);
        // This uses the same version check as the reading side, so the reader never looks for a
        // list that was not written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dest.writeParcelableList(connectDevices, flags);
        }
    }

    @Override
    public String toString() {
        // Returns the text of toJson, so a serialisation error yields "{}".
        return toJson().toString();
    }

    public String getNickNameSafe() {
        return nickName != null ? nickName : "";
    }

    /** 显示名：返回 nickName（为空时自动生成默认名称）。 */
    public String getDisplayName() {
        // Falls back to a label built from the type and address when nickName is null or empty.
        return nickName != null && nickName.length() > 0
                ? nickName : AppHelper.getDeviceLabel(deviceType, address);
    }

    /**
     * 设置最后位置。
     * 已有位置时忽略 null。
     */
    public void setLocation(Location lastPosition) {
        // Accepts null only while no position is stored, so a later source without a fix cannot
        // erase a known position.
        if (lastPosition != null || this.lastPosition == null) {
            this.lastPosition = lastPosition;
        }
    }

    public boolean hasValidLocation() {
        return lastPosition != null && AppHelper.isValidLocation(lastPosition);
    }

    public void setStorage(String storage) {
        try {
            // Normalises to a whole percent: "75.6%" becomes "75%" because the int cast truncates.
            // Text that does not parse is kept unchanged, and null fails in the try and stores
            // null.
            this.storage =
                    String.format(
                            Locale.getDefault(),
                            "%d%%",
                            Integer.valueOf((int) Double.parseDouble(storage.replace("%", ""))));
        } catch (Exception unused) {
            this.storage = storage;
        }
    }

    public void setDlStorage(String dlStorage) {
        try {
            // Same normalisation as setStorage; fromJson passes "" when the key is absent, which
            // fails to parse and is stored as "".
            this.dlStorage =
                    String.format(
                            Locale.getDefault(),
                            "%d%%",
                            Integer.valueOf((int) Double.parseDouble(dlStorage.replace("%", ""))));
        } catch (Exception ignored) {
            this.dlStorage = dlStorage;
        }
    }

    public List<DeviceInfo2> getConnectDevices() {
        // Marks every entry as settingFromGW1. Entries with no deviceId get one from the shared
        // row cache, keyed by the address converted to a long, and the cache is read under its own
        // lock; the live list is returned, not a copy.
        for (DeviceInfo2 deviceInfo : connectDevices) {
            deviceInfo.settingFromGW1 = true;
            if (TextUtils.isEmpty(deviceInfo.deviceId)) {
                Logger.log("getConnectDevices: deviceId is empty.", "a");
                long key = AddressConverter.macToLong(deviceInfo.btAddress);
                ArrayMap cache = RouteDatabase.deviceByRowIdCache;
                DeviceRecord record;
                synchronized (cache) {
                    record = (DeviceRecord) cache.getOrDefault(key, null);
                }
                if (record != null) {
                    deviceInfo.deviceId = record.getDeviceId();
                    Logger.log("getConnectDevices: found device id:".concat(record.getDeviceId()), "a");
                }
            }
        }
        return connectDevices;
    }

    public JSONObject toJson() {
        List<DeviceInfo2> list = connectDevices;
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("deviceType", deviceType);
            jSONObject.put("nickName", nickName == null ? "" : nickName);
            jSONObject.put("cacheImgUrl", cacheImgUrl == null ? "" : cacheImgUrl);
            jSONObject.put("uniqueID", uniqueId == null ? "" : uniqueId);
            jSONObject.put("address", address == null ? "" : address);
            jSONObject.put("battery", battery == null ? "" : battery);
            jSONObject.put("storage", storage == null ? "" : storage);
            jSONObject.put("dlStorage", dlStorage == null ? "" : dlStorage);
            if (lastPosition != null) {
                JSONObject jSONObject2 = new JSONObject();
                jSONObject2.put("lat", lastPosition.getLatitude());
                jSONObject2.put("lng", lastPosition.getLongitude());
                jSONObject2.put("time", lastPosition.getTime());
                jSONObject.put("lastPosition", jSONObject2);
            }
            jSONObject.put("virtualType", virtualType);
            jSONObject.put("rssi", rssi);
            jSONObject.put("lastScanTime", lastScanTime);
            JSONArray jSONArray = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                JSONObject jSONObj = list.get(i).toJson();
                jSONArray.put(jSONObj);
            }
            jSONObject.put("connectDevices", jSONArray);
        } catch (Exception unused) {
            return new JSONObject();
        }
        return jSONObject;
    }

    public long getLastPositionTime() {
        if (hasValidLocation()) {
            return lastPosition.getTime();
        }
        return -1L;
    }

    /** 扫描数据年龄（秒，-1=无数据或已超时）。 */
    public long getScanAgeSeconds() {
        // With lastScanTime at 1000 and the current second at 1060 the result is 60; at 1091 the
        // gap of 91 exceeds 90, so it returns -1.
        if (lastScanTime <= 0) return -1;
        long now = System.currentTimeMillis() / 1000;
        if (now - lastScanTime > scanTimeoutSeconds) return -1;
        return now - lastScanTime;
    }

    /** RSSI（数据过期返回 -9999）。 */
    public int getRssiValue() {
        // Uses getScanAgeSeconds, so the last RSSI is shown only while the scan is at most 90
        // seconds old.
        return getScanAgeSeconds() >= 0 ? rssi : -9999;
    }

    public String getLastPositionText() {
        if (!hasValidLocation()) return "--";
        try {
            // Formats with the default locale and time zone, and a missing or invalid position
            // gives "--".
            return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(lastPosition.getTime()));
        } catch (Exception ignored) {
            return "--";
        }
    }

    public String getBatteryDisplay() {
        if (TextUtils.isEmpty(battery)) return "--%";
        // For types 12, 13 and 14 the stored value is shown raised by 10 and capped: "75%" shows
        // "< 85%", and "82%" reaches 92 and shows "< 100%"; text that fails to parse falls through
        // to the raw value.
        if (deviceType == 13 || deviceType == 12 || deviceType == 14) {
            try {
                int raw = Integer.parseInt(battery.replace("%", "").replace("<", "").trim()) + 10;
                if (raw >= 90) raw = 100;
                return String.format(Locale.getDefault(), "< %d%%", raw);
            } catch (Exception e) {
                Logger.error("Exception: ", e, "a");
            }
        }
        return battery;
    }

    /** 电量数字值 0-100（解析失败返回 -1）。 */
    public int getBatteryLevel() {
        if (TextUtils.isEmpty(battery)) return -1;
        try {
            // Same adjustment as getBatteryDisplay but returned as a number: "< 60%" on type 13
            // gives 70, while other types return the parsed value unchanged.
            int val = Integer.parseInt(battery.replace("%", "").replace("<", "").trim());
            if (deviceType == 13 || deviceType == 12 || deviceType == 14) {
                val += 10;
                if (val >= 90) val = 100;
            }
            return val;
        } catch (Exception e) {
            return -1;
        }
    }

    public String getStorageText() {
        if (TextUtils.isEmpty(storage)) return "--";
        return storage;
    }

    public String getDlStorageText() {
        if (TextUtils.isEmpty(dlStorage)) return "--";
        return dlStorage;
    }

    /** GPS 存储数字值 0-100（解析失败返回 -1）。 */
    public int getStorageLevel() {
        if (TextUtils.isEmpty(storage)) return -1;
        // Only "%" is stripped, so storage text carrying any other character gives -1.
        try { return Integer.parseInt(storage.replace("%", "")); } catch (Exception e) { return -1; }
    }

    public void removeConnectDevice(DeviceInfo2 deviceInfo2) {
        // Removes only the first entry whose address matches, ignoring case.
        for (int i = 0; i < connectDevices.size(); i++) {
            if (connectDevices.get(i).btAddress.equalsIgnoreCase(deviceInfo2.btAddress)) {
                connectDevices.remove(i);
                return;
            }
        }
    }

    public void addConnectDevice(DeviceInfo2 deviceInfo2) {
        DeviceInfo2 deviceInfo;
        // An entry with the same address is updated in place through copyFrom and keeps its list
        // position; only new addresses count against maxConnectDevices.
        for (int i = 0; i < connectDevices.size(); i++) {
            deviceInfo = connectDevices.get(i);
            if (deviceInfo.btAddress.equalsIgnoreCase(deviceInfo2.btAddress)) {
                deviceInfo.copyFrom(deviceInfo2);
                return;
            }
        }
        if (connectDevices.size() >= maxConnectDevices) {
            return;
        }
        connectDevices.add(deviceInfo2);
    }
}
