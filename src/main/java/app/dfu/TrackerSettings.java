/*
 * Holds a tracker's configuration as mutable public fields with defaults, plus nested value types
 * for smart tracking, a security code and schedules. Each Schedule keeps a 7-by-4 grid of Period
 * slots. addPeriod passes a period to mergePeriod, which relabels and bounds it to a slot's base
 * with withBase and normalize, then stores it or joins it to an overlapping or adjacent slot with
 * an equal Interval. toJson writes the settings and calls each nested object's own toJson, while
 * toString gives a shorter log form.
 */
package app.dfu;

import android.text.TextUtils;
import android.util.Range;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.TimeZone;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

import app.common.TimeBase;
import app.pedometer.AddressConverter;
import bitset.ConfigMarker;

public final class TrackerSettings implements ConfigMarker {
    public int logInterval;
    public boolean ledEnabled;
    public boolean btnEnabled;
    public boolean debugEnabled;
    public boolean powerSaveEnabled;
    public boolean dualModeEnabled;
    public boolean cyclicLogEnabled;
    public boolean gSensorEnabled;
    public boolean gpsOnCharging;
    public boolean gpsEnabled;
    public boolean posAdvEnabled;
    public boolean btLongRange;
    public int btAdvInterval;
    public int btTxPower;
    public String aliasName;
    /**
     * The four nested objects are final and created by the constructor, so toJson calls into them
     * without null checks.
     */
    public final SmartTracking smartTracking;
    public final Security security;
    public final Schedule schedule;
    public final Schedule btSchedule;
    /**
     * Not final and may be replaced or set to null; toJson then writes 0 for both bounds.
     */
    public Range<Float> chargingTemp;
    public int logIntervalM;
    public int logIntervalL;
    public boolean btAlwaysOn;
    public int btAdvIntervalM;
    public int btAdvIntervalL;
    public int minBatteryG;
    public int minBatteryM;
    public boolean btKeepAlive;

    /**
     * Fields not set here keep Java defaults: debugEnabled, dualModeEnabled, cyclicLogEnabled,
     * gpsOnCharging, btLongRange and btAlwaysOn are false, and btTxPower is 0.
     */
    public TrackerSettings() {
        this.logInterval = 3;
        this.ledEnabled = true;
        this.btnEnabled = true;
        this.powerSaveEnabled = true;
        this.gSensorEnabled = true;
        this.gpsEnabled = true;
        this.posAdvEnabled = true;
        this.btAdvInterval = 1;
        this.aliasName = "";
        this.smartTracking = new SmartTracking();
        this.security = new Security();
        this.schedule = new Schedule();
        this.btSchedule = new Schedule();
        this.chargingTemp = new Range<>(Float.valueOf(0.0f), Float.valueOf(0.0f));
        this.logIntervalM = 3600;
        this.logIntervalL = 7200;
        this.btAdvIntervalM = 5;
        this.btAdvIntervalL = 5;
        this.minBatteryG = 50;
        this.minBatteryM = 20;
        this.btKeepAlive = false;
    }

