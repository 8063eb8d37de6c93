/*
 * Lets the user edit one weekly schedule table of a device as seven day rows of 48 cells, plus its
 * time zone and start date, and saves it to the device's SharedPreferences. onCreate loads the
 * table, turns each day's periods into inclusive slot ranges in mSegmentsByDay, and wires up the
 * cells, the OK button, the time zone spinner and the date button. A cell tap opens
 * ScheduleRangeDialogFragment, whose callbacks onRangeSelected, onDeleteRequested and onConfirmed
 * change mSegmentsByDay and the per-segment intervals and then clear the selection. updateDayView
 * then rewrites mTable.slots for that day and recolors its cells, and updateControls refreshes the
 * OK button and the clear menu item. OK stores the zone and start date, copies the zone to the
 * other table, saves both and finishes with RESULT_OK.
 */
package com.pelvador.igotugps.ui.devsettings;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Range;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;
import app.callback.DismissClickListener;
import app.callback.Schedule;
import app.callback.ScheduleDateListener;
import app.callback.TimeZoneOffsetComparator;
import app.device.DeviceInfo;
import app.device2.ScheduleRangeDialogFragment;
import app.dfu.TrackerSettings;

import com.pelvador.igotugps.R;

import log.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class ScheduleActivity extends AppCompatActivity implements ScheduleRangeDialogFragment.ScheduleRangeListener{
    public static final int ZERO_INDEX = 0;
    /**
     * Parsed from the "devItem" JSON extra; its uniqueId names the preferences file and its
     * deviceType is passed to the range dialog.
     */
    public DeviceInfo devItem = null;
    public SharedPreferences prefs;
    /**
     * Start date picked for the table; month is zero-based as Date.getMonth returns it, so both
     * formats add one.
     */
    public int year;
    public int month;
    public int dayOfMonth;
    public Spinner timeZoneSpinner;

    /**
     * Orders ranges by lower bound only, so updateDayView can sort a day's segments into time
     * order and pick colors by position.
     */
    public static final class RangeLowerComparator implements Comparator<Range<Integer>> {

        @Override
        public int compare(Range<Integer> range, Range<Integer> t1) {
            return range.getLower().compareTo(t1.getLower());
        }
    }

    /**
     * Table being edited; its slots grid has to match mSegmentsByDay, which updateDayView enforces
     * one day at a time.
     */
    public Schedule mTable;
    /**
     * Preference key of this table; it is compared with key_schedule_logging and key_schedule_bt
     * to choose the other table and to hide the interval picker.
     */
    public String mKey;

    /**
     * One color per segment position in a sorted day, indexed 0 to 3, matching the limit of four
     * segments a day.
     */
    public int[] mSegmentColors;

    /**
     * Row layouts indexed by day number, so day 0 is ll_sun and day 6 is ll_sat; each row's
     * children are its 48 slot cells.
     */
    public final int[] mDayLayoutIds = {
            R.id.ll_sun,
            R.id.ll_mon,
            R.id.ll_tue,
            R.id.ll_wed,
            R.id.ll_thu,
            R.id.ll_fri,
            R.id.ll_sat
    };

    /**
     * Raw offset in seconds and zone ID for each spinner position, filled in step with the adapter
     * items so one selected position indexes both lists.
     */
    public final ArrayList<Integer> mTimeZoneOffsets = new ArrayList<>();
    public final ArrayList<String> mTimeZoneIDs = new ArrayList<>();

    /**
     * Day 0 to 6 mapped to that day's segments as inclusive ranges of slot indexes 0 to 47.
     */
    public final HashMap<Integer, ArrayList<Range<Integer>>> mSegmentsByDay =
            new HashMap<>();

    public View.OnClickListener mCellClickListener;

    /**
     * Day and range of the segment being edited; a null range means the dialog was opened for a
     * new segment, and every dialog callback resets both.
     */
    public int mSelectedDay;
    public Range<Integer> mSelectedRange;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_schedule);

        mSegmentColors = new int[] {
                getColor(R.color.schedule_cell_segment_1),
                getColor(R.color.schedule_cell_segment_2),
                getColor(R.color.schedule_cell_segment_3),
                getColor(R.color.schedule_cell_segment_4)
        };

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            devItem = DeviceInfo.fromJson(extras.getString("devItem"));
            mKey = extras.getString("key");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (devItem != null){
                actionBar.setTitle(devItem.getNickNameSafe());
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Each device has its own preferences file named by its uniqueId, and both schedule tables
        // live in it under their keys.
        prefs = getSharedPreferences(devItem.uniqueId, Context.MODE_PRIVATE);

        String table = prefs.getString(mKey, "");

        // Retrieve state
        if (savedInstanceState != null) {
            // After recreation the unsaved table and key from onSaveInstanceState replace the
            // stored ones, so edits in progress survive.
            table = savedInstanceState.getString("schedule");
            mKey = savedInstanceState.getString("key");
        }

        mTable = Schedule.fromJson(table);

        for (int i = 0; i < 7; i ++) {
            ArrayList<TrackerSettings.Period> periods = mTable.getDaySegments(i, 20);
            ArrayList<Range<Integer>> segments = new ArrayList<>();
            for (int j = 0; j < periods.size(); j++) {
                TrackerSettings.Period period = periods.get(j);
                int startTimeSlot = period.start / 30;
                // Each slot covers 30 units of start and duration: start 480 with duration 120
                // gives slots 16 to 19, the upper bound inclusive.
                int endTimeSlot = startTimeSlot + (period.duration / 30) - 1;
                segments.add(new Range<>(startTimeSlot, endTimeSlot));
            }
            mSegmentsByDay.put(i, segments);
        }

        // Initialize the schedule view
        for (int i = 0; i < 7; i++) {
            // Draws every row and syncs mTable.slots with the ranges built above before any cell
            // can be tapped.
            updateDayView(i);
        }

        // Update the OK button and the clear menu item
        updateControls();

        // Finds whether the tapped slot lies in an existing segment and opens the range dialog to
        // edit it, or to add a new segment starting there.
        mCellClickListener = view -> {
            int position = (Integer)view.getTag();

            // 0 - 335, 48 slots per day
            int day = position / 48;
            // Tags run 0 to 335, so tag 100 means day 2, slot 4.
            int time = position % 48;

            Logger.log("day:" + day + " hour:" + time, "ScheduleActivity");

            // Now we've got position, let's test if it is within any of the segments
            Range<Integer> selectedRangeToDay = null;
            ArrayList<Range<Integer>> segments = getSegments(day);
            for (int i = 0; i < segments.size(); i++) {
                Range<Integer> r = segments.get(i);
                if (r.contains(time)) {
                    selectedRangeToDay = r;
                    break;
                }
            }

            // The interval picker is hidden for the bluetooth table
            boolean showIntervalPicker = !mKey.equals(
                    getString(R.string.key_schedule_bt));

            // Show the dialog
            if (selectedRangeToDay != null) {
                // target to segment
                mSelectedRange = selectedRangeToDay;
                mSelectedDay = day;

                // Interval defaults to 20 unless one is stored for this day under the segment's
                // lower slot.
                int interval = 20;
                HashMap<Integer, Integer> segmentIntervals =
                        mTable.segmentIntervals.get(day);
                if (segmentIntervals != null) {
                    Integer sectionInterval = segmentIntervals.get(selectedRangeToDay.getLower());
                    if (sectionInterval != null) {
                        interval = sectionInterval;
                    }
                }
                // Upper limit offered for the edit is the last free slot before the next segment,
                // so the segment can grow but not overlap.
                int endTime = findSegmentEnd(ScheduleActivity.this, day, selectedRangeToDay.getUpper());

                showRangeDialog(ScheduleActivity.this, day,
                        selectedRangeToDay.getLower(),
                        endTime,
                        selectedRangeToDay.getUpper(), interval, true, showIntervalPicker);
            } else {
                // A new segment is allowed only while the day has fewer than four, the number of
                // segment colors.
                if (mSegmentsByDay.get(day) == null ||
                        mSegmentsByDay.get(day).size() < 4) {
                    // New segment runs from the tapped slot up to the slot before the next
                    // occupied one, or to 47; the tapped slot is also the default position.
                    int endTime = findSegmentEnd(ScheduleActivity.this, day, time);
                    showRangeDialog(ScheduleActivity.this, day, time, endTime,
                        time, 20, false, showIntervalPicker);
                } else {
                    // show message to notice max number of segments are achieved.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ScheduleActivity.this);
                    AlertDialog dialog = builder.create();
                    dialog.setTitle(R.string.str_title_schedule);
                    dialog.setMessage(getString(R.string.str_des_schedule_max_segment));
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                            getString(android.R.string.ok), new DismissClickListener());
                    dialog.show();
                }
            }
        };

        // Configure day view
        for (int dayIndex = 0; dayIndex < mDayLayoutIds.length; dayIndex++) {
            final ViewGroup day = findViewById(mDayLayoutIds[dayIndex]);

            // Configure hour views
            final int count = day.getChildCount();
            for (int i = 0; i < count; i++) {
                View cell = day.getChildAt(i);

                // Set tag to indicate position
                int index = dayIndex * 48 + i;
                // Tag encodes day and slot as dayIndex * 48 + i, which the click handler decodes;
                // this relies on each row having 48 children.
                cell.setTag(index);

                // Set click listener
                cell.setOnClickListener(mCellClickListener);
            }
        }

        final Button ok = findViewById(R.id.btn_ok);
        ok.setOnClickListener(view -> {
            // store time zone info to schedule
            Spinner spinnerTimeZone = (Spinner) findViewById(
                    R.id.spinner_timezone);
            // ArrayAdapter item IDs equal positions, so this ID indexes the parallel offset and ID
            // lists.
            long offseZero = spinnerTimeZone.getSelectedItemId();
            mTable.timeZoneOffsetSeconds = mTimeZoneOffsets.get(
                    (int) offseZero);
            Logger.log("mTimeZoneOffsetSeconds: " +
                    mTable.timeZoneOffsetSeconds, "ScheduleActivity");
            mTable.timeZoneId = mTimeZoneIDs.get((int) offseZero);
            Logger.log("mTimeZoneID: " +  mTable.timeZoneId, "ScheduleActivity");

            // store date to schedule
            String dateText = String.format("%4d-%02d-%02dT00:00:00Z",
                    year, month + 1, dayOfMonth);
            // The 'Z' is a quoted literal, so the string parses as midnight in the device's
            // default time zone, not UTC.
            SimpleDateFormat dateFormatter = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss'Z'");
            try {
                Date date = dateFormatter.parse(dateText);
                Logger.log("date: " + date, "ScheduleActivity");
                long timeZeroSeconds = ((long) TimeZone.getDefault().getRawOffset() / 1000L);
                // Adding the device's raw offset turns that local midnight into the UTC-midnight
                // seconds of the picked date.
                long utcTimeSeconds = (date.getTime() / 1000L) + timeZeroSeconds;
                Logger.log("utcTimeSeconds: " + utcTimeSeconds, "ScheduleActivity");
                TimeZone tz = TimeZone.getTimeZone(mTable.timeZoneId);
                long timeZoneNowSeconds = ((long) tz.getRawOffset() / 1000L);
                // Subtracting the chosen zone's raw offset gives the instant of midnight in that
                // zone; with an offset of +3600 the start is 3600 seconds before UTC midnight.
                mTable.startTime = utcTimeSeconds - timeZoneNowSeconds;
                Logger.log("mTable.mStartTime: " +  mTable.startTime, "ScheduleActivity");
                Logger.log("ttt: " + (new Date(mTable.startTime * 1000)).getTime() / 1000, "ScheduleActivity");
                // Raw offsets ignore daylight saving, so whether the start falls in DST in the
                // chosen zone is stored as a separate flag.
                boolean inDaylightTime = tz.inDaylightTime(
                        new Date(mTable.startTime * 1000));
                Logger.log("tz:" + tz.getDisplayName() + " isDST: " + inDaylightTime, "ScheduleActivity");
                mTable.startTimeInDst = inDaylightTime ? 1 : 0;
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Copy the time zone settings to the other schedule table
            SharedPreferences.Editor editor = prefs.edit();
            // The logging and BT tables share time zone settings; whichever one is not being
            // edited receives this table's zone.
            String otherKey;
            if (mKey.equals(getString(R.string.key_schedule_logging))) {
                otherKey = getString(R.string.key_schedule_bt);
            } else {
                otherKey = getString(R.string.key_schedule_logging);
            }
            Schedule otherTable = Schedule.fromJson(prefs.getString(otherKey, ""));
            otherTable.timeZoneOffsetSeconds = mTable.timeZoneOffsetSeconds;
            otherTable.timeZoneId = mTable.timeZoneId;
            TimeZone tz = TimeZone.getTimeZone(mTable.timeZoneId);
            // The other table's DST flag is recomputed from its own start time in the new zone.
            boolean inDaylightTime = tz.inDaylightTime(new Date(otherTable.startTime * 1000));
            otherTable.startTimeInDst = inDaylightTime ? 1 : 0;
            editor.putString(otherKey, otherTable.toString());
            String tableString = mTable.toString();
            // Both puts go through the same editor, so this single apply writes both tables
            // together.
            editor.putString(mKey, tableString).apply();
            Logger.log("mTable: " + tableString, "ScheduleActivity");
            setResult(RESULT_OK);
            finish();
        });

        timeZoneSpinner = (Spinner)findViewById(R.id.spinner_timezone);
        String[] timeZoneArray = TimeZone.getAvailableIDs();
        ArrayList<String> timeZoneList = new ArrayList<>(
                Arrays.asList(timeZoneArray));
        // Spinner positions follow this ordering, minus the duplicates dropped below.
        Collections.sort(timeZoneList, new TimeZoneOffsetComparator());
        int selectedTimeZoneIndex = -1;

        ArrayAdapter<String> timeZoneAdapter =
                new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_dropdown_item);
        timeZoneAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_timezone);
        ArrayList<String> dispTimeZoneId = new ArrayList<>();

        for (int i = 0; i < timeZoneList.size(); i ++) {
            TimeZone tz = TimeZone.getTimeZone(timeZoneList.get(i));
            // Hours and minutes are built without sign: -12600 seconds gives 3 hours and abs(-210
            // % 60) = 30 minutes, and the sign is then prefixed as GMT-03:30.
            int hour = Math.abs(tz.getRawOffset() / 1000 / 3600);
            int minutes = Math.abs((tz.getRawOffset() / 1000) / 60 % 60);
            String timeZoneStr = String.format("%02d:%02d",
                    hour, minutes);
            String prefix = "GMT";
            if (tz.getRawOffset() / 1000 >= 0) {
                timeZoneStr = prefix + "+" + timeZoneStr;
            } else {
                timeZoneStr = prefix + "-" + timeZoneStr;
            }
            String timeZoneName =
                    tz.getDisplayName(false, TimeZone.LONG, Locale.getDefault());
            int timeZoneOffsetSec = tz.getRawOffset() / 1000;
            String showTimeZone = String.format(
                    Locale.getDefault(), "(%s) %s %s", timeZoneStr,
                    timeZoneName, tz.getID());

            // Entries with identical display text are kept once, and the offset and ID lists grow
            // only here, so they stay aligned with the displayed list.
            if (!dispTimeZoneId.contains(showTimeZone)) {
                // A stored zone ID is matched exactly; with no ID, an offset of Integer.MAX_VALUE
                // selects the device's default zone, otherwise the last zone whose raw offset
                // equals the stored one is selected.
                if (!mTable.timeZoneId.isEmpty()) {
                    if (timeZoneList.get(i).equals(mTable.timeZoneId)) {
                        selectedTimeZoneIndex = dispTimeZoneId.size();
                    }
                } else if (mTable.timeZoneOffsetSeconds == Integer.MAX_VALUE) {
                    if (tz.getID().equals(TimeZone.getDefault().getID())) {
                        selectedTimeZoneIndex = dispTimeZoneId.size();
                    }
                } else if (mTable.timeZoneOffsetSeconds == timeZoneOffsetSec) {
                    selectedTimeZoneIndex = dispTimeZoneId.size();
                }
                dispTimeZoneId.add(showTimeZone);
                mTimeZoneOffsets.add(tz.getRawOffset() / 1000);
                mTimeZoneIDs.add(timeZoneList.get(i));
            }
        }

        for (int i = 0; i < dispTimeZoneId.size(); i ++) {
            timeZoneAdapter.add(dispTimeZoneId.get(i));
        }

        timeZoneSpinner.setAdapter(timeZoneAdapter);
        timeZoneSpinner.setSelection(selectedTimeZoneIndex);

        // The start time is shifted by the selected zone's offset and back by the device's, so the
        // local fields of the resulting Date read as the wall date in the selected zone.
        long offset = mTimeZoneOffsets.get((int)
                timeZoneSpinner.getSelectedItemId());
        long timeZeroSeconds = TimeZone.getDefault().getRawOffset() / 1000;
        Button startDateButton = findViewById(R.id.btn_date);

        long order = mTable.startTime + offset - timeZeroSeconds;
        // read: mTable startTime
        Date date = new Date(order * 1000);
        // Date.getYear counts from 1900 and getMonth from 0.
        year = date.getYear() + 1900;
        month = date.getMonth();
        dayOfMonth = date.getDate();

        startDateButton.setText(String.format("%04d/%02d/%02d",
                year, month + 1, dayOfMonth));

        // The picker opens on the date derived from the table's start time when the screen was
        // created.
        startDateButton.setOnClickListener(v -> {
            // get start time for mStartTime.
            Date date1 = new Date(order * 1000);
            int year = date1.getYear() + 1900;
            int month = date1.getMonth();
            int day = date1.getDate();
            new DatePickerDialog(ScheduleActivity.this,
                    new ScheduleDateListener(ScheduleActivity.this), year, month, day).show();
        });

        updateControls();
    }

    /**
     * Returns the stored list when the day has one, so changes to it change mSegmentsByDay;
     * otherwise a new empty list that is not stored anywhere.
     */
    public final ArrayList<Range<Integer>> getSegments(int day) {
        ArrayList<Range<Integer>> segments = mSegmentsByDay.get(day);
        return segments == null ? new ArrayList<Range<Integer>>() : segments;
    }

    /**
     * Scans from time + 1 for the first occupied slot in mTable.slots and returns the slot just
     * before it, or 47 if none; with slots 10 to 12 occupied, time 5 yields 9.
     */
    public static int findSegmentEnd(ScheduleActivity activity, int day, int time) {
        // Find segment end
        int timeEnd = 47;
        for (int j = time + 1; j < 48; j++) {
            if (activity.mTable.slots[day][j]) {
                timeEnd = j - 1;
                break;
            }
        }
        return timeEnd;
    }

    /**
     * Opens the range dialog bounded by timeStart and timeEnd with pos as the default slot; isEdit
     * shows the delete option, and the tag check keeps a second tap from stacking another dialog.
     */
    public static void showRangeDialog(ScheduleActivity activity, int day, int timeStart, int timeEnd, int pos, int interval, boolean isEdit, boolean showIntervalPicker) {
        Range<Integer> range = new Range<>(timeStart, timeEnd);

        int deviceType = activity.devItem.deviceType;
        ScheduleRangeDialogFragment dialog = new ScheduleRangeDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", "");
        args.putInt("day", day);
        args.putInt("range_lower", range.getLower());
        args.putInt("range_upper", range.getUpper());
        args.putInt("defIdx", pos);
        args.putInt("interval", interval);
        args.putBoolean("showDelete", isEdit);
        args.putInt("interval", interval);
        args.putBoolean("showIntervalPicker", showIntervalPicker);
        args.putInt("deviceType", deviceType);
        dialog.setArguments(args);
        if (activity.getSupportFragmentManager().findFragmentByTag("DialogSelectScheduleRange") == null) {
            dialog.show(activity.getSupportFragmentManager(), "DialogSelectScheduleRange");
        }
    }

    /**
     * Enables OK only when some day has a segment, and invalidates the options menu so
     * onCreateOptionsMenu re-evaluates the clear item.
     */
    public final void updateControls() {
        final Button ok = findViewById(R.id.btn_ok);

        // Let's enable OK button when there is at least one day available.
        if (mKey.equals(getString(R.string.key_schedule_logging))) {
            // Schedule logging table
            ok.setEnabled(hasSegments());
        } else {
            // BT table
            ok.setEnabled(hasSegments());
        }

        invalidateOptionsMenu();
    }

    /**
     * Rebuilds mTable.slots for the day from its segments, then colors its 48 cells: free slots
     * white, occupied ones by the position of their segment.
     */
    public final void updateDayView(int day) {
        Logger.log("updateDay day:" + day, "ScheduleActivity");

        ArrayList<Range<Integer>> segments = getSegments(day);
        // Sorting in place also reorders the stored list, so segment positions and colors follow
        // time order.
        Collections.sort(segments, new RangeLowerComparator());
        // Clearing first drops the slots of segments that were removed or moved.
        Arrays.fill(mTable.slots[day], false);

        for (int s = 0; s < segments.size(); s++) {
            Range<Integer> r = segments.get(s);
            Logger.log("index " + s + " : " + r, "ScheduleActivity");

            for (int i = r.getLower(); i <= r.getUpper(); i++) {
                mTable.slots[day][i] = true;
            }
        }

        for (int al = 0; al < 48; al++) {
            int color = mSegmentColors[0];
            if (mTable.slots[day][al]) {
                for (int s = 0; s < segments.size(); s++) {
                    Range<Integer> r = segments.get(s);
                    if (r.contains(al)) {
                        // The earliest segment takes the first color; at most four segments keep s
                        // inside the array.
                        color = mSegmentColors[s];
                        break;
                    }
                }
            }
            View cell = ((ViewGroup) findViewById(mDayLayoutIds[day])).getChildAt(al);
            if (!mTable.slots[day][al]) {
                color = Color.parseColor("#FFFFFF");
            }
            cell.setBackgroundColor(color);
        }
    }

    /**
     * Counts runs of occupied slots day by day and returns true at the first day with at least one
     * run, so the result is true when any slot of the table is set.
     */
    public final Boolean hasSegments() {

        int count = 0;
        int lastOnSlot = -1;

        for (int i = 0; i < 7; i++) {
            for (int al = 0; al < 48; al++) {
                if (mTable.slots[i][al]) {
                    if (lastOnSlot != -1 && al - 1 == lastOnSlot) {
                        // turned on slot immediately after previous on-slot
                        lastOnSlot = al;
                    } else if (lastOnSlot == -1) {
                        // start of new segment
                        lastOnSlot = al;
                    }
                } else {
                    if (lastOnSlot != -1) {
                        // end of segment
                        ++count;
                        lastOnSlot = -1;
                    }
                }
            }
            // A run that reaches slot 47 has no free slot after it, so it is counted here; a day
            // with only slot 47 set still yields true.
            if (lastOnSlot != -1)
                ++count;
            if (count > 0) {
                return true;
            }
            count = 0;
            lastOnSlot = -1;
        }
        return false;
    }

    /**
     * The clear item is shown only while the table has a segment; updateControls triggers this
     * again after each change.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.schedule, menu);
        MenuItem clearMenu = menu.findItem(R.id.action_clear_schedule);
        if (clearMenu != null) {
            clearMenu.setVisible(hasSegments());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up leaves without setResult or saving, so the edits are dropped.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        } else if (item.getItemId() == R.id.action_clear_schedule) {
            // Removes all segments and intervals; redrawing then sets every slot to false, which
            // disables OK and hides the clear item.
            for (int i = 0; i < 7; i++) {
                mSegmentsByDay.clear();
            }
            mTable.segmentIntervals.clear();

            // Initialize the schedule view
            for (int i = 0; i < 7; i++) {
                updateDayView(i);
            }

            // Update the OK button and the clear menu item
            updateControls();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dialog closed with no change to apply, so only the selection is reset.
     */
    @Override
    public void onConfirmed() {
        // Reset
        mSelectedDay = -1;
        mSelectedRange = null;
    }

    /**
     * remove segment
     */
    @Override
    public void onDeleteRequested() {
        // Acts only when an existing segment was selected on a valid day.
        if (mSelectedRange != null && mSelectedDay >= 0 && mSelectedDay < 7) {
            ArrayList<Range<Integer>> ranges = getSegments(mSelectedDay);

            // Range equality compares bounds, so the stored range is found by value.
            if (ranges.contains(mSelectedRange)) {
                ranges.remove(mSelectedRange);
            }
            // Intervals are keyed by the segment's lower slot, so this value removes the segment's
            // interval.
            int interval = mSelectedRange.getLower();
            HashMap<Integer, Integer> segmentIntervals =
                    mTable.segmentIntervals.get(mSelectedDay);
            if (segmentIntervals != null) {
                if (segmentIntervals.get(interval) != null) {
                    segmentIntervals.remove(interval);
                }
            }

            updateDayView(mSelectedDay);
            updateControls();
        }

        // Reset
        mSelectedDay = -1;
        mSelectedRange = null;
    }

    /**
     * With a selection, the selected range is replaced and its interval moves from the old lower
     * slot to the new one; without one, the range is appended and its interval stored under its
     * lower slot. Non-positive intervals are not stored, so a later tap falls back to 20.
     */
    @Override
    public void onRangeSelected(int day, Range<Integer> range,
                                int timeSlotInterval) {
        if (mSelectedDay != -1 && mSelectedRange != null) {
            // Edit existing segment
            ArrayList<Range<Integer>> ranges = getSegments(day);
            ranges.remove(mSelectedRange);

            if (ranges.size() < 4)
                ranges.add(range);

            if (timeSlotInterval > 0) {
                HashMap<Integer, Integer> segmentIntervals =
                        mTable.segmentIntervals.get(day);
                // An interval map is created for the day when it has none yet.
                if (segmentIntervals == null) {
                    segmentIntervals = new HashMap<>();
                    mTable.segmentIntervals.put(day, segmentIntervals);
                }
                if (segmentIntervals != null) {
                    if (segmentIntervals.get(
                            mSelectedRange.getLower()) != null) {
                        segmentIntervals.remove(
                                mSelectedRange.getLower());
                    }
                    segmentIntervals.put(range.getLower(),
                            timeSlotInterval);
                }
            }
        } else {
            // Add new segment
            ArrayList<Range<Integer>> ranges = getSegments(day);
            ranges.add(range);
            // Needed because getSegments returns an unstored list for a day with no segments.
            mSegmentsByDay.put(day, ranges);

            int interval = range.getLower();
            if (timeSlotInterval > 0) {
                HashMap<Integer, Integer> segmentIntervals =
                        mTable.segmentIntervals.get(day);
                if (segmentIntervals == null) {
                    segmentIntervals = new HashMap<>();
                }
                segmentIntervals.put(interval, timeSlotInterval);
                mTable.segmentIntervals.put(day, segmentIntervals);
            }
        }

        // Reset
        mSelectedDay = -1;
        mSelectedRange = null;

        // The redraw updates slots, so findSegmentEnd and hasSegments see the new ranges.
        updateDayView(day);
        updateControls();
    }

    /**
     * Saves the current table JSON and key so that onCreate restores them in place of the stored
     * copy.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save state
        outState.putString("schedule", mTable.toString());
        outState.putString("key", mKey);
    }
}
