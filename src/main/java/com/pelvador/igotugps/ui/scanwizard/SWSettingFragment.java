/*
 * Shows the wizard's setting step for one device taken from the "device" fragment argument.
 * AppHelper maps its deviceType to a model name and icon, its uniqueId becomes the title, and the
 * action button is handled by a ClickActionHandler with kind 2 and this fragment.
 */
package com.pelvador.igotugps.ui.scanwizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.device.DeviceInfo;
import app.gps.util.AppHelper;
import app.scanmap.listeners.ClickActionHandler;

import com.pelvador.igotugps.R;

import binding.DeviceSettingBaseBinding;

import wizard.SettingViewModel;

public class SWSettingFragment extends Fragment {

    public DeviceInfo device;
    public DeviceSettingBaseBinding binding;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without arguments device stays null, yet the deviceType and uniqueId reads below need it
        // set.
        if (getArguments() != null) {
            device = getArguments().getParcelable("device");
        }
        // The view model is scoped to this fragment and is not read again in this method.
        SettingViewModel viewModel = new ViewModelProvider(this).get(SettingViewModel.class);

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_scan_wizard_setting, container, false);
        View root = binding.getRoot();

        String modelName = AppHelper.getModelName(device.deviceType);

        binding.descriptionText.setText(modelName);

        int iconRes = AppHelper.getModelIcon(device.deviceType);
        binding.iconImage.setImageResource(iconRes);

        binding.titleText.setText(device.uniqueId);

        binding.actionButton.setOnClickListener(new ClickActionHandler(2, this));

        return root;
    }
}