    @Override
    public final JSONObject toJson(String group, JSONObject json) {
        // A null json gets a fresh object; a non-null one is filled in place.
        if (json == null) {
            json = new JSONObject();
        }
        try {
            JSONObject target;
            // with a group key the settings go into a nested object
            if (group != null && !group.isEmpty()) {
                target = new JSONObject();
                json.put(group, target);
            } else {
                target = json;
            }
            target.put("logInterval", this.logInterval);
            target.put("ledEnabled", this.ledEnabled);
            target.put("btnEnabled", this.btnEnabled);
            target.put("debugEnabled", this.debugEnabled);
            target.put("powerSaveEnabled", this.powerSaveEnabled);
            target.put("dualModeEnabled", this.dualModeEnabled);
            target.put("cyclicLogEnabled", this.cyclicLogEnabled);
            target.put("gSensorEnabled", this.gSensorEnabled);
            target.put("gpsOnCharging", this.gpsOnCharging);
            target.put("posAdvEnabled", this.posAdvEnabled);
            target.put("btLongRange", this.btLongRange);
            target.put("btAdvInterval", this.btAdvInterval);
            target.put("btTxPower", this.btTxPower);
            target.put("aliasName", this.aliasName);
            SmartTracking tracking = this.smartTracking;
            // smartTracking is built inline with its own try, so a failure there leaves a partial
            // object instead of aborting the whole method.
            JSONObject jSONObject = new JSONObject();
            try {
                jSONObject.put("enabled", tracking.enabled);
                jSONObject.put("velocity", tracking.velocity);
                jSONObject.put("interval", tracking.interval);
            } catch (Exception e) {
            }
            target.put("smartTracking", jSONObject);
            target.put("security", this.security.toJson());
            target.put("schedule", this.schedule.toJson());
            target.put("btSchedule", this.btSchedule.toJson());
            // chargingTemp becomes an object with "min" and "max"; a null range gives 0 for each.
            HashMap hashMap = new HashMap();
            Range<Float> range = this.chargingTemp;
            hashMap.put("min", Float.valueOf(range != null ? ((Float) range.getLower()).floatValue() : 0.0f));
            Range<Float> range2 = this.chargingTemp;
            hashMap.put("max", Float.valueOf(range2 != null ? ((Float) range2.getUpper()).floatValue() : 0.0f));
            target.put("chargingTemp", new JSONObject(hashMap));
            target.put("logIntervalM", this.logIntervalM);
            target.put("logIntervalL", this.logIntervalL);
            target.put("btAlwaysOn", this.btAlwaysOn);
            target.put("btAdvIntervalM", this.btAdvIntervalM);
            target.put("btAdvIntervalL", this.btAdvIntervalL);
            target.put("minBatteryG", this.minBatteryG);
            target.put("minBatteryM", this.minBatteryM);
            // The outer json is returned, so with a group the caller gets the wrapper holding the
            // settings under that key.
            return json;
        } catch (Exception e2) {
            // Any exception yields null, but keys already put into a caller-supplied json stay
            // there.
            return null;
        }
    }

    /**
     * Printing stops after btSchedule: chargingTemp, gpsEnabled and the later interval, battery
     * and Bluetooth fields are left out, and nested objects print through their own toString.
     */
    public final String toString() {
        StringBuilder sb = new StringBuilder("{logInterval=");
        sb.append(this.logInterval);
        sb.append(", ledEnabled=");
        sb.append(this.ledEnabled);
        sb.append(", btnEnabled=");
        sb.append(this.btnEnabled);
        sb.append(", debugEnabled=");
        sb.append(this.debugEnabled);
        sb.append(", powerSaveEnabled=");
        sb.append(this.powerSaveEnabled);
        sb.append(", dualModeEnabled=");
        sb.append(this.dualModeEnabled);
        sb.append(", cyclicLogEnabled=");
        sb.append(this.cyclicLogEnabled);
        sb.append(", gSensorEnabled=");
        sb.append(this.gSensorEnabled);
        sb.append(", gpsOnCharging=");
        sb.append(this.gpsOnCharging);
        sb.append(", posAdvEnabled=");
        sb.append(this.posAdvEnabled);
        sb.append(", btLongRange=");
        sb.append(this.btLongRange);
        sb.append(", btAdvInterval=");
        sb.append(this.btAdvInterval);
        sb.append(", btTxPower=");
        sb.append(this.btTxPower);
        sb.append(", aliasName='");
        sb.append(this.aliasName);
        sb.append("', smartTracking=");
        sb.append(this.smartTracking);
        sb.append(", security=");
        sb.append(this.security);
        sb.append(", schedule=");
        sb.append(this.schedule);
        sb.append(", btSchedule=");
        sb.append(this.btSchedule);
        sb.append("}");
        return sb.toString();
    }

    public static final class SmartTracking {
        public boolean enabled;
        public int velocity;
        public int interval;

        public final String toString() {
            StringBuilder sb = new StringBuilder("{isEnabled=");
            sb.append(this.enabled);
            sb.append(", velocity=");
            sb.append(this.velocity);
            sb.append(", interval=");
            sb.append(this.interval);
            sb.append("}");
            return sb.toString();
        }
    }

    public static final class Security {
        public boolean enabled;
        public Secret secret;

