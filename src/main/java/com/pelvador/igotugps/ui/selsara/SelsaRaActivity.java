package com.pelvador.igotugps.ui.selsara;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pelvador.igotugps.R;

import app.device.DeviceInfo;
import app.selsara.SelsaRaFragment;

/**
 * The GW1 data view: hosts SelsaRaFragment for the GW1 of the "devItem" extra (the device menu's
 * "view data" on a GW1), which gets it as its "device" argument, as GW1ScanActivity hosts
 * GW1ScanFragment.
 */
public class SelsaRaActivity extends AppCompatActivity {
    public DeviceInfo deviceItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selsa_ra);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        deviceItem = DeviceInfo.fromJson(getIntent().getStringExtra("devItem"));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(deviceItem.getDisplayName());
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState == null) {
            SelsaRaFragment fragment = new SelsaRaFragment();
            Bundle arguments = new Bundle();
            arguments.putString("device", deviceItem.toString());
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
