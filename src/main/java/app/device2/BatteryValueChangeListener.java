/*
 * Keeps BatteryIntervalDialog in step with its percent picker. On each change it rewrites the
 * title with the new percent and stores the raw picker value in the dialog's batteryPercent.
 */
package app.device2;

import android.util.Log;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.pelvador.igotugps.R;

public final class BatteryValueChangeListener implements NumberPicker.OnValueChangeListener {
        public final BatteryIntervalDialog dialog;

        public BatteryValueChangeListener(BatteryIntervalDialog batteryIntervalDialog) {
            this.dialog = batteryIntervalDialog;
        }


    @Override
    public final void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
        Log.d(this.dialog.TAG, "onValueChange old:" + oldValue + " new:" + newValue);
        TextView textView = this.dialog.titleText;
        // newValue is the raw picker value in tens, so 6 becomes 60 in the title.
        Object[] objArr = new Object[]{this.dialog.getString(this.dialog.levelType == BatteryIntervalDialog.DEFAULT_TYPE ? R.string.str_title_battery_medium : R.string.str_title_battery_low), Integer.valueOf(newValue * 10)};
        textView.setText(String.format("%s %d%%", objArr));
        // Stores tens, not the percent; BatteryConfirmClickListener multiplies by 10 when reporting.
        this.dialog.batteryPercent = newValue;
    }
}
