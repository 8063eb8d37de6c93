/*
 * Shows a masked summary for string preference values and always returns true, so the new value is
 * stored either way.
 */
package com.pelvador.igotugps.ui.devsettings;

import androidx.preference.Preference;

import java.io.Serializable;

public final class PasswordMaskChangeListener implements Preference.OnPreferenceChangeListener {
    @Override
    public final boolean onPreferenceChange(Preference preference, Object value) {
        // Non-string values leave the summary as it was.
        if (value instanceof String) {
            String passwordSrc = value.toString();
            String passwordDst = "";

            // One asterisk per character, e.g. "abc" gives "***"; an empty value gives an empty
            // summary.
            for (int index = 0; index < passwordSrc.length(); ++index) {
                passwordDst = passwordDst + "*";
            }

            preference.setSummary(passwordDst);
        }

        return true;
    }
}
