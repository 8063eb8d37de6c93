/*
 * Behaves as UriInputBindListener does: on binding, the field gets the URI text input type and all
 * of its text is selected.
 */
package com.pelvador.igotugps.ui.devsettings;

import android.text.InputType;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

public class SettingsActivity$SettingsFragment$UriTextBindListener
        implements EditTextPreference.OnBindEditTextListener {
    @Override
    public void onBindEditText(EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_URI);
        editText.setSelection(0, editText.getText().length());

    }
}
