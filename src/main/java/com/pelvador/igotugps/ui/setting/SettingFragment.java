package com.pelvador.igotugps.ui.setting;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.pelvador.igotugps.R;

/**
 * The drawer's settings screen: the app-wide settings that the screens read from the preferences
 * file named by key_root_preference (distance unit, merging of schedule data).
 */
public class SettingFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        getPreferenceManager().setSharedPreferencesName(getString(R.string.key_root_preference));
        setPreferencesFromResource(R.xml.root_preferences, rootKey);
    }
}
