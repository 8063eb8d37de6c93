/*
 * Copies settings read from a tracker or from a GW1 gateway into that device's own
 * SharedPreferences file, and copies them back before the settings are written to the device.
 * saveDeviceSettings and saveDeviceGwSettings turn device values into the forms the settings
 * screen edits: split intervals, converted speeds, and groups of boolean keys of which one is set.
 * loadDeviceSettings and loadDeviceGwSettings start from the settings already read from the device
 * and change a field only where its key holds a value, so fields the screen never stored keep the
 * device's values. Private helpers parse the text-kept thresholds, the TX power flags, password
 * codes and Schedule JSON.
 */
package app.callback;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Range;


import com.pelvador.igotugps.R;

import org.json.JSONObject;

import app.dfu.ZaldezaDfuFeature;
import app.dfu.TrackerSettings;
import app.dfu.TrackerSettings.Period;
import app.device.DeviceInfo;
import app.device.DeviceInfo2;
import app.dralania.DeviceSettings;
import app.dralania.GtwProfile;
import ble.DeviceModel;
import log.Logger;

/**
 * Every method is static and takes a Context, which is used both to open the per-device
 * preferences file and to resolve each key name from a string resource.
 */
public abstract class DeviceSettingsWriter {

    /**
     * Fills the preferences file named by deviceInfo.uniqueId from a GW1's settings. A null
     * profile or gwSettings only logs and writes nothing. deviceInfo is read from the first log
     * line onward, so it must not be null.
     */
    public static void saveDeviceGwSettings(final Context context,
                                            final DeviceInfo deviceInfo,
                                            final GtwProfile profile,
                                            final DeviceSettings gwSettings) {
        if ((null == gwSettings) || (null == profile)) {
            Logger.log("saveDeviceGwSettings profile:" + profile + " gwSettings:" + gwSettings, "t");
            return;
        }

        Logger.log("saveDeviceGwSettings:" + deviceInfo.uniqueId + " gwSettings:" + gwSettings, "t");
        // Each device gets its own preferences file, so the same key names hold separate values
        // for every tracker or gateway.
        final SharedPreferences sharedPref = context.getSharedPreferences(deviceInfo.uniqueId, Context.MODE_PRIVATE);
        final SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();

        // The firmware version is best-effort. If reading it throws, the stored version keeps its
        // earlier value and every setting below is still written.
        try {
            final String version = profile.getRecordStore().getFwVersion();
            sharedPrefEditor.putString(context.getString(R.string.key_firmware_version), version);
        } catch (Exception e) {
        }

        // An empty or null alias falls back to the display name, so the nickname key receives a
        // value on every call that gets past the null check.
        if (!TextUtils.isEmpty(gwSettings.aliasName)) {
            sharedPrefEditor.putString(context.getString(R.string.key_nickname), gwSettings.aliasName);
            Logger.log("nickname: " + gwSettings.aliasName, "t");
        } else {
            sharedPrefEditor.putString(context.getString(R.string.key_nickname), deviceInfo.getDisplayName());
            Logger.log("nickname: " + deviceInfo.getDisplayName(), "t");
        }

        Logger.log("gwSettings.security.isEnable: " + gwSettings.security.enabled, "t");
        sharedPrefEditor.putBoolean(context.getString(R.string.key_password_switch), gwSettings.security.enabled);

        Logger.log("gwSettings.isLedEnabled: " + gwSettings.ledEnabled, "t");
        sharedPrefEditor.putBoolean(context.getString(R.string.key_led_light), gwSettings.ledEnabled);

        Logger.log("gwSettings.isButtonEnabled: " + gwSettings.btnEnabled, "t");
        sharedPrefEditor.putBoolean(context.getString(R.string.key_logging_button_control), gwSettings.btnEnabled);

        Logger.log("gwSettings.isCircularLoggingEnabled: " + gwSettings.cyclicLogEnabled, "t");
        sharedPrefEditor.putBoolean(context.getString(R.string.key_cyclic_recording), gwSettings.cyclicLogEnabled);


        Logger.log(" gwSettings.bluetoothTxPowerControl: " + gwSettings.btTxPower, "t");
        // All three TX power flags are cleared before one is set, so only one stays true. 4 and 8
        // pick their own flag, and any other value, such as 0 or -4, marks 0 dB.
        sharedPrefEditor.putBoolean(context.getString(R.string.key_bt_tx_power_0db), false);
        sharedPrefEditor.putBoolean(context.getString(R.string.key_bt_tx_power_plus_4db), false);
        sharedPrefEditor.putBoolean(context.getString(R.string.key_bt_tx_power_plus_8db), false);
        // The raw power is also stored under the GW1 key just below, and loadDeviceGwSettings
        // reads that raw value rather than these flags, so a power such as 2 comes back unchanged.
        switch (gwSettings.btTxPower) {
            case 4:
                sharedPrefEditor.putBoolean(context.getString(R.string.key_bt_tx_power_plus_4db), true);
                break;
            case 8:
                sharedPrefEditor.putBoolean(context.getString(R.string.key_bt_tx_power_plus_8db), true);
                break;
            default:
                sharedPrefEditor.putBoolean(context.getString(R.string.key_bt_tx_power_0db), true);
                break;
        }
        // only for gw1
        sharedPrefEditor.putInt(context.getString(R.string.key_bt_tx_power_gw1), gwSettings.btTxPower);

        Logger.log("gwSettings.isBluetoothLongRangeEnabled: " + gwSettings.btAdvInterval, "t");
        // The advertising interval goes under the same broadcast interval key that the tracker
        // path writes, and both load methods read it back as an int.
        sharedPrefEditor.putInt(context.getString(R.string.key_bt_broadcast_interval), gwSettings.btAdvInterval);

        Logger.log("gwSettings.goodBatteryThreshold: " + gwSettings.minBatteryG, "t");
        // The G threshold is stored under the medium key and the M threshold under the low key,
        // and both load methods read them back in the same pairing.
        sharedPrefEditor.putInt(context.getString(R.string.key_battery_medium_threshold), gwSettings.minBatteryG);

        Logger.log("gwSettings.mediumBatteryThreshold: " + gwSettings.minBatteryM, "t");
        sharedPrefEditor.putInt(context.getString(R.string.key_battery_low_threshold), gwSettings.minBatteryM);

        Logger.log("gwSettings.downloadThresholdInterval: " + gwSettings.dlThldInterval, "t");
        // The six download thresholds are kept as decimal strings rather than ints, which is why
        // loadDeviceGwSettings parses them with loadInt. For example, an RSSI of -70 is stored as
        // "-70".
        sharedPrefEditor.putString(context.getString(R.string.key_gw1_downloadThresholdInterval), String.valueOf(gwSettings.dlThldInterval));

        Logger.log("gwSettings.downloadThresholdRssiNormal: " + gwSettings.dlThldRssiNormal, "t");
        sharedPrefEditor.putString(context.getString(R.string.key_gw1_downloadThresholdRssiNormal), String.valueOf(gwSettings.dlThldRssiNormal));

        Logger.log("gwSettings.downloadThresholdRssiCoded: " + gwSettings.dlThldRssiCoded, "t");
        sharedPrefEditor.putString(context.getString(R.string.key_gw1_downloadThresholdRssiCoded), String.valueOf(gwSettings.dlThldRssiCoded));

        Logger.log("gwSettings.downloadThresholdBattery: " + gwSettings.dlThldBattery, "t");
        sharedPrefEditor.putString(context.getString(R.string.key_gw1_downloadThresholdBattery), String.valueOf(gwSettings.dlThldBattery));

        Logger.log("gwSettings.downloadThresholdMinBlocks: " + gwSettings.dlThldMinBlocks, "t");
        sharedPrefEditor.putString(context.getString(R.string.key_gw1_downloadThresholdMinBlocks), String.valueOf(gwSettings.dlThldMinBlocks));

        Logger.log("gwSettings.downloadThresholdMaxBlocks: " + gwSettings.dlThldMaxBlocks, "t");
        sharedPrefEditor.putString(context.getString(R.string.key_gw1_downloadThresholdMaxBlocks), String.valueOf(gwSettings.dlThldMaxBlocks));

        // collection only for gw1
        sharedPrefEditor.putBoolean(context.getString(R.string.key_gw1_collect_by_device), gwSettings.wishlist.targetAll);
        // The manual key is always the inverse of the by-device key, so the screen sees the two as
        // a pair with only one on. Only the by-device key is read back.
        sharedPrefEditor.putBoolean(context.getString(R.string.key_gw1_collect_manual), !gwSettings.wishlist.targetAll);
        sharedPrefEditor.putBoolean(context.getString(R.string.key_gw1_collect_gt), gwSettings.gt600bSupported);

        // common password enabled
        if (gwSettings.wishlist.secretAll != null) {
            // With a common secret, the stored password is the number SecCode returns, written as
            // decimal text. loadDeviceGwSettings parses that text back with Long.parseLong.
            sharedPrefEditor.putBoolean(context.getString(R.string.key_gw1_common_pwd_enable), true);
            final long password = gwSettings.wishlist.secretAll.SecCode();
            sharedPrefEditor.putString(context.getString(R.string.key_gw1_common_pwd), String.valueOf(password));
        } else {
            sharedPrefEditor.putBoolean(context.getString(R.string.key_gw1_common_pwd_enable), false);
            // With no common secret, the text is cleared and the switch is turned off. On load,
            // either of these leaves secretAll null.
            sharedPrefEditor.putString(context.getString(R.string.key_gw1_common_pwd), "");
        }

        // apply() changes the in-memory preferences at once and writes the file in the background.
        // Nothing put above is stored unless this line is reached.
        sharedPrefEditor.apply();
    }