        /**
         * The code is masked to its low 32 bits, so -1 becomes 4294967295. An existing secret
         * takes the new code and loses its secKey, even when the code is 0; with no secret, a zero
         * code creates nothing.
         */
        public final void setCode(long j) {
            Secret current = this.secret;
            if (current != null) {
                current.secKey = null;
                current.secCod = j & 4294967295L;
            } else if (j != 0) {
                this.secret = new Secret(j & 4294967295L);
            }
        }

        public final JSONObject toJson() {
            JSONObject jSONObject = new JSONObject();
            try {
                jSONObject.put("enabled", this.enabled);
                Secret current = this.secret;
                // A missing secret is written as JSONObject.NULL, so the "secret" key is always
                // present.
                jSONObject.put("secret", current != null ? current.toJson() : JSONObject.NULL);
            } catch (Exception e) {
            }
            return jSONObject;
        }

        public final String toString() {
            // Only the flag is printed; the secret never appears here.
            return "{isEnabled=" + this.enabled + "}";
        }
    }

    public static final class Schedule {
        /**
         * Indexed [0..6][0..3], seven rows of four slots; the array is final but its slots are
         * replaced.
         */
        public final Period[][] periods;
        public boolean enabled;
        public Date startTime;
        public boolean startTimeDST;
        public int tzOffset;

        public Schedule() {
            this.startTime = new Date();
            // Array.newInstance with lengths 7 and 4 builds the full Period[7][4], with every slot
            // null until reset fills it.
            this.periods = (Period[][]) Array.newInstance(Period.class, 7, 4);
            reset();
        }

        // stores the period in a free slot or joins it to an existing one it overlaps or touches
        public final boolean mergePeriod(int i, Period period) {
            // Empty periods (duration 0 or less) are refused. Slots are visited in order, and the
            // first empty one takes the period object itself, not a copy.
            if (period.isEmpty()) {
                return false;
            }
            for (int i2 = 0; i2 < 4; i2++) {
                Period[][] slots = this.periods;
                Period existing = slots[i][i2];
                if (existing.isEmpty()) {
                    slots[i][i2] = period;
                    return true;
                }
                int base = existing.based;
                // The new period is relabelled to the slot's base and bounded; reconverted is a
                // second bounded copy with that same base.
                Period converted = period.withBase(base);
                Period reconverted = converted.withBase(base);
                int i3 = reconverted.start;
                int i4 = existing.start;
                // z holds when the new period lies wholly inside the slot; with equal intervals
                // nothing changes and false is returned.
                boolean z = i3 >= i4 && i3 + reconverted.duration <= i4 + existing.duration;
                Interval existingInterval = existing.interval;
                Interval newInterval = converted.interval;
                if (z && existingInterval.equals(newInterval)) {
                    return false;
                }
                int i5 = converted.start - 1;
                int i6 = existing.start;
                // This branch handles a new period starting after the slot's start and no later
                // than its end. Example: slot 100+30 and new 120+20 give 30+20-(130-120)=40,
                // ending at 140; new 130+10 only touches and also gives 40.
                if ((i5 >= i6 && i5 < existing.duration + i6) && existingInterval.equals(newInterval)) {
                    existing.duration += (converted.duration - ((existing.start + existing.duration) - converted.start));
                    // existing is changed in place, so every reference to the stored object sees
                    // the new length.
                    slots[i][i2] = existing;
                    return true;
                }
                // This branch handles a new period ending just before or inside the slot. Example:
                // slot 100+30 and new 80+20 give i7=100, the start becomes 80 and the duration
                // becomes 30+(20-(100-100))=50.
                int i7 = converted.start + converted.duration;
                int i8 = existing.start;
                if ((i7 >= i8 && i7 <= i8 + existing.duration) && existingInterval.equals(newInterval)) {
                    int i9 = converted.duration - ((converted.start + converted.duration) - existing.start);
                    existing.start = converted.start;
                    existing.duration += i9;
                    slots[i][i2] = existing;
                    return true;
                }
            }
            // Reached when all four slots are taken and none matched, so the period is not stored.
            // Periods with different intervals never merge.
            return false;
        }

