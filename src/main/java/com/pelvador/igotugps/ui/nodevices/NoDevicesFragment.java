package com.pelvador.igotugps.ui.nodevices;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.e_2;
import androidx.lifecycle.ViewModelProvider;

import com.pelvador.igotugps.MainActivity;
import com.pelvador.igotugps.R;
import com.pelvador.igotugps.ScanWizardActivity;

import viewmodel.DeviceViewModel;

/**
 * Shown when there are no devices; offers the scan wizard or a way back to the main screen.
 */
public class NoDevicesFragment extends e_2 {

    @Override
    public final boolean W(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_home_cancel) {
            Bundle bundle = new Bundle();
            // A value of 0 tells MainActivity not to start the setup wizard.
            bundle.putInt("run_setup_wizard", 0);
            Intent intent = new Intent(s(), MainActivity.class);
            intent.putExtras(bundle);
            // Clearing the task makes MainActivity the only activity left, so Back does not come
            // back to this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            w0(intent);
        } else {
            // Other menu items are left for other handlers.
            return false;
        }

        return true;
    }

    @Override
    public final View P(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        q0();

        DeviceViewModel deviceViewModel = new ViewModelProvider(this).get(DeviceViewModel.class);

        View root = inflater.inflate(R.layout.fragment_no_devices, container, false);
        root.findViewById(R.id.btn_go_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(s(), ScanWizardActivity.class);
                // Started from the host activity, so it, not this fragment, gets the result for
                // request code 100.
                p().startActivityForResult(intent, 100);
            }
        });

        return root;
    }
}
