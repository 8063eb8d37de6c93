/*
 * Accepts every preference change by returning true; the new value is cast to Boolean, so a
 * non-Boolean value throws instead.
 */
package com.pelvador.igotugps.ui.devsettings;

import androidx.preference.Preference;

import java.io.Serializable;

public final class BooleanPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    @Override
    public final boolean onPreferenceChange(Preference preference, Object value) {
        Boolean enabled;
        enabled = (Boolean) value;
        enabled.booleanValue();
        return true;
    }
}