        public final JSONObject toJson() {
            JSONObject jSONObject = new JSONObject();
            try {
                jSONObject.put("enabled", this.enabled);
                // startTime is written as epoch milliseconds.
                jSONObject.put("startTime", this.startTime.getTime());
                jSONObject.put("startTimeDST", this.startTimeDST);
                jSONObject.put("tzOffset", this.tzOffset);
                JSONArray jSONArray = new JSONArray();
                for (int i = 0; i < 7; i++) {
                    JSONArray jSONArray2 = new JSONArray();
                    for (int i2 = 0; i2 < 4; i2++) {
                        Period period = this.periods[i][i2];
                        // Empty periods are still written, with duration 0; null slots become
                        // JSONObject.NULL.
                        jSONArray2.put(period != null ? period.toJson() : JSONObject.NULL);
                    }
                    jSONArray.put(jSONArray2);
                }
                jSONObject.put("periods", jSONArray);
            } catch (Exception e) {
            }
            return jSONObject;
        }

        public final void reset() {
            this.startTime = new Date();
            // Offset of the default zone at this moment, in seconds. Example: UTC+2 gives 7200000
            // ms, so 7200.
            this.tzOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
            this.startTimeDST = TimeZone.getDefault().inDaylightTime(this.startTime);
            for (int i = 0; i < 7; i++) {
                for (int i2 = 0; i2 < 4; i2++) {
                    // Every slot gets a new empty Period (base 1, start 0, duration 0), so
                    // mergePeriod and getDayPeriods read slots without null checks.
                    this.periods[i][i2] = new Period();
                }
            }
        }

        public final String toString() {
            StringBuilder sb = new StringBuilder("{isEnabled=");
            sb.append(this.enabled);
            sb.append(", startTime=");
            sb.append(this.startTime);
            sb.append(", startTimeDST=");
            sb.append(this.startTimeDST);
            sb.append(", timeZoneOffset=");
            sb.append(this.tzOffset);
            sb.append(", weekDayPeriods=[");
            // Periods are replaced by a placeholder, not printed.
            sb.append("...");
            sb.append("]}");
            return sb.toString();
        }

        /**
         * Returns the row's non-empty periods in slot order; they are the stored objects, not
         * copies.
         */
        public final Period[] getDayPeriods(int i) {
            ArrayList arrayList = new ArrayList();
            for (int i2 = 0; i2 < 4; i2++) {
                Period period = this.periods[i][i2];
                if (!period.isEmpty()) {
                    arrayList.add(period);
                }
            }
            return (Period[]) arrayList.toArray(new Period[0]);
        }

        /**
         * After a successful merge, the row's non-empty slots are emptied and their periods merged
         * back in order, so periods that now touch combine and pack to the front. Example: slots
         * 100+30 and 140+20; adding 125+15 grows slot 0 to 100+40, and the rebuild joins 140+20
         * into 100+60, freeing the second slot. A refused merge leaves the row unchanged.
         */
        public final void addPeriod(int i, Period period) {
            if (mergePeriod(i, period)) {
                Period[] dayPeriods = getDayPeriods(i);
                if (dayPeriods.length != 0) {
                    for (int i2 = 0; i2 < 4; i2++) {
                        if (!this.periods[i][i2].isEmpty()) {
                            this.periods[i][i2] = new Period();
                        }
                    }
                    for (Period dayPeriod : dayPeriods) {
                        mergePeriod(i, dayPeriod);
                    }
                }
            }
        }
    }

    public static final class Period {
        /**
         * Each period owns its own Interval, so later changes to the Interval passed in do not
         * reach it.
         */
        public final Interval interval;
        public final int based;
        public int start;
        public int duration;

        public Period(int based, int start, int duration, Interval interval, TimeBase marker) {
            this.interval = new Interval(0);
            this.based = based;
            this.start = start;
            this.duration = duration;
            // A null interval leaves the value 0.
            if (interval != null) {
                this.interval.value = interval.value;
            }
        }

        public Period(int hour, int minute, int duration, Interval interval) {
            // start is minutes from midnight with base 1; hour 25, minute 30 gives 1*60+30 = 90.
            this(1, hour % 24 * 60 + minute, duration, interval, null);
        }

