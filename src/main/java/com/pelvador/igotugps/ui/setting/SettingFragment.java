package com.pelvador.igotugps.ui.setting;

import android.os.Bundle;
import android.view.Menu;

import androidx.preference.PreferenceFragmentCompat;

import com.pelvador.igotugps.R;

/**
 * The drawer's settings screen: the app-wide settings that the screens read from the preferences
 * file named by key_root_preference (distance unit, merging of schedule data).
 */
public class SettingFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setHasOptionsMenu(true);
        getPreferenceManager().setSharedPreferencesName(getString(R.string.key_root_preference));
        setPreferencesFromResource(R.xml.root_preferences, rootKey);
    }

    // the home screen's actions have no use on this page, as on the about page
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        for (int id : new int[] {R.id.action_home_menu_add, R.id.action_home_menu_scan_map, R.id.action_home_menu_export}) {
            menu.findItem(id).setVisible(false);
        }
    }
}