    /**
     * Fills the preferences file named deviceName from a tracker's settings. It converts the
     * logging interval, the smart tracking speed and the Bluetooth mode into the forms the screen
     * edits. A null profile or gtSettings only logs and writes nothing.
     */
    public static void saveDeviceSettings(final Context context,
                                          final String deviceName,
                                          final ZaldezaDfuFeature profile,
                                          final TrackerSettings gtSettings) {
        if ((null == gtSettings) || (null == profile)) {
            Logger.log("saveDeviceSettings profile:" + profile + " gtSettings:" + gtSettings, "t");
            return;
        }

        Logger.log("saveDeviceSettings:" + deviceName + " gtSettings:" + gtSettings, "t");
        final SharedPreferences sharedPref = context.getSharedPreferences(deviceName, Context.MODE_PRIVATE);
        final SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();

        // As on the GW1 path, a failure while reading the firmware version keeps the stored
        // version and does not stop the rest of the method.
        try {
            final String version = profile.getDeviceInfo().getFwVersion();
            sharedPrefEditor.putString(context.getString(R.string.key_firmware_version), version);
        } catch (Exception e) {
        }

        // Unlike the GW1 path, there is no display name fallback here. A null alias removes the
        // nickname key, because Editor.putString treats null as a removal.
        sharedPrefEditor.putString(context.getString(R.string.key_nickname), gtSettings.aliasName);
        Logger.log("nickname: " + gtSettings.aliasName, "t");

        Logger.log("gtSettings.security.isEnable: " + gtSettings.security.enabled, "t");
        sharedPrefEditor.putBoolean(context.getString(R.string.key_password_switch), gtSettings.security.enabled);

        int logIntervalMin = 0;
        int logIntervalSec = 0;
        // The interval in seconds is split into minutes and remaining seconds. 135 s gives 2 min
        // and 15 s, while -30 s gives 0 and -30, and the clamp then turns the -30 into 0.
        try {
            // 轉換為分鐘和秒
            logIntervalMin = gtSettings.logInterval / 60;
            logIntervalSec = gtSettings.logInterval % 60;

            // 確保分鐘和秒不小於 0
            if (logIntervalMin < 0) logIntervalMin = 0;
            if (logIntervalSec < 0) logIntervalSec = 0;

        } catch (Exception e) {
            Logger.error("Exception: ", e, "t");
            // If anything in the split throws, the seconds fall back to 10 and the minutes keep
            // the value they had reached.
            logIntervalSec = 10;
        }
        Logger.log("logIntervalMin: " + logIntervalMin + " logging_interval_sec: " + logIntervalSec, "t");
        // On G2S and G6S the min and sec keys hold hours and minutes. Example: 5400 s gives 1 h
        // and 30 min; 3600 s gives 1 h and 0 min. Below one hour the minutes are at least 1.
        if (profile.session.type == DeviceModel.G2S || profile.session.type == DeviceModel.G6S) {
            // 轉換為小時和分鐘
            int totalSeconds = gtSettings.logInterval;
            // Seconds beyond whole minutes are dropped. For example, 7290 s gives 2 hours with 90
            // s left over, which gives 1 minute, and the last 30 s are lost.
            int hours = totalSeconds / 3600;
            totalSeconds -= hours * 3600;
            int logIntervalMinNew = totalSeconds / 60;

            // 不足一小時時確保分鐘至少為 1
            if (hours <= 0 && logIntervalMinNew <= 0) logIntervalMinNew = 1;
            sharedPrefEditor.putInt(context.getString(R.string.key_logging_interval_min), hours); //顯示小時
            // logIntervalSec now carries minutes into the sec key written after the branch, so for
            // these two models that key never holds seconds.
            logIntervalSec = logIntervalMinNew; //顯示分鐘
        }
        else {
            sharedPrefEditor.putInt(context.getString(R.string.key_logging_interval_min), logIntervalMin);
        }
        sharedPrefEditor.putInt(context.getString(R.string.key_logging_interval_sec), logIntervalSec);

        sharedPrefEditor.putBoolean(context.getString(R.string.key_smart_tracking), gtSettings.smartTracking.enabled);
        // The distance unit is read from the file as it is before this edit is applied. "0" or a
        // missing key means metric.
        final String unit = sharedPref.getString(context.getString(R.string.key_distance_unit), "0");
        final boolean isMetric = unit.equals("0");
        int velocity = 0;
        if (isMetric) {
            // The device value is divided by 100000 and multiplied by 3600. For metric, 0.5 is
            // added and the result is cut to an int: 2778 gives 100.008, stored as 100. The
            // imperial branch multiplies by 0.621371 without the 0.5, so 2778 gives 62.14, stored
            // as 62.
            velocity = (int)(gtSettings.smartTracking.velocity / 100000.0 * 3600 + 0.5);
        } else {
            velocity = (int)((gtSettings.smartTracking.velocity / 100000.0) * 3600 * 0.621371);
        }
        sharedPrefEditor.putInt(context.getString(R.string.key_smart_tracking_velocity), velocity);
        // The smart tracking interval is stored as the device reports it, with no unit conversion.
        sharedPrefEditor.putInt(context.getString(R.string.key_smart_tracking_interval), gtSettings.smartTracking.interval);
        Logger.log("smartTracking: " + gtSettings.smartTracking, "t");

        sharedPrefEditor.putBoolean(context.getString(R.string.key_cyclic_recording), gtSettings.cyclicLogEnabled);
        Logger.log("isCircularLoggingEnabled: " + gtSettings.cyclicLogEnabled, "t");

        sharedPrefEditor.putBoolean(context.getString(R.string.key_motion_sensor), gtSettings.gSensorEnabled);
        Logger.log("isMotionSensorEnabled: " + gtSettings.gSensorEnabled, "t");

        sharedPrefEditor.putBoolean(context.getString(R.string.key_led_light), gtSettings.ledEnabled);
        Logger.log("isLedEnabled: " + gtSettings.ledEnabled, "t");

        // The high accuracy switch holds the tracker's btKeepAlive flag.
        sharedPrefEditor.putBoolean(context.getString(R.string.key_high_accuracy), gtSettings.btKeepAlive);
        Logger.log("highAccuracy: " + gtSettings.btKeepAlive, "t");

        // Manual control and schedule control are stored as inverses of the same schedule.enabled
        // flag, so only one of the two is ever on.
        sharedPrefEditor.putBoolean(context.getString(R.string.key_logging_manual_control), !gtSettings.schedule.enabled);
        Logger.log("manual_control: " + !gtSettings.schedule.enabled, "t");

        sharedPrefEditor.putBoolean(context.getString(R.string.key_always_on_when_charging), gtSettings.gpsOnCharging);
        Logger.log("isGpsOnChargingEnabled: " + gtSettings.gpsOnCharging, "t");

        sharedPrefEditor.putBoolean(context.getString(R.string.key_logging_schedule_control), gtSettings.schedule.enabled);
        Logger.log("schedule.isEnabled : " + gtSettings.schedule.enabled, "t");

        // The Schedule JSON already stored is the base. Its parsed table is updated in place with
        // the device's start time, time zone and day periods, then written back. If anything
        // outside the inner try throws, the schedule key keeps its old text.
        final String scheduleLogging = sharedPref.getString(context.getString(R.string.key_schedule_logging), "");
        final Schedule table;
        try {
            table = Schedule.fromJson(scheduleLogging);
            try {
                // The start time is stored in seconds, so a Date at 1000000 ms becomes 1000. If
                // this throws, only the start fields are skipped, and the time zone and periods
                // are still copied.
                table.startTime = gtSettings.schedule.startTime.getTime() / 1000;
                table.startTimeInDst = gtSettings.schedule.startTimeDST ? 1 : 0;
                Logger.log("table.mStartTime: " + table.startTime + " mStartTimeInDST:" + table.startTimeInDst, "t");
            } catch (Exception e2) {
                Logger.log("Exception: " + e2, "t");
            }
            table.timeZoneOffsetSeconds = gtSettings.schedule.tzOffset;
            Logger.log("table.mTimeZoneOffsetSeconds: " + table.timeZoneOffsetSeconds, "t");
            // Days run from 0 to 6. A day whose periods come back null keeps the segments it
            // already had in the stored table.
            for (int pos = 0; pos < 7; pos++) {
                final Period[] periods = gtSettings.schedule.getDayPeriods(pos);
                if (null != periods) {
                    table.setDaySegments(pos, periods);
                }
            }
            sharedPrefEditor.putString(context.getString(R.string.key_schedule_logging), table.toString());
            Logger.log("schedule_logging: " + table.toString(), "t");
        } catch (Exception e) {
            Logger.error("Exception:", e, "t");
        }

        // BT 模式只能選一種，這邊先全部設為 false
        sharedPrefEditor.putBoolean(context.getString(R.string.key_bt_always_off), false);
        sharedPrefEditor.putBoolean(context.getString(R.string.key_bt_always_on), false);
        sharedPrefEditor.putBoolean(context.getString(R.string.key_bt_manual_control), false);
        sharedPrefEditor.putBoolean(context.getString(R.string.key_bt_schedule_control), false);
        // The Bluetooth mode is derived in three ways. An enabled BT schedule with no non-empty
        // period is "always off". An enabled schedule with any period is "schedule control". A
        // disabled schedule is "always on" or "manual", chosen by btAlwaysOn. loadDeviceSettings
        // turns these four keys back into the same fields.
        final TrackerSettings.Schedule scheduleBT = gtSettings.btSchedule;
        int btKey = 0;
        if (scheduleBT.enabled) {
            // BT Always OFF 判斷
            boolean isAlwaysOff = true;
            // The scan needs only one non-empty period, so both loops break at the first one
            // found. It reads 7 days by 4 slots, so periods must hold at least that many entries,
            // and none of them may be null.
            for (int day = 0; day < 7; day++) {
                for (int idx = 0; idx < 4; idx++) {
                    Period period = scheduleBT.periods[day][idx];
                    if (!period.isEmpty()) {
                        isAlwaysOff = false;
                        break;
                    }
                }
                if (!isAlwaysOff) {
                    break;
                }
            }

            if (isAlwaysOff) {
                Logger.log("BT Always OFF", "t");
                btKey = R.string.key_bt_always_off;
                sharedPrefEditor.putBoolean(context.getString(btKey), true);
            } else {
                Logger.log("BT enabled by schedule", "t");
                sharedPrefEditor.putBoolean(context.getString(R.string.key_bt_schedule_control), true);
                // As with the logging schedule, the stored BT table is updated in place. A failure
                // leaves key_schedule_bt as it was, but the schedule control flag above stays set.
                final String scheduleBTLogging = sharedPref.getString(context.getString(R.string.key_schedule_bt), "");
                try {
                    final Schedule tableBT = Schedule.fromJson(scheduleBTLogging);
                    try {
                        tableBT.startTime = scheduleBT.startTime.getTime() / 1000;
                        tableBT.startTimeInDst = scheduleBT.startTimeDST ? 1 : 0;
                        Logger.log("tableBT.mStartTime:" + tableBT.startTime + " mStartTimeInDST:" + tableBT.startTimeInDst, "t");
                    } catch (Exception e2) {
                        Logger.log("Exception: " + e2, "t");
                    }
                    tableBT.timeZoneOffsetSeconds = scheduleBT.tzOffset;
                    Logger.log("tableBT.mTimeZoneOffsetSeconds: " + tableBT.timeZoneOffsetSeconds, "t");
                    for (int pos = 0; pos < 7; pos++) {
                        final Period[] periods = scheduleBT.getDayPeriods(pos);
                        if (null != periods) {
                            tableBT.setDaySegments(pos, periods);
                        }
                    }
                    sharedPrefEditor.putString(context.getString(R.string.key_schedule_bt), tableBT.toString());
                    Logger.log("schedule_bt: " + tableBT.toString(), "t");
                } catch (Exception e) {
                    Logger.error("Exception: ", e, "t");
                }
            }
        } else {
            if (gtSettings.btAlwaysOn) {
                btKey = R.string.key_bt_always_on;
            } else {
                btKey = R.string.key_bt_manual_control;
            }
            sharedPrefEditor.putBoolean(context.getString(btKey), true);
        }

        // The tracker's advertising interval shares its key with the GW1 path.
        sharedPrefEditor.putInt(context.getString(R.string.key_bt_broadcast_interval), gtSettings.btAdvInterval);
        sharedPrefEditor.putBoolean(context.getString(R.string.key_last_location), gtSettings.posAdvEnabled);
        Logger.log(" gtSettings.isPositionAdvertisable: " + gtSettings.posAdvEnabled, "t");

        // The no-discoverable key stores the inverse of gpsEnabled, and loadDeviceSettings inverts
        // it back. The log line prints gpsEnabled itself.
        sharedPrefEditor.putBoolean(context.getString(R.string.key_no_discoverable), !gtSettings.gpsEnabled);
        Logger.log(" gtSettings.isBluetoothDiscoverable: " + gtSettings.gpsEnabled, "t");

        sharedPrefEditor.putBoolean(context.getString(R.string.key_bt_tx_power_0db), false);
        sharedPrefEditor.putBoolean(context.getString(R.string.key_bt_tx_power_plus_4db), false);
        sharedPrefEditor.putBoolean(context.getString(R.string.key_bt_tx_power_plus_8db), false);
        // This uses the same one-of-three flags as the GW1 path, but the tracker keeps only the
        // flags, and loadTxPower maps them back to 8, 4 or 0.
        int btkey = R.string.key_bt_tx_power_0db;
        switch (gtSettings.btTxPower) {
            case 4:
                btkey = R.string.key_bt_tx_power_plus_4db;
                break;
            case 8:
                btkey = R.string.key_bt_tx_power_plus_8db;
                break;
            default:
                break;
        }
        sharedPrefEditor.putBoolean(context.getString(btkey), true);
        Logger.log(" gtSettings.bluetoothTxPowerControl: " + gtSettings.btTxPower, "t");

        // 組建 JSONObject 來儲存範圍
        final Range<Float> chargingTemp = gtSettings.chargingTemp;
        // If the range is null, getLower throws inside the try and the object stays empty, so "{}"
        // is stored. loadDeviceSettings then fails to read min and keeps the device's range.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("min", chargingTemp.getLower());
            jsonObject.put("max", chargingTemp.getUpper());
        } catch (Exception ignored) {
        }
        Logger.log(" gtSettings.key_charging_temperature_limit: " + jsonObject, "t");
        // 儲存為字串
        sharedPrefEditor.putString(context.getString(R.string.key_charging_temperature_limit), jsonObject.toString());

