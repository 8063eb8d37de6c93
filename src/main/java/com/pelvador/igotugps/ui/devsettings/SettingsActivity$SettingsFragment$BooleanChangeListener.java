/*
 * Listener whose a override unboxes the new value as a Boolean, discards the result, and returns
 * true once the cast succeeds.
 */
package com.pelvador.igotugps.ui.devsettings;

import androidx.preference.Preference;

import java.io.Serializable;

public class SettingsActivity$SettingsFragment$BooleanChangeListener
            implements Preference.d_2 {
        @Override
        public boolean a(Preference preference, Serializable newValue) {
            ((Boolean) newValue).booleanValue();
            return true;
        }
    }
