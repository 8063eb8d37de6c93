/*
 * Lists nearby devices in a RecyclerView and keeps one row selected. Each row shows the device's
 * sticker image, name, last position with its time, distance and signal strength, with
 * placeholders where data is missing. A click on a row moves selectedPosition, redraws the old and
 * new rows and passes the new position to listener. The owner replaces items directly and must
 * notify the adapter itself.
 */
package com.pelvador.igotugps.ui.scanmap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvador.igotugps.R;

import java.util.ArrayList;
import java.util.List;

import app.device.NearbyDevice;
import app.gps.util.AppHelper;

public final class GW1ScanMapAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final Context context;
    /**
     * Read directly by getItemCount and onBindViewHolder; assigning a new list does not refresh
     * the view.
     */
    public List<NearbyDevice> items;
    public final Boolean metricUnits;
    /**
     * Index of the highlighted row, or -1 for none; only row clicks change it.
     */
    public int selectedPosition = -1;
    public GW1ScanMapItemClickCallback listener;

    public GW1ScanMapAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
        // The unit preference is read once here, so a later change of setting needs a new adapter.
        this.metricUnits = AppHelper.isMetricUnit(context);
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.scan_map_item, parent, false);
        GW1ScanMapViewHolder viewHolder = new GW1ScanMapViewHolder(itemView);
        @ColorInt int color = parent.getContext().getColor(R.color.common_list_select_bg);
        // Only the selected state gets the highlight color; in every other state the row has no
        // background drawable.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(color));
        itemView.setBackground(background);
        return viewHolder;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        NearbyDevice item = this.items.get(position);
        GW1ScanMapViewHolder viewHolder = (GW1ScanMapViewHolder) holder;
        // Rows are recycled, so the selection is set on every bind rather than once.
        holder.itemView.setSelected(position == this.selectedPosition);
        Context context = holder.itemView.getContext();
        Bitmap bmp = AppHelper.loadStickerBitmap(context, item.uniqueId);
        viewHolder.iconView.setImageBitmap(bmp);
        viewHolder.nameView.setText(item.name);
        // Example: with a null or invalid last position the text reads "--, --, " followed by the
        // formatted time.
        String lastLoc = String.format("%s, %s",
                item.lastPosition == null || !AppHelper.isValidLocation(item.lastPosition) ? "--, --" : AppHelper.formatCoordinates(item.lastPosition.getLatitude(), item.lastPosition.getLongitude()),
                item.getFormattedTime());
        viewHolder.lastLocationView.setText(lastLoc);
        // Distance only needs a last position to exist; unlike the coordinates, it is not checked
        // for validity.
        String distance = item.lastPosition == null ? "--" : AppHelper.formatDistance(this.context, item.distance, this.metricUnits);
        viewHolder.distanceView.setText(distance);
        // -9999 marks a device without an RSSI reading.
        if (item.getRssi() == (short) -9999) {
            viewHolder.rssiTextView.setText("-- dBm");
        } else {
            viewHolder.rssiTextView.setText(String.format(this.context.getString(R.string.rssi_fmt), item.getRssi()));
        }
        // A negative scan age grays the signal icon and replaces the RSSI text set just above with
        // "-- dBm". Otherwise any gray filter left on a recycled row is cleared.
        if (item.getLastScanAge() >= 0L) {
            viewHolder.rssiIconView.setColorFilter(null);
        } else {
            Object ignored = v.a_2.a;
            @ColorRes int colorResId = R.color.common_gray;
            viewHolder.rssiIconView.setColorFilter(context.getColor(colorResId), PorterDuff.Mode.SRC_IN);
            viewHolder.rssiTextView.setText("-- dBm");
        }
    }

    /**
     * Caches the row's subviews and handles its clicks; the constructor registers it only as click
     * listener, not for long clicks.
     */
    public final class GW1ScanMapViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public final ImageView iconView;
        public final TextView nameView;
        public final TextView lastLocationView;
        public final TextView distanceView;
        public final TextView rssiTextView;
        public final ImageView rssiIconView;

        public GW1ScanMapViewHolder(View v) {
            super(v);
            this.iconView = v.findViewById(R.id.imgIcon);
            this.nameView = v.findViewById(R.id.txtName);
            this.lastLocationView = v.findViewById(R.id.txtLastLocation);
            this.distanceView = v.findViewById(R.id.txtDistance);
            this.rssiTextView = v.findViewById(R.id.txtRssi);
            this.rssiIconView = v.findViewById(R.id.imgRssi);
            v.setOnClickListener(this);
        }

        @Override
        public final boolean onLongClick(View v) {
            return false;
        }

        @Override
        public final void onClick(View v) {
            // -1 is RecyclerView.NO_POSITION, returned while the row is being removed or the
            // layout is pending; such clicks are dropped.
            if (getAdapterPosition() == -1) {
                return;
            }
            GW1ScanMapAdapter gw1ScanMapAdapter = GW1ScanMapAdapter.this;
            // The old row is redrawn first to drop its highlight. Clicking the already selected
            // row keeps it selected and still calls the listener with the same position.
            gw1ScanMapAdapter.notifyItemChanged(gw1ScanMapAdapter.selectedPosition);
            int adapterPosition = getAdapterPosition();
            if (gw1ScanMapAdapter.selectedPosition != adapterPosition) {
                gw1ScanMapAdapter.selectedPosition = adapterPosition;
                gw1ScanMapAdapter.notifyItemChanged(adapterPosition);
            }
            GW1ScanMapItemClickCallback listener2 = gw1ScanMapAdapter.listener;
            if (listener2 != null) {
                listener2.onItemClick(gw1ScanMapAdapter.selectedPosition);
            }
        }

    }

    /**
     * Receives row clicks; GW1ScanMapItemIconClicker and GW1ScanMapItemLogger implement it.
     */
    public interface GW1ScanMapItemClickCallback {
        /**
         * @param position the selected item position after a click
         */
        void onItemClick(int position);
    }
}
