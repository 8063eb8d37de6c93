/*
 * On binding the preference's text field, selects all of its text and caps input at 32 characters.
 */
package com.pelvador.igotugps.ui.devsettings;

import android.text.InputFilter;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

public final class SelectAllMaxLengthInitializer implements EditTextPreference.OnBindEditTextListener {
    @Override
    public final void onBindEditText(EditText editText) {
        editText.selectAll();
        InputFilter inputFilter = new InputFilter.LengthFilter(32);
        // setFilters replaces any filters already on the field, leaving only this length limit.
        editText.setFilters(new InputFilter[]{inputFilter});
    }
}
