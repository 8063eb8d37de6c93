/*
 * Holds a weekly on/off timetable of 7 days by 48 half-hour slots, with time-zone fields and, for
 * each day, a map from a segment's first slot index to its interval value. setDaySegments turns
 * periods into marked slots and interval entries, and getDaySegments rebuilds periods from runs of
 * marked slots, looking each interval up by the run's first slot. The same state round-trips
 * through JSON via toString and fromJson, and through a Parcel via writeToParcel and the Parcel
 * constructor, which must read fields in the order they are written.
 */
package app.callback;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.dfu.TrackerSettings;
import log.Logger;

public final class Schedule  implements Parcelable {
    /**
     * Required by Parcelable; each instance is rebuilt through the Parcel constructor.
     */
    public static final Creator<Schedule> CREATOR = new Creator<Schedule>() {
        @Override
        public final Schedule createFromParcel(Parcel in) {
            return new Schedule(in);
        }

        @Override
        public final Schedule[] newArray(int size) {
            return new Schedule[size];
        }
    };
    // 7 days of 48 half-hour slots each
    public final Boolean[][] slots = new Boolean[7][48];
    /**
     * Seconds since the epoch, since the no-argument constructor divides the millisecond clock by
     * 1000.
     */
    public long startTime;
    /**
     * Left at Integer.MAX_VALUE by the no-argument constructor until set.
     */
    public int timeZoneOffsetSeconds;
    public String timeZoneId;
    public int startTimeInDst;
    /**
     * Outer key is the day 0 to 6; inner key is a segment's starting slot index and the value its
     * interval.
     */
    public HashMap<Integer,HashMap<Integer,Integer>> segmentIntervals = null;

    /**
     * Out-of-range days are ignored; each period's start and duration are in minutes, truncated to
     * half-hour slots, e.g. start 90 and duration 60 give slots 3 and 4 with the interval keyed
     * under 3. A start plus duration past 1440 minutes indexes past slot 47 and throws.
     */
    public final void setDaySegments(int day, TrackerSettings.Period[] segs)
    {
        if(day < 0 || day > 6)
        return;
        if(segmentIntervals == null)
        segmentIntervals = new HashMap<Integer,HashMap<Integer,Integer>>();
        // Clears the day first, so a call replaces the day rather than adding to it.
        Arrays.fill(slots[day], false);
        HashMap<Integer,Integer> intervals = new HashMap<Integer,Integer>();
        for (int i = 0; i < segs.length; i++) {
            TrackerSettings.Period period = segs[i];
            int startSlotIndex = period.start / 30;
            int endSlotIndex = startSlotIndex + period.duration / 30;
            TrackerSettings.Interval interval = period.interval;
            // Intervals of zero or less are not stored, so getDaySegments later falls back to its
            // default interval.
            if(interval.value > 0)
            {
                intervals.put(startSlotIndex,interval.value);
            }
            for (int j = startSlotIndex; j < endSlotIndex; j++) {
                slots[day][j] = true;
            }
        }
        // Replaces the day's whole interval map, dropping entries from earlier calls.
        segmentIntervals.put(day, intervals);
    }

    @Override
    public final String toString()
    {
        JSONObject root;

        // Any failure here, including a null segmentIntervals, is caught and yields the empty
        // object "{}".
        try {

            root = new JSONObject();
            root.put("mStartTime", startTime);
            root.put("mTimeZoneOffsetSeconds", timeZoneOffsetSeconds);
            root.put("mTimeZoneID", timeZoneId);
            // The slot grid is stored as a string holding a JSON array, which is why fromJson
            // reads it with getString.
            root.put("mSchedule", slotsToJson());
            root.put("mStartTimeInDST", startTimeInDst);
            JSONArray a = new JSONArray();
            Iterator it = segmentIntervals.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();

                JSONObject jsonSegInt = new JSONObject();
                jsonSegInt.put("day", pair.getKey());
                HashMap<Integer, Integer> segInt = (HashMap<Integer, Integer>) pair.getValue();
                JSONArray jsonSegIntArray = new JSONArray();
                Iterator it2 = segInt.entrySet().iterator();
                while (it2.hasNext()) {
                    Map.Entry data = (Map.Entry) it2.next();
                    JSONObject segData = new JSONObject();
                    segData.put("index", data.getKey());
                    segData.put("interval", data.getValue());
                    jsonSegIntArray.put(segData);
                }
                jsonSegInt.put("data", jsonSegIntArray);
                a.put(jsonSegInt);
            }
            root.put("mSegmentInterval", a);

        }catch(Exception e){
            root = new JSONObject();
        }

