/*
 * Binds a list of DeviceInfo records to RecyclerView rows. Each row shows a name, battery,
 * storage, a sticker image, scan state and a last-location button, and one selected row is
 * highlighted. Row taps go through DeviceViewHolder.onClick, which moves the selection and asks
 * the fragment held by the HomeDeviceClickListener to show the device menu. Last-location taps
 * start ScanMapActivity with the device's text form. updateDevice merges fresh readings into the
 * matching list entry, persists it and re-sorts, and sortDevices keeps selectedPosition on the
 * same device after the reorder.
 */
package com.pelvador.igotugps.ui.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvador.igotugps.R;
import com.pelvador.igotugps.ui.scanmap.ScanMapActivity;
import actions.DeviceComparator;
import log.Logger;
import device.store.DeviceRepository;
import app.device.DeviceInfo;
import app.database.DeviceRecord;
import app.gps.util.AppHelper;

import java.io.File;
import java.util.Collections;
import java.util.List;

public final class DeviceListAdapter extends RecyclerView.Adapter {
    public interface OnDeviceClickListener {}

    /**
     * Shared with the caller: the constructor stores this reference, and updateDevice and
     * sortDevices change its entries and order in place.
     */
    public List<DeviceInfo> devices;
    /**
     * Must be a HomeDeviceClickListener whenever it is non-null, because both click handlers cast
     * it to that class to reach its fragment.
     */
    public OnDeviceClickListener listener;
    /**
     * Index of the highlighted row, or -1 when nothing is selected.
     */
    public int selectedPosition = -1;
    /**
     * Set in onCreateViewHolder, which RecyclerView calls before any bind, so onBindViewHolder
     * never reads it unset.
     */
    public int highlightColor;

    /**
     * Caches the row's child views once at creation and handles taps on the whole row.
     */
    public final class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final ImageView iconView;
        public final TextView nameView;
        public final ImageView batteryIconView;
        public final TextView batteryTextView;
        public final ImageView storageIconView;
        public final TextView storageTextView;
        public final ImageView dlStorageIconView;
        public final TextView dlStorageTextView;
        public final ImageView lastLocationIconView;
        public final TextView lastLocationTimeView;
        public final ImageView scannableIconView;
        public final ViewGroup lastLocationLayout;

