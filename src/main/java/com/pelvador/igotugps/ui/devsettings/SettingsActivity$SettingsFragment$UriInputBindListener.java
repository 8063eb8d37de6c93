/*
 * When the edit field is bound, sets the URI text input type and selects the whole existing text,
 * from position 0 to its length.
 */
package com.pelvador.igotugps.ui.devsettings;

import android.text.InputType;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

public class SettingsActivity$SettingsFragment$UriInputBindListener
            implements EditTextPreference.OnBindEditTextListener {
        @Override
        public void onBindEditText(EditText editText) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_URI);
            editText.setSelection(0, editText.getText().length());
        }
    }
