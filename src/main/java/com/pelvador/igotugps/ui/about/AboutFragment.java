package com.pelvador.igotugps.ui.about;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.pelvador.igotugps.R;

import androidx.appcompat.app.AppCompatActivity;
import viewmodel.AboutViewModel;

public class AboutFragment extends Fragment {

    public AboutViewModel viewModel;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Without this opt-in the framework never calls onPrepareOptionsMenu below, so the home
        // actions would stay visible.
        setHasOptionsMenu(true);

        // The host activity must be an AppCompatActivity, or this cast throws.
        ActionBar actionBarCompat = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBarCompat != null) {
            actionBarCompat.setTitle(R.string.menu_about);
        }

        ViewModelProvider viewModelProvider = new ViewModelProvider(this);
        viewModel = viewModelProvider.get(AboutViewModel.class);

        View root = inflater.inflate(R.layout.fragment_about, viewGroup, false);

        TextView softwareVersionTextView = root.findViewById(R.id.txtSoftwareVersion);
        // Observing with the view lifecycle owner stops updates once this view is destroyed, so an
        // observer never writes into a discarded TextView.
        viewModel.softwareVersion.observe(getViewLifecycleOwner(), new VersionObserver(softwareVersionTextView));

        TextView textView = root.findViewById(R.id.txtCopyright);
        viewModel.copyright.observe(getViewLifecycleOwner(), new CopyrightObserver(textView));

        ViewGroup viewGroup1 = root.findViewById(R.id.ll_online_service);
        viewGroup1.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AboutFragment aboutFragment = AboutFragment.this;
                // The address is read at tap time and handed to whatever app handles ACTION_VIEW
                // for it.
                String serviceURL = aboutFragment.getString(R.string.str_title_service_url);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(serviceURL));
                aboutFragment.startActivity(intent);
            }
        });

        return root;
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        // The menu must contain all three ids, since findItem returns null for a missing id and
        // setVisible would then throw.
        MenuItem menuItem = menu.findItem(R.id.action_home_menu_add);
        menuItem.setVisible(false);

        MenuItem scanMapMenuItem = menu.findItem(R.id.action_home_menu_scan_map);
        scanMapMenuItem.setVisible(false);

        MenuItem exportMenuItem = menu.findItem(R.id.action_home_menu_export);
        exportMenuItem.setVisible(false);
    }
}
