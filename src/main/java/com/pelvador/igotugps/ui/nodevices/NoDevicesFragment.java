/*
 * Shows the fragment_no_devices layout with a button that opens ScanWizardActivity. It handles the
 * action_home_cancel menu item by restarting MainActivity as a new task with run_setup_wizard set
 * to 0.
 */
package com.pelvador.igotugps.ui.nodevices;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.pelvador.igotugps.MainActivity;
import com.pelvador.igotugps.R;
import com.pelvador.igotugps.ScanWizardActivity;

import viewmodel.DeviceViewModel;

public class NoDevicesFragment extends Fragment {

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_home_cancel) {
            Bundle bundle = new Bundle();
            bundle.putInt("run_setup_wizard", 0);
            Intent intent = new Intent(getContext(), MainActivity.class);
            intent.putExtras(bundle);
            // CLEAR_TASK together with NEW_TASK finishes the activities already in the task, so
            // MainActivity starts alone in it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            // Returning false leaves other menu items to other handlers.
            return false;
        }

        return true;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without this call the fragment's onOptionsItemSelected is not invoked.
        setHasOptionsMenu(true);

        DeviceViewModel deviceViewModel = new ViewModelProvider(this).get(DeviceViewModel.class);

        View root = inflater.inflate(R.layout.fragment_no_devices, container, false);
        root.findViewById(R.id.btn_go_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ScanWizardActivity.class);
                // Started through the host activity, so the result with request code 100 goes to
                // the activity's onActivityResult.
                getActivity().startActivityForResult(intent, 100);
            }
        });

        return root;
    }
}
