package com.pelvador.igotugps.ui.devsettings.numberpickerpreference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import com.pelvador.igotugps.R;

/**
 * A preference that stores an int picked from minValue..maxValue in steps of step. The settings
 * screens open picker.NumberPickerDialogFragment for it; without a summary of its own it shows its
 * value and suffix.
 */
public class NumberDialogPreference extends DialogPreference {
    public static final int DEFAULT_VALUE = 0;

    public int minValue;
    public int maxValue;
    public int step;
    public String suffix;
    public Integer value;

    public NumberDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberDialogPreference);
        minValue = a.getInt(R.styleable.NumberDialogPreference_numberMin, 0);
        maxValue = a.getInt(R.styleable.NumberDialogPreference_numberMax, 100);
        step = Math.max(1, a.getInt(R.styleable.NumberDialogPreference_numberStep, 1));
        suffix = a.getString(R.styleable.NumberDialogPreference_numberSuffix);
        a.recycle();
    }

    public void setValue(int newValue) {
        value = newValue;
        persistInt(newValue);
        notifyChanged();
    }

    public int getValue() {
        return value == null ? DEFAULT_VALUE : value;
    }

    @Override
    public CharSequence getSummary() {
        CharSequence summary = super.getSummary();
        if (summary != null || value == null) {
            return summary;
        }
        return suffix == null ? String.valueOf(value) : value + " " + suffix;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, DEFAULT_VALUE);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        setValue(getPersistedInt(defaultValue == null ? DEFAULT_VALUE : (Integer) defaultValue));
    }
}