        public Period() {
            // An empty period: base 1, start 0, duration 0.
            this(1, 0, 0, null, null);
        }

        public final JSONObject toJson() {
            JSONObject jSONObject = new JSONObject();
            try {
                // based is written as the name TimeBase.nameOf returns, not as the number.
                jSONObject.put("based", TimeBase.nameOf(this.based));
                jSONObject.put("start", this.start);
                jSONObject.put("duration", this.duration);
                jSONObject.put("interval", this.interval.value);
            } catch (Exception e) {
            }
            return jSONObject;
        }

        public final boolean isEmpty() {
            // Negative durations count as empty too.
            return this.duration <= 0;
        }

        /**
         * Returns a normalized copy carrying base i; start and duration keep their numbers and are
         * only bounded to the new base's range.
         */
        public final Period withBase(int i) {
            Interval current = this.interval;
            int base = this.based;
            Period period;
            if (i != base) {
                period = new Period(i, this.start, this.duration, current, null);
            } else {
                period = new Period(base, this.start, this.duration, current, null);
            }
            period.normalize();
            return period;
        }

        public final void normalize() {
            int i = this.based;
            // the range is 1440 for base 1 and 60 otherwise
            int i2 = i == 1 ? 1440 : 60;
            // start is bounded to 0..range-1 and duration to 0..range-start, so the period cannot
            // run past the end of the range. Example: base 1 with start 1430 leaves duration at
            // most 10.
            int clamped = AddressConverter.clamp(this.start, 0, i2 - 1);
            this.start = clamped;
            this.duration = AddressConverter.clamp(this.duration, 0, i2 - clamped);
        }

        public final String toString() {
            StringBuilder sb = new StringBuilder("{based=");
            sb.append(TimeBase.nameOf(this.based));
            sb.append(", start=");
            sb.append(this.start);
            sb.append(", duration=");
            sb.append(this.duration);
            sb.append(", interval=");
            sb.append(this.interval.value);
            sb.append(", empty=");
            sb.append(isEmpty());
            sb.append("}");
            return sb.toString();
        }
    }

    public static final class Interval {
        public int value;

        public Interval(int i) {
            this.value = i;
        }

        /**
         * Equality is by value, so mergePeriod treats distinct Interval objects holding the same
         * value as equal; hashCode matches this.
         */
        public final boolean equals(Object obj) {
            return this == obj || ((obj instanceof Interval) && ((Interval) obj).value == this.value);
        }

        public final int hashCode() {
            return Objects.hash(Integer.valueOf(this.value));
        }

        public final String toString() {
            return "{interval=" + this.value + "}";
        }
    }

    public static final class Secret {
        /**
         * A nonzero secCod takes precedence over secKey in both SecCode and toJson.
         */
        public long secCod;
        public String secKey;

        public Secret(long j) {
            this.secCod = j;
        }

        public static long crcOf(String str) {
            // A null or empty key gives 0, the same as having no code.
            if (TextUtils.isEmpty(str)) {
                return 0L;
            }
            CRC32 crc32 = new CRC32();
            crc32.update(str.getBytes(StandardCharsets.UTF_8));
            // CRC-32 of the key's UTF-8 bytes, kept as an unsigned 32-bit value in a long.
            return crc32.getValue() & 4294967295L;
        }

        public final long SecCode() {
            long j = this.secCod;
            return j != 0 ? j : crcOf(this.secKey);
        }

        public final JSONObject toJson() {
            JSONObject jSONObject2 = new JSONObject();
            try {
                long j = this.secCod;
                // Only one of the two keys is written; with secCod 0 and a null secKey, the put
                // removes the key and the object stays empty.
                if (j != 0) {
                    jSONObject2.put("secCod", j);
                } else {
                    jSONObject2.put("secKey", this.secKey);
                }
            } catch (Exception e) {
            }
            return jSONObject2;
        }

        public final String toString() {
            // Prints the same content as toJson, including the code or key.
            return toJson().toString();
        }

        public Secret(String str) {
            this.secKey = str;
        }

        /**
         * Copies both the key and the code.
         */
        public Secret(Secret other) {
            this.secKey = other.secKey;
            this.secCod = other.secCod;
        }
    }
}