        return root.toString();
    }

    public Schedule()
    {
        // Every slot starts false and the interval map empty, so a fresh schedule has no segments.
        startTime = (new Date()).getTime() / 1000;
        timeZoneOffsetSeconds = Integer.MAX_VALUE;
        timeZoneId = "";
        startTimeInDst = 0;
        for (int i = 0; i < 7; i++) {
            Arrays.fill(slots[i], false);
        }
        segmentIntervals = new HashMap<Integer,HashMap<Integer,Integer>>();
    }

    public Schedule(Parcel in) {
        // Reads in exactly the order writeToParcel writes; changing one side alone misreads every
        // later field.
        startTime = in.readLong();
        timeZoneOffsetSeconds = in.readInt();
        timeZoneId = in.readString();
        String s = in.readString();
        fillSlotsFromJson(s, slots);
        startTimeInDst = in.readInt();
        segmentIntervals = (HashMap<Integer,HashMap<Integer,Integer>>)in.readSerializable();
    }

    /**
     * Any missing required key or parse error is logged and a fresh default Schedule is returned,
     * so callers never get null; mSegmentInterval alone is optional.
     */
    public static Schedule fromJson(String jsonString)
    {
        try {
            Schedule s = new Schedule();
            JSONObject root = new JSONObject(jsonString);
            s.startTime = root.getLong("mStartTime");
            s.timeZoneOffsetSeconds = root.getInt("mTimeZoneOffsetSeconds");
            s.timeZoneId = root.getString("mTimeZoneID");
            fillSlotsFromJson(root.getString("mSchedule"), s.slots);
            s.startTimeInDst = root.getInt("mStartTimeInDST");
            JSONArray a = root.optJSONArray("mSegmentInterval");
            if(a != null) {
                for (int i = 0; i < a.length(); i++) {
                    JSONObject jsonSegInt = a.getJSONObject(i);
                    int day = jsonSegInt.getInt("day");
                    HashMap<Integer, Integer> segInt = new HashMap<Integer, Integer>();
                    JSONArray jsonSegIntArray = jsonSegInt.getJSONArray("data");
                    for (int j = 0; j < jsonSegIntArray.length(); j++) {
                        JSONObject segData = jsonSegIntArray.getJSONObject(j);
                        segInt.put(segData.getInt("index"), segData.getInt("interval"));
                    }
                    s.segmentIntervals.put(day, segInt);
                }
            }
            return s;
        }catch (Exception e){
            Logger.log("Exception:"+e, "s");
            return new Schedule();
        }
    }

    /**
     * An empty string leaves the grid untouched; malformed JSON stops silently, keeping rows
     * already filled.
     */
    public static void fillSlotsFromJson(String jsonSlots, Boolean[][] slots) {
        if (jsonSlots.length() > 0) {
            try {
                JSONArray jsonDays = new JSONArray(jsonSlots);
                for (int i = 0; i < jsonDays.length(); i++) {
                    JSONArray jsonDay = jsonDays.getJSONArray(i);
                    for (int j = 0; j < jsonDay.length(); j++) {
                        slots[i][j] = jsonDay.getBoolean(j);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * Scans the day for runs of true slots and emits one period per run. For example, slots 3 and
     * 4 true with slot 5 false close a run at i 5: 90 minutes gives hour 1, minute 30, duration
     * 60, with the interval keyed under 3 or default_interval.
     */
    public final ArrayList<TrackerSettings.Period> getDaySegments(int day, int default_interval)
    {
        ArrayList<TrackerSettings.Period> daysSegments = new ArrayList<TrackerSettings.Period>();
        if(day < 0 || day > 6)
            return daysSegments;
        int start = -1;
        for (int i = 0; i < 48; i++) {
            if(slots[day][i])
            {
                if(start == -1)
                    start = i;
            }
            else
            {
                if(start != -1) {
                    int minutesStart = start * 30;
                    int hourStart = minutesStart / 60;
                    int minuteStart = minutesStart % 60;
                    int minuteDuration = i * 30 - minutesStart;
                    HashMap<Integer,Integer> intervals = segmentIntervals.get(day);
                    int interval = default_interval;
                    // Falls back to default_interval when the day has no map or the run's first
                    // slot has no entry.
                    if(intervals!=null && intervals.get(start)!=null)
                        interval = intervals.get(start);
                    Logger.log("startHour:" + hourStart + " startMin:" + minuteStart + " duration:" + minuteDuration + " interval:" + interval, "s");
                    daysSegments.add(new TrackerSettings.Period(hourStart, minuteStart, minuteDuration, new TrackerSettings.Interval(interval)));
                }
                // Reset on every false slot so the next true slot opens a new run.
                start = -1;
            }
        }
        // a segment still open at the end of the day runs until midnight
        if(start != -1) {
            int minutesStart = start * 30;
            int hourStart = minutesStart / 60;
            int minuteStart = minutesStart % 60;
            // For example, a run opened at slot 46 starts at 1380 minutes and lasts 60 until
            // midnight.
            int minuteDuration = 1440 - minutesStart;
            HashMap<Integer,Integer> intervals = segmentIntervals.get(day);
            int interval = default_interval;
            if(intervals!=null && intervals.get(start)!=null)
                interval = intervals.get(start);
            Logger.log("startHour:" + hourStart + " startMin:" + minuteStart + " duration:" + minuteDuration + " interval:" + interval, "s");
            daysSegments.add(new TrackerSettings.Period(hourStart, minuteStart, minuteDuration, new TrackerSettings.Interval(interval)));
        }
        return daysSegments;
    }

    public final String slotsToJson()
    {
        JSONArray jsonDays = new JSONArray();
        for (int i = 0; i < 7; i++) {
            JSONArray jsonDay = new JSONArray();
            for (int j = 0; j < 48; j++) {
                // Writes 7 arrays of 48 booleans, day-major, the layout fillSlotsFromJson reads
                // back.
                jsonDay.put(slots[i][j]);
            }
            jsonDays.put(jsonDay);
        }
        return jsonDays.toString();
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor's reads.
        dest.writeLong(startTime);
        dest.writeInt(timeZoneOffsetSeconds);
        dest.writeString(timeZoneId);
        dest.writeString(slotsToJson());
        dest.writeInt(startTimeInDst);
        dest.writeSerializable(segmentIntervals);
    }

}
