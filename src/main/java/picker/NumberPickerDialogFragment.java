package picker;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.pelvador.igotugps.ui.devsettings.numberpickerpreference.NumberDialogPreference;

/**
 * The dialog of a NumberDialogPreference: a NumberPicker over min..max in steps of step. On OK the
 * preference's change listener sees the value first; only when it accepts it is the value stored.
 */
public class NumberPickerDialogFragment extends PreferenceDialogFragmentCompat {
    public NumberPicker picker;

    public static NumberPickerDialogFragment newInstance(String key, int min, int max, int step, String suffix) {
        NumberPickerDialogFragment fragment = new NumberPickerDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        args.putInt("min", min);
        args.putInt("max", max);
        args.putInt("step", step);
        args.putString("suffix", suffix);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View onCreateDialogView(Context context) {
        Bundle args = requireArguments();
        int min = args.getInt("min");
        int step = Math.max(1, args.getInt("step"));
        int count = (args.getInt("max") - min) / step + 1;
        String suffix = args.getString("suffix");
        String[] labels = new String[count];
        for (int i = 0; i < count; i++) {
            labels[i] = suffix == null ? String.valueOf(min + i * step) : (min + i * step) + " " + suffix;
        }
        picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(count - 1);
        picker.setDisplayedValues(labels);
        int value = ((NumberDialogPreference) getPreference()).getValue();
        picker.setValue(Math.max(0, Math.min(count - 1, (value - min) / step)));
        picker.setWrapSelectorWheel(false);
        return picker;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (!positiveResult) {
            return;
        }
        picker.clearFocus();
        Bundle args = requireArguments();
        int value = args.getInt("min") + picker.getValue() * Math.max(1, args.getInt("step"));
        NumberDialogPreference preference = (NumberDialogPreference) getPreference();
        if (preference.callChangeListener(value)) {
            preference.setValue(value);
        }
    }
}
