/*
 * Prepares the preference dialog's field: URI-style text input, with the full current text
 * selected from 0 to its length so the first keystroke replaces it.
 */
package com.pelvador.igotugps.ui.devsettings;

import android.text.Editable;
import android.text.InputType;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

public final class PasswordFieldInitializer implements EditTextPreference.OnBindEditTextListener {
    @Override
    public final void onBindEditText(EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

        Editable editable = editText.getText();
        // For empty text the range is 0 to 0, which just places the cursor.
        editText.setSelection(0, editable.length());
    }
}
