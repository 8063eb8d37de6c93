/*
 * When the preference dialog binds its field, sets text input with the URI variation and selects
 * the whole current text so typing replaces it.
 */
package com.pelvador.igotugps.ui.devsettings;

import android.text.Editable;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

public final class PasswordEditTextInitializer implements EditTextPreference.OnBindEditTextListener {
    @Override
    public final void onBindEditText(EditText editText) {
        // text class with URI variation
        editText.setInputType(17);

        // The value 17 is the same flag sum PasswordFieldInitializer builds from named constants.
        Editable editable = editText.getText();

        editText.setSelection(0, editable.length());
    }
}
