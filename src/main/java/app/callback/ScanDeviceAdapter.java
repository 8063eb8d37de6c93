/*
 * RecyclerView adapter for scanned DeviceInfo rows showing a sticker icon, name, battery, address
 * and a checkbox. A row's box starts checked when checkedAddresses matches the device. Toggling
 * it, either directly or by clicking the row, runs checkListener, which adds or removes the
 * address in the GW1ScanFragment's selectedDevices. The action button is enabled only while that
 * fragment reports a non-empty selection.
 */
package app.callback;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvador.igotugps.R;

import java.util.ArrayList;
import java.util.List;

import app.device.DeviceInfo;
import app.gps.util.AppHelper;
import device.store.DevicePredicate;
import log.Logger;

public final class ScanDeviceAdapter extends RecyclerView.Adapter{
    public List<DeviceInfo> devices;
    public OnScanDeviceClickListener listener;
    /**
     * The constructor does not set this; it has to be assigned before the first bind, which
     * streams over it.
     */
    public List<String> checkedAddresses;
    public int selectedPosition;
    public static final int NO_SELECTION;

    static{
        NO_SELECTION=0;
    }

    public ScanDeviceAdapter(final ArrayList<DeviceInfo> devices){
        selectedPosition=-1;
        this.devices=devices;
    }

    @Override
    public int getItemCount(){return devices.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,int viewType){
        final View v= LayoutInflater.from(parent.getContext()).inflate(R.layout.gw1_scan_device_item, parent, false);
        return new ScanViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,int position){
        final DeviceInfo deviceInfo=devices.get(position);
        ((ScanViewHolder)holder).nameView.setText(deviceInfo.getDisplayName());
        // The battery level picks the icon, while the text comes separately from
        // getBatteryDisplay.
        int batteryLevel=deviceInfo.getBatteryLevel();
        ((ScanViewHolder)holder).batteryIconView.setImageResource(AppHelper.getBatteryIcon(batteryLevel));
        ((ScanViewHolder)holder).batteryView.setText(deviceInfo.getBatteryDisplay());
        ((ScanViewHolder)holder).addressView.setText(deviceInfo.address);
        ((ScanViewHolder)holder).iconView.setImageBitmap(AppHelper.loadStickerBitmap(holder.itemView.getContext(),deviceInfo.uniqueId));
        ((ScanViewHolder)holder).checkBox.setTag(position);
        ((ScanViewHolder)holder).checkBox.setOnCheckedChangeListener(checkListener);
        ((ScanViewHolder)holder).checkBox.setChecked(checkedAddresses.stream().anyMatch(new DevicePredicate(1,deviceInfo)));
    }

    public final CompoundButton.OnCheckedChangeListener checkListener=(compoundButton, isChecked)->
    {
        // The row is read from the tag set in onBindViewHolder rather than from a holder.
        int curPosition=(int)compoundButton.getTag();
        DeviceInfo deviceInfo=devices.get(curPosition);
        int noSelection=NO_SELECTION;
        Logger.log("onCheckedChanged: "+deviceInfo.address+" => "+isChecked,"c");
        // Without a listener only the log line runs and the selection does not change.
        if(listener != null){
            Boolean checked=isChecked;
            // The listener is expected to be a ScanAdapterListener whose fragment owns
            // selectedDevices.
            GW1ScanFragment fragment=((ScanAdapterListener)listener).scanFragment;
            int initMarker=GW1ScanFragment.DEFAULT_STATE;
            Logger.log("onItemClick: "+deviceInfo+" isChecked:"+checked,"i");
            try{
                boolean anyMatch=fragment.selectedDevices.stream().anyMatch(new DevicePredicate(3,deviceInfo));
                boolean booleanValue=checked;
                ArrayList checkedList=fragment.selectedDevices;
                // An address is added only when absent and removed only when present, so none is
                // stored twice: with ["A"] selected, checking A again leaves ["A"].
                if(booleanValue){
                    if(!anyMatch){
                        checkedList.add(deviceInfo.address);
                    }
                }else if(anyMatch){
                    checkedList.remove(deviceInfo.address);
                }
                Logger.log("mListCheckedBTAddress: "+checkedList,"i");
                ArrayList list=fragment.getSelectedDevices();
                // The action button is enabled only while getSelectedDevices is non-empty.
                fragment.binding.actionButton.setEnabled(list.size()>0);
            }catch(Exception e){
                // failures while updating the selection are ignored
            }
        }
    };

    public interface OnScanDeviceClickListener{
    }

    public final class ScanViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public final ImageView iconView;
        public final TextView nameView;
        public final ImageView batteryIconView;
        public final TextView batteryView;
        public final TextView addressView;
        public final CheckBox checkBox;

        public ScanViewHolder(View view){
            super(view);
            iconView=(ImageView)view.findViewById(R.id.imgIcon);
            nameView=(TextView)view.findViewById(R.id.txtName);
            batteryIconView=(ImageView)view.findViewById(R.id.imgBattery);
            batteryView=(TextView)view.findViewById(R.id.txtBattery);
            addressView=(TextView)view.findViewById(R.id.txtBTAddress);
            checkBox=(CheckBox)view.findViewById(R.id.checkBox);
            view.setOnClickListener(this);
        }

        @Override
        public final void onClick(View v){
            String logStr="onClick";
            Logger.log(logStr,"GW1ScanDeviceAdapter");
            // A holder without an adapter position only logs "NO_POSITION" and changes nothing.
            if(getAdapterPosition()==RecyclerView.NO_POSITION)
                logStr="NO_POSITION";
            else{
                int position=getAdapterPosition();
                if(selectedPosition!=position) {
                    selectedPosition=position;
                }
                // Flipping the box rather than the list sends the row click through checkListener,
                // the same path as tapping the box.
                checkBox.setChecked(checkBox.isChecked()==false);
                logStr="onClick end";
            }
            Logger.log(logStr,"GW1ScanDeviceAdapter");
        }
    }
}
