/*
 * Listener whose a override turns a String value into a row of asterisks as long as the value and
 * passes it to the preference's A; any value returns true.
 */
package com.pelvador.igotugps.ui.devsettings;

import androidx.preference.Preference;

import java.io.Serializable;

public class SettingsActivity$SettingsFragment$MaskedSummaryChangeListener implements Preference.d_2 {
        @Override
        public boolean a(Preference preference, Serializable newValue) {
            if (newValue instanceof String) {
                String text = newValue.toString();
                String replacement = "";
                for (int i = 0; i < text.length(); i++) {
                    replacement += "*";
                }
                // For example, "abc" gives "***"; non-String values leave the preference
                // untouched.
                preference.A(replacement);
            }
            return true;
        }
    }
