/*
 * Shows one section's routes for a device in a RecyclerView fed by a fragment-scoped
 * RouteViewModel, and drives export and delete through dialogs. onCreate reads the section and
 * device from the arguments and restores the pending export type. onCreateView wires observers for
 * routes, points, progress states and export results, then starts loading. The edit menu opens a
 * list dialog whose choice arrives in onItemSelected. Export choices open a multi-choice dialog
 * whose checked rows come back in onConfirmed, which exports in the format held in exportType.
 * Finished exports are shared through a FileProvider chooser, or reported by a toast on failure.
 */
package com.pelvador.igotugps.ui.route;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvador.igotugps.R;

import dataview.TagLongClickListener;
import dataview.TimeRangeLabelFunction;
import app.device2.ListDialogFragment;
import app.device2.MultiChoiceDialogFragment;
import android.app.ProgressDialog;
import app.database.Track;
import app.database.Waypoint;
import app.device.DeviceInfo;
import log.Logger;
import util.EnumTables;
import app.gps.util.AppHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class RouteListFragment extends Fragment implements ListDialogFragment.OptionListener, MultiChoiceDialogFragment.ChoiceDialogListener {
    public static final int DEFAULT_INDEX = 0;
    /**
     * Index into EnumTables.table(4); the value found there is the filter type given to the
     * adapter, the date formatter and the exports.
     */
    public int sectionType;
    public RecyclerView recyclerView;
    public RouteSummaryAdapter adapter;
    public ProgressDialog progressDialog;
    public RouteViewModel viewModel;
    public DeviceInfo device;
    /**
     * -1 means no route is selected; this hides the last edit-menu entry and leaves the export
     * dialog without a pre-checked row.
     */
    public int selectedIndex = -1;
    public ProgressBar progressBar;

    // 2: export to GPX, 3: export to CSV
    public int exportType = 1;

    /**
     * Showing reuses one non-cancelable dialog per fragment. Hiding dismisses it and clears the
     * field, so the next show builds a fresh one.
     */
    public static void showProgress(final RouteListFragment fragment, final boolean isShow) {
        if (isShow) {
            if (fragment.progressDialog == null)
                fragment.progressDialog = new ProgressDialog(fragment.requireActivity());
            fragment.progressDialog.setCancelable(false);
            fragment.progressDialog.show();
        } else {
            if (fragment.progressDialog != null)
                fragment.progressDialog.dismiss();
            fragment.progressDialog = null;
        }
    }

    /**
     * Shares the file through this app's FileProvider, whose authority is the package name plus
     * ".fileprovider". The content URI is what gets sent, not the raw path.
     */
    public static void shareFile(RouteListFragment routeListFragment, String filePath) {
        File file = new File(filePath);

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        Uri fileUri = FileProvider.getUriForFile(routeListFragment.requireActivity(), routeListFragment.requireActivity().getPackageName() + ".fileprovider", file);

        shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Read and write grants are given to every package that resolves the send intent, before
        // the chooser opens.
        List<ResolveInfo> resInfoList = routeListFragment.requireActivity().getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            routeListFragment.requireActivity().grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        shareIntent.setType("application/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        routeListFragment.startActivity(Intent.createChooser(shareIntent, routeListFragment.getString(R.string.str_title_export)));
    }

    /**
     * id 0 is the edit-menu list dialog. Position 0 exports GPX (type 2), position 1 exports CSV
     * (type 3), and position 2 deletes the selected route.
     */
    @Override
    public void onItemSelected(String tag, int id, int position) {
        switch (id) {
            case 0: {
                switch (position) {
                    case 0:
                    case 1: {
                        exportType = position == 0 ? 2 : 3;

                        List<Track> data = adapter.getItems();
                        // With no routes there is nothing to choose from, so an info dialog is
                        // shown instead of the picker.
                        if (data == null || data.size() <= 0) {
                            AppHelper.showConfirmDialog(requireContext(),
                                    getString(R.string.str_title_export),
                                    getString(R.string.str_msg_no_data_for_export),
                                    null,
                                    null);
                        } else {
                            // Titles keep the adapter's item order, so the checked flags returned
                            // later line up index for index with adapter.getItems().
                            List<String> titleList = (List<String>) data.stream().map(new TimeRangeLabelFunction(this)).collect(Collectors.toList());
                            String[] titles = titleList.toArray(new String[titleList.size()]);

                            boolean[] selected = new boolean[titles.length];
                            // pre-check the currently selected route.
                            if (selectedIndex >= 0 && selectedIndex < selected.length)
                                selected[selectedIndex] = true;
                            FragmentManager fm = getParentFragmentManager();
                            // The tag check stops repeated taps from stacking a second export
                            // dialog.
                            if (fm.findFragmentByTag("OPTION_MENU_EXPORT") == null) {
                                String title = getString((exportType == 2) ? R.string.str_title_export_gpx : R.string.str_title_export_csv);
                                MultiChoiceDialogFragment dialog = MultiChoiceDialogFragment.newMultiChoiceInstance(0, title, titles, selected, exportType == 3);
                                // This fragment is set as the dialog's target with request code 0.
                                dialog.setTargetFragment(this, 0);
                                dialog.show(fm, "OPTION_MENU_EXPORT");
                            }
                        }
                        break;
                    }
                    case 2: {
                        Track item = adapter.getItem(selectedIndex);
                        if (item != null) {
                            // Start and end times are divided by 1000, from milliseconds to
                            // seconds, before the route's date range is formatted for the
                            // confirmation text.
                            int filterType = EnumTables.table(4)[sectionType];
                            String dateRangeText = AppHelper.formatDateRange(item.getStartTime() / 1000, item.getEndTime() / 1000, filterType);
                            String msg = String.format(getString(R.string.str_msg_delete_route), dateRangeText);
                            // RemoveRouteTask is passed as the confirm action of the dialog.
                            AppHelper.showConfirmDialog(requireContext(), getString(R.string.str_title_delete), msg, new RemoveRouteTask(this, item), null);
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * selectedArray must have at least as many entries as the adapter has items. Entry i chooses
     * adapter item i, so the list must not change while the dialog is open.
     */
    @Override
    public void onConfirmed(boolean[] selectedArray) {
        List<Track> data = adapter.getItems();
        List<Track> checkedList = new ArrayList<>();
        for (int idx = 0; idx < data.size(); idx++) {
            if (selectedArray[idx]) {
                checkedList.add(data.get(idx));
            }
        }

        // Only types 2 and 3 start an export; any other value drops the selection.
        if (exportType == 2) {
            // select mutiple route items
            viewModel.exportGpx(device, checkedList, EnumTables.table(4)[sectionType]);
        } else if (exportType == 3) {
            viewModel.exportCsv(device, checkedList, EnumTables.table(4)[sectionType]);
        }
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeping the type lets a confirmation that arrives after recreation still export in the
        // format the user picked.
        outState.putInt("export_type", exportType);
    }

    @Override
    public void onDestroyView() {
        // Dismisses any progress dialog before the view goes away, so it does not outlive the
        // view.
        showProgress(this, false);
        super.onDestroyView();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Section 0 is the default when there are no arguments; device is only set from the
        // arguments.
        sectionType = 0;
        Bundle bundle = getArguments();
        if (bundle != null) {
            sectionType = bundle.getInt("section_type");
            device = DeviceInfo.fromJson(bundle.getString("device_item"));
        }

        if (savedInstanceState != null)
            exportType = savedInstanceState.getInt("export_type", exportType);

        // The ViewModel is scoped to this fragment, so its LiveData and any running load survive
        // configuration changes.
        viewModel = new ViewModelProvider(this).get(RouteViewModel.class);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_data_view_page, container, false);
        recyclerView = rootView.findViewById(R.id.recycleViewList);
        progressBar = rootView.findViewById(R.id.progressBar);
        // This manager is only used to read the orientation for the divider; the RecyclerView gets
        // its own instance.
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setHasFixedSize(false);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(),
                layoutManager.getOrientation()));

        adapter = new RouteSummaryAdapter(requireContext(), EnumTables.table(4)[sectionType]);
        adapter.setItemClickListener(new RouteAdapterListener(this));
        adapter.setLongClickListener(new TagLongClickListener());
        recyclerView.setAdapter(adapter);
        // The host activity is told first, when it implements RouteListener. The adapter's items
        // are then replaced and its selection reset.
        viewModel.getRoutes().observe(getViewLifecycleOwner(), new Observer<List<Track>>() {
            @Override
            public void onChanged(List<Track> routes) {
                FragmentActivity activity = RouteListFragment.this.requireActivity();
                if (activity instanceof RouteListener)
                    ((RouteListener) activity).onSummaryLoaded(sectionType, routes);
                adapter.setItems(routes);
                adapter.resetSelected();
            }
        });
        // One observer serves both loading and saving states, so whichever changed last decides
        // whether the bar shows.
        Observer<Boolean> loadingObserver = new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean visible) {
                progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        };
        viewModel.getLoadingState().observe(getViewLifecycleOwner(), loadingObserver);
        viewModel.getSavingState().observe(getViewLifecycleOwner(), loadingObserver);
        viewModel.getPoints().observe(getViewLifecycleOwner(), new Observer<List<Waypoint>>() {
            @Override
            public void onChanged(List<Waypoint> points) {
                Logger.log("Load pt size: " + points.size(), "d");
                FragmentActivity activity = RouteListFragment.this.requireActivity();
                if (activity instanceof RouteListener)
                    ((RouteListener) activity).onPointsLoaded(points);

            }
        });
        // Deleting and updating both drive the modal progress dialog, not the inline bar.
        viewModel.getDeletingState().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isShow) {
                showProgress(RouteListFragment.this, isShow);
            }
        });
        viewModel.getUpdatingState().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isShow) {
                showProgress(RouteListFragment.this, isShow);
            }
        });
        // GPX results report success as resultCode 0 and are shared; any other code shows the
        // failure toast.
        viewModel.getExportState().observe(getViewLifecycleOwner(), new Observer<GpxExportTask.ExportResult>() {
            @Override
            public void onChanged(GpxExportTask.ExportResult exportResult) {
                Logger.log("ExportGpxResult: " + exportResult, "d");
                if (exportResult.resultCode == 0) {
                    shareFile(RouteListFragment.this, exportResult.filePath);
                } else {
                    Toast.makeText(requireContext(), getResources().getText(R.string.str_msg_export_failed), Toast.LENGTH_LONG).show();
                }
            }
        });
        // CSV results arrive on the import-state LiveData and use status 0 for success.
        viewModel.getImportState().observe(getViewLifecycleOwner(), new Observer<RouteExportTask.ExportResult>() {
            @Override
            public void onChanged(RouteExportTask.ExportResult exportResult) {
                Logger.log("ExportCsvResult: " + exportResult, "d");
                if (exportResult.status == 0) {
                    shareFile(RouteListFragment.this, exportResult.filePath);
                } else {
                    Toast.makeText(requireContext(), getResources().getText(R.string.str_msg_export_failed), Toast.LENGTH_LONG).show();
                }
            }
        });
        // Loading starts only after every observer is attached, and it needs device to have come
        // from the arguments.
        Logger.log("startLoadSummary: " + device.uniqueId + ", " + sectionType, "d");
        viewModel.loadRoutes(sectionType, device.uniqueId);
        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_edit_route) {
            Logger.log("onOptionsItemSelected action_edit_route", "d");
            String[] optionMenuTitles = getResources().getStringArray(R.array.edit_route_popup_menu);
            // The last menu title is only offered while a route is selected.
            boolean isItemSelected = (selectedIndex != -1);
            String[] titles;

            if (!isItemSelected) {
                List<String> titleList = new ArrayList<>(Arrays.asList(optionMenuTitles));
                int deleteIconIndex = optionMenuTitles.length - 1;
                titleList.remove(deleteIconIndex);
                titles = titleList.toArray(new String[0]);
            } else {
                titles = optionMenuTitles;
            }
            FragmentManager fm = getChildFragmentManager();
            // The list dialog is created with id 0, which routes its choice to the id 0 branch of
            // onItemSelected; the tag check prevents duplicates.
            if (fm.findFragmentByTag("OPTION_MENU") == null) {
                ListDialogFragment dialog = ListDialogFragment.newListInstance(0, "", titles);
                dialog.show(fm, "OPTION_MENU");
            }
        }
        // false is returned even when the edit item was handled.
        return false;
    }

    /**
     * Host activities may implement this; only onSummaryLoaded and onPointsLoaded are called from
     * this fragment.
     */
    public interface RouteListener {
        void onSummaryLoaded(int sectionType, List<Track> trackList);

        void onPointsLoaded(List<Waypoint> waypointList);

        void onRouteLoadStart();

        void onLoadFailed();

        void onMapIdle();
    }
}
