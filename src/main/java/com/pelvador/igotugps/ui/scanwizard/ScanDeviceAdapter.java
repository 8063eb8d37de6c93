package com.pelvador.igotugps.ui.scanwizard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvador.igotugps.R;

import java.util.List;

import app.device.DeviceInfo;
import app.gps.util.AppHelper;

/**
 * The scan step's list of the devices found: model icon, name and address; a tapped row is the
 * selected one and is told to the listener.
 */
public class ScanDeviceAdapter extends RecyclerView.Adapter<ScanDeviceAdapter.ViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public final List<DeviceInfo> items;
    public int selectedPosition = -1;
    public OnItemClickListener listener;

    public ScanDeviceAdapter(List<DeviceInfo> items) {
        this.items = items;
    }

    // a device seen again replaces its row (same address), a new one is added at the end
    public void updateItem(DeviceInfo device) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).address.equals(device.address)) {
                items.set(i, device);
                notifyItemChanged(i);
                return;
            }
        }
        items.add(device);
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.scan_wizard_device_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DeviceInfo device = items.get(position);
        holder.iconView.setImageResource(AppHelper.getModelIcon(device.deviceType));
        holder.nameView.setText(device.getDisplayName());
        holder.addressView.setText(device.address);
        holder.itemView.setBackgroundResource(position == selectedPosition ? R.color.common_list_select_bg : 0);
    }

    public final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final ImageView iconView;
        public final TextView nameView;
        public final TextView addressView;

        public ViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.imgIcon);
            nameView = view.findViewById(R.id.txtName);
            addressView = view.findViewById(R.id.txtBTAddress);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            selectedPosition = position;
            notifyDataSetChanged();
            if (listener != null) {
                listener.onItemClick(position);
            }
        }
    }
}
