/*
 * Builds a dialog for picking a battery-level threshold and, optionally, an interval, from three
 * ints passed in through newInstance. The creation method copies those ints into the public fields
 * levelType, batteryPercent and intervalSeconds. It then inflates a layout and sets up a percent
 * picker, plus hour and minute pickers when the interval is non-negative. Picker listeners write
 * back into these fields. BatteryConfirmClickListener reads them later to report the choice to the host
 * through BatteryIntervalListener. Create instances with newInstance so the argument Bundle holds
 * the type, percentage and interval keys.
 */
package app.device2;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.pelvador.igotugps.R;

public class BatteryIntervalDialog extends DialogFragment {
    /**
     * Used as the log tag by BatteryValueChangeListener.
     */
    public final String TAG = BatteryIntervalDialog.class.getSimpleName();

    /**
     * A levelType of this value selects the 30–80% range and the medium title; any other value
     * selects 10–50% and the low title.
     */
    public static final int DEFAULT_TYPE = 0;

    public TextView titleText;
    public TextView unitText;
    public NumberPicker valuePicker;
    public NumberPicker minutePicker;
    public NumberPicker hourPicker;

    public interface BatteryIntervalListener {
        /**
         * BatteryConfirmClickListener dismisses the dialog only when this returns true, so returning
         * false keeps it open.
         */
        boolean onIntervalSelected(int levelType, int batteryPercent, int intervalSeconds);
        void onDialogAccepted();
    }

    public int levelType;
    /**
     * Holds the picker value in tens of percent, e.g. 5 for 50%, not the percent itself.
     */
    public int batteryPercent;
    /**
     * Negative means the interval rows are hidden and the interval pickers are never created.
     */
    public int intervalSeconds;
    public String[] displayValues = null;

    @SuppressLint("DefaultLocale")
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        String str_title_battery = getString(R.string.str_title_battery);

        Bundle arguments = getArguments();
        levelType = arguments.getInt("type");
        int percent = arguments.getInt("percentage");
        // Integer division keeps tens only, so a passed 45 becomes 4 and the picker shows 40%.
        batteryPercent = percent / 10;
        intervalSeconds = arguments.getInt("interval");
        // Picker range in tens: type 0 gives 3..8 (30–80%), any other type gives 1..5 (10–50%).
        int minPercent = levelType == 0 ? 3 : 1;
        int maxPercent = levelType == 0 ? 8 : 5;

        View inflate = getActivity().getLayoutInflater().inflate(R.layout.dialog_setting_interval_by_battery_level, (ViewGroup) null);

        this.titleText = (TextView) inflate.findViewById(R.id.display_title);
        this.valuePicker = (NumberPicker) inflate.findViewById(R.id.number_picker);
        this.valuePicker.setMinValue(minPercent);
        this.valuePicker.setMaxValue(maxPercent);
        // One label per picker value; index i - minPercent keeps the array aligned with the range,
        // e.g. for type 0 the value 3 sits at index 0 with the label "30%".
        this.displayValues = new String[(maxPercent - minPercent) + 1];
        for (int i = minPercent; i <= maxPercent; i++) {
            this.displayValues[i - minPercent] = String.format("%d%%", (i * 10));
        }
        this.valuePicker.setDisplayedValues(this.displayValues);
        this.valuePicker.setValue(batteryPercent);


        // The title shows the stored tens value times ten, matching the label the picker shows.
        this.titleText.setText(String.format("%s %d%%", new Object[]{getString(levelType == DEFAULT_TYPE ? R.string.str_title_battery_medium : R.string.str_title_battery_low), batteryPercent * 10}));
        this.valuePicker.setOnValueChangedListener(new BatteryValueChangeListener(this));

