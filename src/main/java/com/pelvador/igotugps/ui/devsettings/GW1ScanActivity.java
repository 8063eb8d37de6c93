/*
 * Hosts a scan screen for one device: the device arrives as JSON in the "devItem" extra, titles
 * the action bar, and is passed on as text in the fragment's "device" argument. The cancel menu
 * item follows the fragment's connectionState each time the menu is built. A private preferences
 * file named after the device's uniqueId is watched only between onResume and onPause, and changes
 * to it are just logged.
 */
package com.pelvador.igotugps.ui.devsettings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.pelvador.igotugps.R;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import app.device.DeviceInfo;
import log.Logger;
import app.callback.GW1ScanFragment;

public class GW1ScanActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set either to the newly created fragment or, after recreation, to the one the fragment
     * manager restored; null if none is found there.
     */
    public GW1ScanFragment scanFragment;

    /**
     * Parsed from the launching intent; it also names the preferences file and fills the
     * fragment's argument, so a device extra must be present for onCreate to complete.
     */
    public DeviceInfo deviceItem;
    public SharedPreferences preferences;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gw1_scan_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Bundle bundle = getIntent().getExtras();
        String baseLayerOfDevice = null;

        if (null != bundle) {
            baseLayerOfDevice = bundle.getString("devItem");
            deviceItem = DeviceInfo.fromJson(baseLayerOfDevice);
        }

        ActionBar actionBarCompat = getSupportActionBar();
        if (null != actionBarCompat) {
            if (null != deviceItem) {
                actionBarCompat.setTitle(deviceItem.getDisplayName());
            }

            actionBarCompat.setDisplayHomeAsUpEnabled(true);
        }

        // Only a fresh start adds the fragment; on recreation the fragment manager has already
        // restored it, and replacing it again would create a second instance.
        if (savedInstanceState == null) {
            GW1ScanFragment fragment = new GW1ScanFragment();
            Bundle arguments = new Bundle();
            arguments.putString("device", deviceItem.toString());
            fragment.setArguments(arguments);
            scanFragment = fragment;

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.fragment_content, scanFragment);
            transaction.commit();
        } else {
            scanFragment = (GW1ScanFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        }

        // Setup local preferences
        preferences = getSharedPreferences(deviceItem.uniqueId, MODE_PRIVATE);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.gw1_scan_menu, menu);

        MenuItem menuItem = menu.findItem(R.id.action_gw1_scan_cancel);
        // Both must exist; until the fragment is set, the item keeps whatever state the menu
        // resource gives it.
        if ((null != menuItem) && (null != scanFragment)) {
            String title = null;

            // Maps connectionState to the item: -1 disables it with the cancel title, 0 to 2
            // disable it and keep its current title, 3 enables it as cancel, 4 enables it as
            // rescan, and any other value leaves it untouched.
            switch (scanFragment.connectionState) {
                case -1: {
                    menuItem.setEnabled(false);
                    title = getString(R.string.str_title_cancel);
                }
                break;

                case 0:
                case 1:
                case 2: {
                    menuItem.setEnabled(false);
                }
                break;

                case 3: {
                    menuItem.setEnabled(true);
                    title = getString(R.string.str_title_cancel);
                }
                break;

                case 4: {
                    menuItem.setEnabled(true);
                    title = getString(R.string.str_title_rescan);
                }
                break;

                default:
                    break;
            }

            if (null != title) {
                menuItem.setTitle(title);
            }
        }

        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like back, but the event is still passed to the superclass
        // afterwards.
        if (android.R.id.home == item.getItemId()) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Paired with the registration in onResume so the listener is active only while the screen
        // is in the foreground.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int length = grantResults.length;
    }

    @Override
    public final void onResume() {
        super.onResume();
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes are only logged, carrying the changed key and tagged with this class name.
        Logger.log("onSharedPreferenceChanged:" + key, "GW1ScanActivity");
    }
}