        @Override
        public void onClick(View view) {
            Logger.log("onClick", "HomeFragment");
            String endLabel = "onClick end";
            // NO_POSITION is returned while the holder is not bound to an adapter position.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                endLabel = "NO_POSITION";
            } else {
                DeviceListAdapter adapter = DeviceListAdapter.this;
                // The old selected row is redrawn first so its highlight is cleared; tapping the
                // already selected row changes nothing else, and it stays selected.
                adapter.notifyItemChanged(adapter.selectedPosition);
                int position = getAdapterPosition();
                if (adapter.selectedPosition != position) {
                    adapter.selectedPosition = position;
                    adapter.notifyItemChanged(position);
                }
                if (adapter.listener != null) {
                    // Uses the just-updated selectedPosition, which equals the tapped row at this
                    // point.
                    DeviceInfo device = adapter.devices.get(adapter.selectedPosition);
                    HomeDeviceClickListener listener = (HomeDeviceClickListener) adapter.listener;
                    Logger.log("onItemClick: " + device, "HomeFragment");
                    // Any exception raised while showing the menu is caught here, so the closing
                    // log line below still runs.
                    try {
                        HomeFragment.showDeviceMenu(listener.fragment, device);
                    } catch (Exception e) {
                    }
                }
            }
            Logger.log(endLabel, "HomeFragment");
        }

        public DeviceViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.imgIcon);
            nameView = view.findViewById(R.id.txtName);
            batteryIconView = view.findViewById(R.id.imgBattery);
            batteryTextView = view.findViewById(R.id.txtBattery);
            storageIconView = view.findViewById(R.id.imgStorage);
            storageTextView = view.findViewById(R.id.txtStorage);
            dlStorageIconView = view.findViewById(R.id.imgDLStorage);
            dlStorageTextView = view.findViewById(R.id.txtDLStorage);
            lastLocationIconView = view.findViewById(R.id.imgLastLocation);
            lastLocationTimeView = view.findViewById(R.id.txtLastLocationTime);
            scannableIconView = view.findViewById(R.id.img_scannable);
            lastLocationLayout = view.findViewById(R.id.vgLastLocation);
            view.setOnClickListener(this);
        }
    }

    /**
     * One instance serves every row; it finds the device through the view tag that
     * onBindViewHolder sets, and that tag is null whenever the device has no valid location.
     */
    public final View.OnClickListener lastLocationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DeviceListAdapter adapter = DeviceListAdapter.this;
            OnDeviceClickListener listener = adapter.listener;
            if (listener != null) {
                DeviceInfo info = (DeviceInfo) view.getTag();
                if (info != null) {
                    HomeDeviceClickListener listener2 = (HomeDeviceClickListener) listener;
                    HomeFragment fragment = listener2.fragment;
                    Intent intent = new Intent(fragment.getActivity(), ScanMapActivity.class);
                    // The map screen receives the device as its toString() text under the
                    // "devItem" key.
                    intent.putExtra("devItem", info.toString());
                    fragment.startActivity(intent);
                }
            }
        }
    };

    /**
     * Every view property that some branch changes is set on every path here, because holders are
     * recycled and would otherwise keep values from the row they showed before.
     */
    @Override
    @SuppressLint({"SetTextI18n"})
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        DeviceInfo device = this.devices.get(position);
        DeviceViewHolder vh = (DeviceViewHolder) viewHolder;
        String displayName = device.getDisplayName();
        vh.nameView.setText(displayName);
        // Color 0 is fully transparent, so only the selected row gets a visible background.
        int color = 0;
        if (this.selectedPosition == position) {
            color = this.highlightColor;
        }
        vh.itemView.setBackgroundColor(color);
        int battIcon = AppHelper.getBatteryIcon(device.getBatteryLevel());
        vh.batteryIconView.setImageResource(battIcon);
        vh.batteryTextView.setText(device.getBatteryDisplay());
        String lastLocationText = device.getLastPositionText();
        TextView lastLocationTimeView = vh.lastLocationTimeView;
        lastLocationTimeView.setText(lastLocationText);
        int devType = device.deviceType;
        TextView txtStorage = vh.storageTextView;
        ImageView imgStorage = vh.storageIconView;
        TextView txtDLStorage = vh.dlStorageTextView;
        ImageView imgDLStorage = vh.dlStorageIconView;
        // Type 13 devices show two storage gauges, scan and DL, with their own icon set; other
        // types show one gauge chosen by AppHelper and hide the DL views.
        if (devType == 0xd) {
            int val = device.getStorageLevel();
            int storageIcon = R.drawable.img_storage_scan_unknown;
            // Buckets are 0–10, 11–25, 26–50, 51–85 and above 85; for example a level of 30 picks
            // the 50 icon, and any negative level keeps the unknown icon.
            if (val >= 0 && val <= 10) {
                storageIcon = R.drawable.img_storage_scan_00;
            } else if (val > 10 && val <= 25) {
                storageIcon = R.drawable.img_storage_scan_25;
            } else if (val > 25 && val <= 50) {
                storageIcon = R.drawable.img_storage_scan_50;
            } else if (val > 50 && val <= 85) {
                storageIcon = R.drawable.img_storage_scan_75;
            } else if (val > 85) {
                storageIcon = R.drawable.img_storage_scan_100;
            }
            imgStorage.setImageResource(storageIcon);
            txtStorage.setText(device.getStorageText());
            imgDLStorage.setVisibility(View.VISIBLE);
            txtDLStorage.setVisibility(View.VISIBLE);
            // dlStorage is text such as "42%": the percent sign is stripped and 42 is parsed,
            // which selects the dl_50 icon. Empty or unparseable text leaves -1, which keeps the
            // unknown icon.
            String str = device.dlStorage;
            int iStorage = -1;
            if (!TextUtils.isEmpty(str)) {
                try {
                    iStorage = Integer.parseInt(device.dlStorage.replace("%", ""));
                } catch (Exception e) {
                }
            }
            int dlIcon = R.drawable.img_storage_unknown;
            if (iStorage >= 0 && iStorage <= 10) {
                dlIcon = R.drawable.img_storage_dl_00;
            } else if (iStorage > 10 && iStorage <= 25) {
                dlIcon = R.drawable.img_storage_dl_25;
            } else if (iStorage > 25 && iStorage <= 50) {
                dlIcon = R.drawable.img_storage_dl_50;
            } else if (iStorage > 50 && iStorage <= 85) {
                dlIcon = R.drawable.img_storage_dl_75;
            } else if (iStorage > 85) {
                dlIcon = R.drawable.img_storage_dl_100;
            }
            imgDLStorage.setImageResource(dlIcon);
            txtDLStorage.setText(device.getDlStorageText());
        } else {
            imgDLStorage.setVisibility(View.GONE);
            txtDLStorage.setVisibility(View.GONE);
            imgStorage.setImageResource(AppHelper.getStorageIcon(device.getStorageLevel()));
            txtStorage.setText(device.getStorageText());
        }
        View v = vh.itemView;
        Context context = v.getContext();
        String addr = device.uniqueId;
        // The sticker is read from sticker.jpg in the device's sticker folder, keyed by uniqueId.
        // If the file is missing or cannot be decoded, a default image is used instead, with a
        // separate default for type 13.
        String stickerPath = AppHelper.getStickerDir(context, addr).getPath() + "/sticker.jpg";
        Bitmap bitmap = null;
        if (new File(stickerPath).exists()) {
            bitmap = BitmapFactory.decodeFile(stickerPath);
        }
        if (bitmap == null) {
            int defRes = R.drawable.img_user_default;
            if (devType == 0xd) {
                defRes = R.drawable.img_user_default_gw1;
            }
            bitmap = BitmapFactory.decodeResource(context.getResources(), defRes);
        }
        ImageView iconView = vh.iconView;
        iconView.setImageBitmap(bitmap);
        // A negative scan age tints the scannable icon gray; zero or more clears the tint.
        long age = device.getScanAgeSeconds();
        ImageView scannableView = vh.scannableIconView;
        // Visibility is reset to VISIBLE first, so a recycled row that last showed a virtual
        // device does not stay hidden.
        scannableView.setVisibility(View.VISIBLE);
        if (age >= 0) {
            scannableView.setColorFilter((ColorFilter) null);
        } else {
            scannableView.setColorFilter(context.getColor(R.color.common_gray), PorterDuff.Mode.SRC_IN);
        }
        int vType = device.virtualType;
        if (vType != 0) {
            // INVISIBLE keeps the icon's layout space for virtual devices.
            scannableView.setVisibility(View.INVISIBLE);
        }
        boolean hasValid = device.hasValidLocation();
        ImageView lastLocationIconView = vh.lastLocationIconView;
        View lastLocationLayout = vh.lastLocationLayout;
        // With a valid location the button is enabled and the device is stored as its tag for
        // lastLocationClickListener. Otherwise the listener and tag are cleared, so a recycled row
        // cannot open a stale device.
        if (hasValid) {
            lastLocationIconView.setColorFilter((ColorFilter) null);
            Drawable background = context.getDrawable(R.drawable.btn_find_device_round_bg_enable);
            lastLocationLayout.setBackground(background);
            lastLocationLayout.setOnClickListener(lastLocationClickListener);
            lastLocationLayout.setTag(device);
        } else {
            lastLocationIconView.setColorFilter(context.getColor(R.color.common_gray), PorterDuff.Mode.SRC_IN);
            Drawable disableBg = context.getDrawable(R.drawable.btn_find_device_round_bg_disable);
            lastLocationLayout.setBackground(disableBg);
            lastLocationLayout.setOnClickListener(null);
            lastLocationLayout.setTag(null);
        }
        // Any non-zero virtualType replaces the last-location time with "--", overriding the text
        // set above.
        boolean isPhone = device.virtualType != 0;
        if (isPhone) {
            lastLocationTimeView.setText("--");
        }
        // Type 13 rows hide the last-location button entirely, whatever its enabled state.
        if (device.deviceType == 0xd) {
            lastLocationLayout.setVisibility(View.GONE);
        } else {
            lastLocationLayout.setVisibility(View.VISIBLE);
        }
    }

    public DeviceListAdapter(List<DeviceInfo> data) {
        this.devices = data;
    }

    @Override
    public int getItemCount() {
        return this.devices.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_device_item, (ViewGroup) null);
        DeviceViewHolder vh = new DeviceViewHolder(view);
        // The highlight color is read from resources each time a holder is created.
        this.highlightColor = parent.getContext().getColor(R.color.common_list_select_bg);
        return vh;
    }

    /**
     * Finds the first entry whose address equals the given one and copies in battery, storage,
     * last position and scan time, then writes that entry through DeviceRepository. Battery is
     * copied only when the new level is 0 or more. Storage and DL storage are copied only when ver
     * is non-empty and compares at or above "1.2.230111", the update is not from a scan, and the
     * new storage level is 0 or more. The list is re-sorted even when no entry matched.
     */
    @SuppressLint({"NotifyDataSetChanged"})
    public void updateDevice(Context context, DeviceInfo deviceInfo, boolean isScan, String ver) {
        for (int i = 0; i < this.devices.size(); i++) {
            DeviceInfo q = this.devices.get(i);
            if (q.address.equals(deviceInfo.address)) {
                if (deviceInfo.getBatteryLevel() >= 0) {
                    q.battery = deviceInfo.battery;
                }
                if (!TextUtils.isEmpty(ver) && DeviceRecord.compareVersions(ver, "1.2.230111") >= 0 && !isScan && deviceInfo.getStorageLevel() >= 0) {
                    q.setStorage(deviceInfo.getStorageText());
                    q.setDlStorage(deviceInfo.getDlStorageText());
                }
                q.lastPosition = deviceInfo.lastPosition;
                q.lastScanTime = deviceInfo.lastScanTime;
                new DeviceRepository(context).updateDevice(q);
                break;
            }
        }
        sortDevices();
    }

    @SuppressLint({"NotifyDataSetChanged"})
    public void sortDevices() {
        // Sorting can move rows, so the selection index is moved to the selected device's new row.
        DeviceInfo selected = (this.selectedPosition >= 0 && this.selectedPosition < this.devices.size()) ? this.devices.get(this.selectedPosition) : null;
        // DeviceComparator decides the row order; indexOf then finds the selected device again by
        // equals.
        Collections.sort(this.devices, new DeviceComparator());
        if (selected != null) {
            this.selectedPosition = this.devices.indexOf(selected);
        }
        // A full refresh is needed because any row may have moved.
        notifyDataSetChanged();
    }
}
