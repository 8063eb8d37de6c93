/*
 * Binds a list of Track summaries to RecyclerView rows showing the date range, distance and point
 * count, and keeps a single selected row in selectedPosition. A row click moves the highlight and
 * then reaches the RouteListFragment through the RouteAdapterListener set as itemClickListener.
 * That path starts a LoadPointsTask for the picked route with a ViewModelCallback of code 1. The
 * fragment's savingState and selectedIndex together stop a second load from starting while one
 * runs, or for the route already loaded. The items list is shared by reference: setItems stores
 * the caller's list, and RemoveRouteTask removes from it directly.
 */
package com.pelvador.igotugps.ui.route;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import app.device2.BackgroundExecutor;
import app.database.Track;
import log.Logger;
import app.gps.util.AppHelper;

import com.pelvador.igotugps.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dataview.LoadPointsTask;
import dataview.ViewModelCallback;

public final class RouteSummaryAdapter extends RecyclerView.Adapter {

    public List<Track> items;
    public final Context context;
    public final int timeFormat;
    /**
     * Read once at construction, so a change of units shows only in a new adapter.
     */
    public final Boolean isMetric;

    public View.OnLongClickListener longClickListener;
    public OnItemClickListener itemClickListener;

    /**
     * -1 means no row is selected; resetSelected restores this value.
     */
    public int selectedPosition = -1;
    /**
     * Filled in onCreateViewHolder, which runs before any row is bound.
     */
    public int selectedColor;

    public RouteSummaryAdapter(Context context, int timeFormat) {

        this.context = context;
        this.items = new ArrayList<>();
        this.isMetric = AppHelper.isMetricUnit(context);
        this.timeFormat = timeFormat;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        Track route = items.get(position);
        SummaryViewHolder summaryHolder = (SummaryViewHolder) holder;
        String dateStr = AppHelper.formatDateRange(route.getStartTime() / 1000,
                route.getEndTime() / 1000, timeFormat);
        summaryHolder.dateView.setText(dateStr);

        // For example, a distance of 5000 gives 5.00 km, or 5 × 0.621371 = 3.106855, shown as 3.11
        // miles when isMetric is false; Locale.US keeps a dot as the decimal separator.
        double distance_km = route.getDistance() / 1000.0;
        double distance_mile = distance_km * 0.621371;
        double output = isMetric ? distance_km : distance_mile;

        String distStr = String.format(Locale.US, "%.2f %s",
                output,  context.getString(isMetric ? R.string.str_title_unit_km_short : R.string.str_title_unit_mile_short));

        summaryHolder.distanceView.setText(distStr);

        String ptStr = String.format("%d %s",
                route.getCount(),  context.getString(R.string.unit_points));

        summaryHolder.pointsView.setText(ptStr);

        int bkColor = Color.TRANSPARENT;
        if (selectedPosition == position) {
            bkColor = selectedColor;
        }
        summaryHolder.itemView.setBackgroundColor(bkColor);
        // The bound position is stored on the row view so that code given only the view, such as
        // the long-click listener, can find the row.
        summaryHolder.itemView.setTag(position);

        // flag bit 4 marks data recorded by a schedule
        boolean isSchedule = (route.getFirstFlags() & 4) == 4;
        int textColorRes = isSchedule ? R.color.schedule_title_color: R.color.common_title_color;
        int textColor = context.getColor(textColorRes);

        summaryHolder.dateView.setTextColor(textColor);
        summaryHolder.distanceView.setTextColor(textColor);
        summaryHolder.pointsView.setTextColor(textColor);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.data_summary_item, parent, false);
        SummaryViewHolder holder = new SummaryViewHolder(view);
        selectedColor = parent.getContext().getColor(R.color.common_list_select_bg);
        return holder;
    }

    /**
     * Returns null for any out-of-range index, including -1 when nothing is selected.
     */
    public Track getItem(int p) {
        if (items != null && p >= 0 && p < items.size()) {
            return items.get(p);
        }

        return null;
    }

    public List<Track> getItems() {
        return items;
    }

    /**
     * selectedPosition is left unchanged, so the same index stays highlighted against the new
     * list.
     */
    public void setItems(List<Track> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void resetSelected() {
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    public void setItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setLongClickListener(View.OnLongClickListener listener) {
        longClickListener = listener;
    }

    /**
     * onClick casts itemClickListener to RouteAdapterListener, so any other implementation set
     * here throws ClassCastException on the first click.
     */
    public interface OnItemClickListener {
    }

    public final class SummaryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public final TextView dateView;
        public final TextView distanceView;
        public final TextView pointsView;

        public SummaryViewHolder(View itemView) {
            super(itemView);
            dateView = itemView.findViewById(R.id.txtDate);
            distanceView = itemView.findViewById(R.id.txtDistance);
            pointsView = itemView.findViewById(R.id.txtPoints);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // A holder that is no longer bound has no adapter position, so the click is ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }

            // Updating old as well as new positions
            RouteSummaryAdapter adapter = RouteSummaryAdapter.this;
            adapter.notifyItemChanged(adapter.selectedPosition);
            int position = getAdapterPosition();
            // Clicking the selected row again keeps it selected; the fragment's selectedIndex
            // check below then skips the reload.
            if (adapter.selectedPosition != position) {
                adapter.selectedPosition = position;
                adapter.notifyItemChanged(adapter.selectedPosition);
            }

            if (adapter.itemClickListener != null) {
                int index = adapter.selectedPosition;
                RouteAdapterListener routeAdapterListener = (RouteAdapterListener) adapter.itemClickListener;
                Logger.log("onItemClick:" + index, "d");
                RouteListFragment fragment = routeAdapterListener.fragment;
                // savingState serves as the busy flag. RouteViewModel sets it to FALSE at
                // construction, so the unboxing below does not meet null.
                Object busy = fragment.viewModel.savingState.getValue();
                // load the points of a newly picked route unless a load is still running
                if (!(Boolean) busy && fragment.selectedIndex != index) {
                    // Recorded before the load starts so that further clicks on the same row are
                    // ignored.
                    fragment.selectedIndex = index;
                    FragmentActivity activity = fragment.getActivity();
                    if (activity instanceof RouteListFragment.RouteListener) {
                        ((RouteListFragment.RouteListener) activity).onRouteLoadStart();
                    }
                    RouteViewModel viewModel = fragment.viewModel;
                    Track route = fragment.adapter.getItem(index);
                    // Set before the task is queued, so clicks arriving during the load see it as
                    // busy until it is set back to false.
                    viewModel.savingState.setValue(Boolean.TRUE);
                    new BackgroundExecutor().execute(new LoadPointsTask(route), new ViewModelCallback(viewModel, 1));
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // With no listener set, the long click is not consumed.
            if (longClickListener != null) {
                return longClickListener.onLongClick(view);
            }

            return false;
        }
    }
}