        // In this branch minutePicker, hourPicker and unitText stay null and updateIntervalViews
        // is not called; BatteryConfirmClickListener checks the pickers for null before reading them.
        if (intervalSeconds < 0) {
            inflate.findViewById(R.id.display_title_duration).setVisibility(View.GONE);
            inflate.findViewById(R.id.ll_interval).setVisibility(View.GONE);

        } else {
            this.unitText = (TextView) inflate.findViewById(R.id.title_unit_sec);
            this.minutePicker = (NumberPicker) inflate.findViewById(R.id.number_picker_interval_min);
            // Minutes run 1..59 and hours 0..24; the top minute value, 59 × 60 = 3540 seconds, is
            // the cutoff used below.
            this.minutePicker.setMinValue(1);
            this.minutePicker.setMaxValue(59);
            this.hourPicker = (NumberPicker) inflate.findViewById(R.id.number_picker_interval_hour);
            this.hourPicker.setMinValue(0);
            this.hourPicker.setMaxValue(24);

            // Up to 3540 seconds the interval is shown as whole minutes, e.g. 600 becomes 10, and
            // the hour picker is not set here.
            if (intervalSeconds >= 0 && intervalSeconds <= 3540) {
                minutePicker.setValue(intervalSeconds / 60);


            } else {

                // Above 3540 seconds the hours come from whole-hour division, e.g. 7200 gives 2
                // and 5400 gives 1. The minute picker gets a default of 20 for type 0 or 30
                // otherwise, although updateIntervalViews hides it.
                this.minutePicker.setValue(levelType == DEFAULT_TYPE ? 20 : 30);
                this.hourPicker.setValue(intervalSeconds / 3600);

            }

            this.minutePicker.setOnValueChangedListener(new IntervalMinutePickerListener(this));
            this.hourPicker.setOnValueChangedListener(new IntervalHourPickerListener(this));
            // Needs unitText and both pickers assigned above, because it changes all three.
            updateIntervalViews(intervalSeconds);
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(str_title_battery);
        builder.setView(inflate);

        // DialogOk and NoOpClickListener go to the negative and positive buttons;
        // ShowButtonListener later attaches BatteryConfirmClickListener once the dialog is shown.
        DialogOk dialogOk = new DialogOk();
        builder.setNegativeButton(android.R.string.cancel, dialogOk);

        NoOpClickListener dialogCancel = new NoOpClickListener();
        builder.setPositiveButton(android.R.string.ok, dialogCancel);

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        // 我們希望在Dialog啟動的時候直接關閉預設Dialog的關閉
        alertDialog.setOnShowListener(new ShowButtonListener(this, alertDialog));
        return alertDialog;
    }

    /**
     * Calls onDialogAccepted on the host when it implements BatteryIntervalListener, and does
     * nothing otherwise.
     */
    class DialogOk implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            FragmentActivity activity = getActivity();
            if (activity instanceof BatteryIntervalListener) {
                ((BatteryIntervalListener) activity).onDialogAccepted();
            }
        }
    }

    /**
     * Stores the three values under the keys "type", "percentage" and "interval" that the creation
     * method reads. percent is a whole percent here and is only reduced to tens later.
     */
    public static BatteryIntervalDialog newInstance(int type, int percent, int interval) {
        BatteryIntervalDialog dialogs = new BatteryIntervalDialog();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putInt("percentage", percent);
        args.putInt("interval", interval);
        dialogs.setArguments(args);
        return dialogs;
    }


    /**
     * Keeps the hour picker enabled and shows the minute picker and its unit label only for
     * 0..3540 seconds. For example, 1800 shows them, while 7200 or -1 makes them INVISIBLE, which
     * keeps their layout space.
     */
    public final void updateIntervalViews(int seconds) {
        this.hourPicker.setEnabled(true);
        if (seconds < 0 || seconds > 3540) {
            this.minutePicker.setEnabled(false);
            this.minutePicker.setVisibility(View.INVISIBLE);
            this.unitText.setVisibility(View.INVISIBLE);
            return;
        }
        this.minutePicker.setEnabled(true);
        this.minutePicker.setVisibility(View.VISIBLE);
        this.unitText.setVisibility(View.VISIBLE);
    }
}
