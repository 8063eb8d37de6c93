/*
 * RecyclerView adapter showing DeviceInfo2 entries by display name and Bluetooth address, with one
 * highlighted row. A row click moves the highlight and, when a listener is set, records the device
 * on the owning DeviceListDialogFragment and opens a DeviceInputDialog for it. The list is held by
 * reference rather than copied, so callers who change it must notify the adapter.
 */
package app.callback;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvador.igotugps.R;

import java.util.List;

import app.device.DeviceInfo2;
import app.device2.DeviceClickListener;
import app.device2.DeviceInputDialog;
import app.device2.DeviceListDialogFragment;
import log.Logger;

public final class ConnectDeviceAdapter extends RecyclerView.Adapter {
    public List<DeviceInfo2> devices;
    public OnDeviceClickListener listener;
    /**
     * -1 means no row is highlighted; otherwise this holds the adapter position last clicked.
     */
    public int selectedPosition;
    public int selectedColor;

    public ConnectDeviceAdapter(final List<DeviceInfo2> devices){
        selectedPosition=-1;
        this.devices=devices;
    }

    @Override
    public int getItemCount(){return devices.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,int viewType){
        final View v= LayoutInflater.from(parent.getContext()).inflate(R.layout.gw1_connect_device_item, parent, false);
        final ConnectViewHolder holder=new ConnectViewHolder(v);
        // The highlight colour is read when a holder is created, so it is set before any bind uses
        // it.
        selectedColor=parent.getContext().getColor(R.color.common_list_select_bg);
        return holder;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(RecyclerView.ViewHolder holder,int position){
        final DeviceInfo2 deviceInfo=devices.get(position);
        ((ConnectViewHolder)holder).nameView.setText(deviceInfo.getDisplayName());
        ((ConnectViewHolder)holder).addressView.setText(deviceInfo.btAddress);
        ((ConnectViewHolder)holder).itemView.setBackgroundColor(selectedPosition==position?selectedColor:0);
    }

    public interface OnDeviceClickListener{
    }

    public final class ConnectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public final TextView nameView;
        public final TextView addressView;

        public ConnectViewHolder(View view){
            super(view);
            nameView=(TextView)view.findViewById(R.id.txtName);
            addressView=(TextView)view.findViewById(R.id.txtBTAddress);
            view.setOnClickListener(this);
        }

        @Override
        public final void onClick(View v){
            // Clicks on a holder that is no longer tied to an adapter position are dropped.
            if(getAdapterPosition()==RecyclerView.NO_POSITION)
                return;
            // The old row is redrawn first so it loses its highlight; clicking the row that is
            // already selected just redraws it, still highlighted.
            ConnectDeviceAdapter.this.notifyItemChanged(selectedPosition);
            int position=getAdapterPosition();
            if(selectedPosition!=position) {
                selectedPosition=position;
                ConnectDeviceAdapter.this.notifyItemChanged(position);
            }
            if(listener!=null){
                DeviceInfo2 item=devices.get(position);
                // The listener is expected to be a DeviceClickListener, whose owner fragment
                // receives the selection and hosts the dialog.
                DeviceListDialogFragment fragment=((DeviceClickListener)listener).owner;
                String logTag=fragment.TAG;
                Logger.log("onItemClick: "+item.getDisplayName(),logTag);
                // The fragment stores the Bluetooth address, not the display name, in
                // selectedName.
                fragment.selectedName=item.btAddress;
                DeviceInputDialog dialog=new DeviceInputDialog();
                Bundle bundle=new Bundle();
                bundle.putString("connectDevice",item.toString());
                dialog.setArguments(bundle);
                // Edits go back to the list dialog (DeviceInputDialog reports to its target).
                dialog.setTargetFragment(fragment,0);
                // show the input dialog only once
                if(fragment.getParentFragmentManager().findFragmentByTag("DialogGW1Input")==null){
                    dialog.show(fragment.getParentFragmentManager(),"DialogGW1Input");
                }
            }
            Logger.log("onClick end","GW1ConnectDeviceAdapter");
        }
    }
}
