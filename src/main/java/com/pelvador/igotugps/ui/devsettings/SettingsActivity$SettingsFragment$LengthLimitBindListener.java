/*
 * On binding the edit field, selects all of its text and limits input to 32 characters.
 */
package com.pelvador.igotugps.ui.devsettings;

import android.text.InputFilter;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

public class SettingsActivity$SettingsFragment$LengthLimitBindListener
            implements EditTextPreference.OnBindEditTextListener {
        @Override
        public void onBindEditText(EditText editText) {
            editText.selectAll();
            // setFilters replaces any filters already on the field instead of adding to them.
            editText.setFilters(new InputFilter[]
                    {new InputFilter.LengthFilter(32)});
        }
    }
