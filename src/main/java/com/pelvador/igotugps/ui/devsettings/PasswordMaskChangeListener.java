package com.pelvador.igotugps.ui.devsettings;

import androidx.appcompat.widget.y_2;
import androidx.preference.Preference;

import java.io.Serializable;

public final class PasswordMaskChangeListener implements Preference.OnPreferenceChangeListener {
    @Override
    public final boolean onPreferenceChange(Preference preference, Serializable value) {
        if (value instanceof String) {
            String passwordSrc = value.toString();
            String passwordDst = "";

            for (int index = 0; index < passwordSrc.length(); ++index) {
                passwordDst = y_2.c(passwordDst, "*");
            }

            preference.A(passwordDst);
        }

        return true;
    }
}