        // The battery thresholds use the same medium and low keys as the GW1 path. The two
        // intervals used at medium and low battery are tracker-only keys.
        sharedPrefEditor.putInt(context.getString(R.string.key_battery_medium_threshold), gtSettings.minBatteryG);
        sharedPrefEditor.putInt(context.getString(R.string.key_battery_low_threshold), gtSettings.minBatteryM);
        sharedPrefEditor.putInt(context.getString(R.string.key_battery_medium_interval), gtSettings.logIntervalM);
        sharedPrefEditor.putInt(context.getString(R.string.key_battery_low_interval), gtSettings.logIntervalL);

        sharedPrefEditor.apply();
    }

    /**
     * Writes only the firmware version key and leaves every other key in that device's file
     * unchanged.
     */
    public static void saveFirmwareVersion(final Context context,
                                           final String deviceName,
                                           final String version) {
        final SharedPreferences sharedPref = context.getSharedPreferences(deviceName, Context.MODE_PRIVATE);
        final SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putString(context.getString(R.string.key_firmware_version), version);
        sharedPrefEditor.apply();
    }

    /**
     * Up to 3540 s (59 min), the text is in whole minutes; above that it is in whole hours with
     * the remainder dropped. 90 s gives 1 min, and both 3600 s and 5400 s give 1 hour. 3550 s
     * gives 0 hours.
     */
    public static String formatLoggingInterval(final Context context,
                                               final int second) {
        final String strValue;
        if (second <= 3540) {
            strValue = "" + (second / 60) + " " + context.getString(R.string.str_unit_mins);
        } else {
            strValue = "" + (second / 3600) + " " + context.getString(R.string.str_unit_hour);
        }
        return strValue;
    }

    /**
     * The way back: the values the settings screen keeps in the device's preferences file (the
     * keys saveDeviceSettings fills) are put into the settings read from the tracker, so that
     * writing them sends the user's choices and keeps what the screen does not show.
     */
    public static void loadDeviceSettings(final Context context,
                                          final String deviceName,
                                          final ZaldezaDfuFeature profile,
                                          final TrackerSettings gtSettings) {
        // Each getter is given the field's current value as its default, so a key that was never
        // written leaves that field as read from the device.
        final SharedPreferences sharedPref = context.getSharedPreferences(deviceName, Context.MODE_PRIVATE);
        gtSettings.aliasName = sharedPref.getString(context.getString(R.string.key_nickname), gtSettings.aliasName);
        gtSettings.security.enabled = sharedPref.getBoolean(context.getString(R.string.key_password_switch), gtSettings.security.enabled);
        loadPassword(context, sharedPref, gtSettings.security);
        // A value of -1 marks a missing key. The interval changes only when both keys are present.
        final int min = sharedPref.getInt(context.getString(R.string.key_logging_interval_min), -1);
        final int sec = sharedPref.getInt(context.getString(R.string.key_logging_interval_sec), -1);
        // Traces: for G2S, min 1 and sec 30 give 3600 + 1800 = 5400 s, and min 0 and sec 0 give 60
        // s. For other models, min 2 and sec 15 give 135 s.
        if (min >= 0 && sec >= 0) {
            // G2S and G6S keep hours and minutes in the two keys
            final boolean hours = profile.session.type == DeviceModel.G2S || profile.session.type == DeviceModel.G6S;
            // below one hour the minutes are at least 1, as the minutes row allows (1..59)
            gtSettings.logInterval = hours ? min * 3600 + (min > 0 ? sec : Math.max(sec, 1)) * 60 : min * 60 + sec;
        }
        gtSettings.smartTracking.enabled = sharedPref.getBoolean(context.getString(R.string.key_smart_tracking), gtSettings.smartTracking.enabled);
        // Shown speeds go back to device units. 100 km/h gives 100 × 100000 / 3600 + 0.5 =
        // 2778.28, stored as 2778. 62 mph first becomes 99.78 km/h, then 2771.65 + 0.5, stored as
        // 2772.
        final int speed = sharedPref.getInt(context.getString(R.string.key_smart_tracking_velocity), -1);
        if (speed >= 0) {
            final boolean isMetric = sharedPref.getString(context.getString(R.string.key_distance_unit), "0").equals("0");
            gtSettings.smartTracking.velocity = (int) ((isMetric ? speed : speed / 0.621371) * 100000.0 / 3600 + 0.5);
        }
        gtSettings.smartTracking.interval = sharedPref.getInt(context.getString(R.string.key_smart_tracking_interval), gtSettings.smartTracking.interval);
        gtSettings.cyclicLogEnabled = sharedPref.getBoolean(context.getString(R.string.key_cyclic_recording), gtSettings.cyclicLogEnabled);
        gtSettings.gSensorEnabled = sharedPref.getBoolean(context.getString(R.string.key_motion_sensor), gtSettings.gSensorEnabled);
        gtSettings.ledEnabled = sharedPref.getBoolean(context.getString(R.string.key_led_light), gtSettings.ledEnabled);
        gtSettings.btKeepAlive = sharedPref.getBoolean(context.getString(R.string.key_high_accuracy), gtSettings.btKeepAlive);
        gtSettings.gpsOnCharging = sharedPref.getBoolean(context.getString(R.string.key_always_on_when_charging), gtSettings.gpsOnCharging);
        gtSettings.schedule.enabled = sharedPref.getBoolean(context.getString(R.string.key_logging_schedule_control), gtSettings.schedule.enabled);
        // The periods are rebuilt with the logInterval loaded above, so this line must stay after
        // that step. An empty key leaves the device's periods as they are.
        loadSchedule(sharedPref.getString(context.getString(R.string.key_schedule_logging), ""), gtSettings.schedule, gtSettings.logInterval);
        // The BT mode keys are read only when the always-on key exists, and saveDeviceSettings
        // writes that key on each call that gets past its null check. Without it, btAlwaysOn and
        // btSchedule stay as read from the device.
        if (sharedPref.contains(context.getString(R.string.key_bt_always_on))) {
            final boolean alwaysOff = sharedPref.getBoolean(context.getString(R.string.key_bt_always_off), false);
            gtSettings.btAlwaysOn = sharedPref.getBoolean(context.getString(R.string.key_bt_always_on), false);
            // Both "always off" and "schedule control" enable the BT schedule. Only "schedule
            // control" loads periods, and it passes an interval of 0.
            gtSettings.btSchedule.enabled = alwaysOff || sharedPref.getBoolean(context.getString(R.string.key_bt_schedule_control), false);
            if (alwaysOff) {
                // an enabled BT schedule without periods is "always off"
                gtSettings.btSchedule.reset();
                gtSettings.btSchedule.enabled = true;
            } else if (gtSettings.btSchedule.enabled) {
                loadSchedule(sharedPref.getString(context.getString(R.string.key_schedule_bt), ""), gtSettings.btSchedule, 0);
            }
        }
        gtSettings.btAdvInterval = sharedPref.getInt(context.getString(R.string.key_bt_broadcast_interval), gtSettings.btAdvInterval);
        gtSettings.posAdvEnabled = sharedPref.getBoolean(context.getString(R.string.key_last_location), gtSettings.posAdvEnabled);
        // The key is stored inverted, so the default passed in is the inverse of the current
        // value, and the result is inverted back.
        gtSettings.gpsEnabled = !sharedPref.getBoolean(context.getString(R.string.key_no_discoverable), !gtSettings.gpsEnabled);
        gtSettings.btTxPower = loadTxPower(context, sharedPref, gtSettings.btTxPower);
        // A missing key parses to "{}", and getDouble then throws, so chargingTemp keeps the range
        // read from the device.
        try {
            final JSONObject temp = new JSONObject(sharedPref.getString(context.getString(R.string.key_charging_temperature_limit), "{}"));
            gtSettings.chargingTemp = new Range<>((float) temp.getDouble("min"), (float) temp.getDouble("max"));
        } catch (Exception ignored) {
        }
        gtSettings.minBatteryG = sharedPref.getInt(context.getString(R.string.key_battery_medium_threshold), gtSettings.minBatteryG);
        gtSettings.minBatteryM = sharedPref.getInt(context.getString(R.string.key_battery_low_threshold), gtSettings.minBatteryM);
        gtSettings.logIntervalM = sharedPref.getInt(context.getString(R.string.key_battery_medium_interval), gtSettings.logIntervalM);
        gtSettings.logIntervalL = sharedPref.getInt(context.getString(R.string.key_battery_low_interval), gtSettings.logIntervalL);
        Logger.log("loadDeviceSettings:" + deviceName + " gtSettings:" + gtSettings, "t");
    }

    /**
     * The same way back for the GW1 (the keys saveDeviceGwSettings fills).
     */
    public static void loadDeviceGwSettings(final Context context,
                                            final DeviceInfo deviceInfo,
                                            final DeviceSettings gwSettings) {
        // This opens the same file, named by uniqueId, that saveDeviceGwSettings fills.
        final SharedPreferences sharedPref = context.getSharedPreferences(deviceInfo.uniqueId, Context.MODE_PRIVATE);
        gwSettings.aliasName = sharedPref.getString(context.getString(R.string.key_nickname), gwSettings.aliasName);
        gwSettings.security.enabled = sharedPref.getBoolean(context.getString(R.string.key_password_switch), gwSettings.security.enabled);
        loadPassword(context, sharedPref, gwSettings.security);
        gwSettings.ledEnabled = sharedPref.getBoolean(context.getString(R.string.key_led_light), gwSettings.ledEnabled);
        gwSettings.btnEnabled = sharedPref.getBoolean(context.getString(R.string.key_logging_button_control), gwSettings.btnEnabled);
        gwSettings.cyclicLogEnabled = sharedPref.getBoolean(context.getString(R.string.key_cyclic_recording), gwSettings.cyclicLogEnabled);
        // The raw power under the GW1 key is used here, not the three shared flags.
        gwSettings.btTxPower = sharedPref.getInt(context.getString(R.string.key_bt_tx_power_gw1), gwSettings.btTxPower);
        gwSettings.btAdvInterval = sharedPref.getInt(context.getString(R.string.key_bt_broadcast_interval), gwSettings.btAdvInterval);
        gwSettings.minBatteryG = sharedPref.getInt(context.getString(R.string.key_battery_medium_threshold), gwSettings.minBatteryG);
        gwSettings.minBatteryM = sharedPref.getInt(context.getString(R.string.key_battery_low_threshold), gwSettings.minBatteryM);
        gwSettings.dlThldInterval = loadInt(context, sharedPref, R.string.key_gw1_downloadThresholdInterval, gwSettings.dlThldInterval);
        gwSettings.dlThldRssiNormal = loadInt(context, sharedPref, R.string.key_gw1_downloadThresholdRssiNormal, gwSettings.dlThldRssiNormal);
        gwSettings.dlThldRssiCoded = loadInt(context, sharedPref, R.string.key_gw1_downloadThresholdRssiCoded, gwSettings.dlThldRssiCoded);
        gwSettings.dlThldBattery = loadInt(context, sharedPref, R.string.key_gw1_downloadThresholdBattery, gwSettings.dlThldBattery);
        gwSettings.dlThldMinBlocks = loadInt(context, sharedPref, R.string.key_gw1_downloadThresholdMinBlocks, gwSettings.dlThldMinBlocks);
        gwSettings.dlThldMaxBlocks = loadInt(context, sharedPref, R.string.key_gw1_downloadThresholdMaxBlocks, gwSettings.dlThldMaxBlocks);
        // by device: every tracker (with the common password); manual: the screen's tracker list
        gwSettings.wishlist.targetAll = sharedPref.getBoolean(context.getString(R.string.key_gw1_collect_by_device), gwSettings.wishlist.targetAll);
        // targets is cleared on every call. With by-device collection on, it stays empty.
        // Otherwise, every device in deviceInfo.connectDevices is added with its Bluetooth address
        // and a code.
        gwSettings.wishlist.targets.clear();
        if (!gwSettings.wishlist.targetAll) {
            for (DeviceInfo2 target : deviceInfo.connectDevices) {
                // the list keeps the CRC32 of a password as decimal text (an XML import keeps it as read)
                long secret = 0;
                // A device whose password is switched off gets code 0. Text that parses as a long
                // is taken as the code itself, and any other text is hashed with crcOf.
                if (target.enablePassword) {
                    try {
                        secret = Long.parseLong(target.password);
                    } catch (NumberFormatException e) {
                        secret = TrackerSettings.Secret.crcOf(target.password);
                    }
                }
                gwSettings.wishlist.targets.add(new DeviceSettings.Target(secret, target.btAddress));
            }
        }
        gwSettings.gt600bSupported = sharedPref.getBoolean(context.getString(R.string.key_gw1_collect_gt), gwSettings.gt600bSupported);
        // secretAll changes only when the enable key exists. A switched-off or empty password sets
        // it to null, and text that is not a number makes Long.parseLong throw out of this method.
        if (sharedPref.contains(context.getString(R.string.key_gw1_common_pwd_enable))) {
            final String password = sharedPref.getString(context.getString(R.string.key_gw1_common_pwd), "");
            final boolean enabled = sharedPref.getBoolean(context.getString(R.string.key_gw1_common_pwd_enable), false);
            // the screen keeps the CRC32 of the password as decimal text
            gwSettings.wishlist.secretAll = enabled && !TextUtils.isEmpty(password) ? new TrackerSettings.Secret(Long.parseLong(password)) : null;
        }
        Logger.log("loadDeviceGwSettings:" + deviceInfo.uniqueId + " gwSettings:" + gwSettings, "t");
    }

    // with the switch on, the typed password is sent as the code unlockDevice sends for it
    private static void loadPassword(final Context context, final SharedPreferences sharedPref, final TrackerSettings.Security security) {
        // The code is crcOf of the typed text. With the switch off or no text typed, the security
        // code keeps the value read from the device.
        final String password = sharedPref.getString(context.getString(R.string.key_password_enter), "");
        if (security.enabled && !TextUtils.isEmpty(password)) {
            security.setCode(TrackerSettings.Secret.crcOf(password));
        }
    }

    // a schedule kept as Schedule JSON replaces the periods of the device's schedule
    private static void loadSchedule(final String json, final TrackerSettings.Schedule schedule, final int interval) {
        // An empty or missing JSON string leaves the schedule exactly as read from the device.
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            // fromJson runs before reset(), so JSON that cannot be parsed leaves the schedule
            // unchanged. reset() clears enabled too, which is why that flag is saved first and put
            // back.
            final Schedule table = Schedule.fromJson(json);
            final boolean enabled = schedule.enabled;
            schedule.reset();
            schedule.enabled = enabled;
            // The table keeps seconds and Date takes milliseconds, so 1000 s becomes 1000000 ms.
            schedule.startTime = new java.util.Date(table.startTime * 1000);
            schedule.startTimeDST = table.startTimeInDst != 0;
            schedule.tzOffset = table.timeZoneOffsetSeconds;
            for (int day = 0; day < 7; day++) {
                // getDaySegments receives the interval to use. The logging schedule passes
                // logInterval and the BT schedule passes 0.
                for (Period period : table.getDaySegments(day, interval)) {
                    schedule.addPeriod(day, period);
                }
            }
        } catch (Exception e) {
            Logger.error("Exception: ", e, "t");
        }
    }

    /**
     * The flags are checked from 8 dB down, so if more than one is true the highest wins. With
     * none set, the current power is returned.
     */
    private static int loadTxPower(final Context context, final SharedPreferences sharedPref, final int current) {
        if (sharedPref.getBoolean(context.getString(R.string.key_bt_tx_power_plus_8db), false)) {
            return 8;
        }
        if (sharedPref.getBoolean(context.getString(R.string.key_bt_tx_power_plus_4db), false)) {
            return 4;
        }
        return sharedPref.getBoolean(context.getString(R.string.key_bt_tx_power_0db), false) ? 0 : current;
    }

    // the download thresholds are kept as text
    private static int loadInt(final Context context, final SharedPreferences sharedPref, final int key, final int current) {
        // A missing key returns the current value as text, which parses back to itself, and text
        // that is not a number also yields the current value. For example, "-70" gives -70.
        try {
            return Integer.parseInt(sharedPref.getString(context.getString(key), String.valueOf(current)));
        } catch (NumberFormatException e) {
            return current;
        }
    }

}
