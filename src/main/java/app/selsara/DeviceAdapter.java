/*
 * Backs a RecyclerView list of devices built from scan records. upsertDevice merges each
 * ScanRecord2 into the shared items list, finding an existing entry by address through
 * DeviceFilter, and fills in model, location, signal, battery and storage fields. It then re-sorts
 * with DeviceComparator and redraws the whole list. onBindViewHolder turns one DeviceInfo2 into a
 * row's texts, icons and colours, while row clicks and the shared last-location listener report
 * taps to an ItemClickListener. selectedPosition is shared state: row clicks set it, sortItems
 * moves it with the selected device, and binding reads it to highlight one row.
 */
package app.selsara;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvador.igotugps.R;

import app.device.DeviceInfo2;
import app.dralania.ScanRecord2;
import app.dfu.MemoryUsage;
import app.gps.util.AppHelper;
import ble.DeviceModel;
import log.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

public final class DeviceAdapter extends RecyclerView.Adapter {
    public static final int DEFAULT_INDEX = 0;
    public final Context context;
    /**
     * Index of the highlighted row; NO_POSITION (-1) means no row is highlighted.
     */
    public int selectedPosition = RecyclerView.NO_POSITION;
    public int selectedColor;
    // data is passed into the constructor
    public List<DeviceInfo2> items;
    /**
     * May stay null, in which case taps only move the highlight.
     */
    public ItemClickListener itemClickListener;

    public DeviceAdapter(Context context, ArrayList<DeviceInfo2> deviceInfo) {
        super();
        this.context = context;
        this.items = deviceInfo;
    }

    /**
     * Returns the entry it updated or created. Entries are keyed by address compared ignoring
     * case, so repeated scans of one device update a single entry instead of adding duplicates.
     */
    @SuppressLint("NotifyDataSetChanged")
    public final DeviceInfo2 upsertDevice(@NonNull ScanRecord2 scanRecord) {
        final DeviceInfo2 item;
        final Optional<DeviceInfo2> tmp = items.stream().filter(new DeviceFilter(0, scanRecord)).findAny();

        final int model = AppHelper.getModelCode(scanRecord.getModel());

        // Address and device id are set only when the entry is created; later scans do not change
        // them.
        if (tmp.isPresent()) {
            item = tmp.get();
        } else {
            item = new DeviceInfo2();
            items.add(item);
            item.setBtAddress(scanRecord.getAddress());
            item.setDeviceId(scanRecord.getModelId());
        }

        item.setDevType(model);
        // Bit 2 (mask 4) of the scan flags marks long range, e.g. flags 0b0110 gives true and
        // 0b0011 gives false.
        item.setLongRange((scanRecord.flags & (1 << 2)) != 0);

        // Location is overwritten only when this scan carries one, so an entry keeps its last
        // known position across scans that have none.
        if (scanRecord.hasLocation()) {
            item.setTime(scanRecord.locTime);
            item.setLatitude(scanRecord.latitude);
            item.setLongitude(scanRecord.longitude);
        }

        item.setRssi(scanRecord.rssi);
        item.setBattery(scanRecord.battery);
        // Stored in seconds, not milliseconds.
        item.setLastScanTime(System.currentTimeMillis() / 1000);

        // A capacity is filled in from the model only when the scan brings no memory usage of its
        // own, and it is stored back on the scan record. Models not listed in the switch leave it
        // null, so no storage text is set.
        if (scanRecord.memoryUsage == null) {
            DeviceModel dm = scanRecord.getModel().toMaDeviceType();
            if (dm != null) {
                int idx = scanRecord.sensorIndex;
                MemoryUsage pl = null;
                switch (dm) {
                    case GT120B:
                        // 2 * 1024 * 1024 - 4096 = 2093056; the 8 * 1024 * 1024 cases give 8384512
                        // and 8323072, and GW1 gives 7864320.
                        pl = new MemoryUsage((2 * 1024 * 1024) - 4096, idx);
                        break;
                    case GT600B:
                        pl = new MemoryUsage((8 * 1024 * 1024) - 4096, idx);
                        break;
                    case G2S:
                    case G6S:
                        pl = new MemoryUsage((8 * 1024 * 1024) - 65536, idx);
                        break;
                    case GW1:
                        pl = new MemoryUsage((30 * 256 * 1024) - 0, idx);
                        break;
                }
                scanRecord.memoryUsage = pl;
            }
        }

        MemoryUsage mu;

        // Storage shows the remaining share as a whole percent: 250 used of 1000 gives 0.25, 100 -
        // 25 = 75 and the text "75%"; the cast truncates, so 0.333 gives 67. A zero total or a
        // negative ratio leaves the previous storage text unchanged.
        if ((mu = scanRecord.memoryUsage) != null) {
            if (mu.recordsTotal != 0) {
                double used = mu.recordsUsed / (double) mu.recordsTotal;
                if (used >= 0) {
                    int remainingPercent = 100 - (int) (used * 100.0);
                    item.setStorage(String.format(Locale.getDefault(), "%d%%", remainingPercent));
                }
            }
        }

        // Sorting can move any row, including a newly added one, so the whole list is redrawn
        // rather than a single item.
        sortItems();

        notifyDataSetChanged();
        return item;
    }

    /** Sorts the rows and moves the selection to the selected device's new row. */
    public final synchronized void sortItems() {
        // The selected device is captured as an object before the sort so indexOf can find its new
        // row afterwards; an out-of-range selectedPosition captures nothing and leaves
        // selectedPosition as it was.
        final DeviceInfo2 selected = selectedPosition >= 0 && selectedPosition < items.size() ? items.get(selectedPosition) : null;
        Collections.sort(items, new DeviceComparator());
        if (selected != null) {
            // indexOf returns -1, which equals NO_POSITION, if the device is no longer in the
            // list.
            selectedPosition = items.indexOf(selected);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // inflates the row layout from xml when needed
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.gw1_home_device_item, parent, false);
        RecyclerView.ViewHolder viewHolder = new DeviceViewHolder(view);
        // The colour is cached here for onBindViewHolder; a holder is always created before it is
        // bound, so the field is set before first use.
        selectedColor = parent.getContext().getColor(R.color.common_list_select_bg);
        return viewHolder;

    }

    // binds the data to the view and textview in each row
    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Each view is set in both branches of every check below, because holders are recycled and
        // would otherwise keep a previous device's values.
        DeviceInfo2 device = items.get(position);

        DeviceViewHolder deviceViewHolder = (DeviceViewHolder) holder;

        deviceViewHolder.nameText.setText(device.getDisplayName());

        int backgroundColor;
        if (selectedPosition == position) {
            backgroundColor = selectedColor;
        } else {
            backgroundColor = Color.TRANSPARENT;
        }

        deviceViewHolder.itemView.setBackgroundColor(backgroundColor);


        // Dev types 12, 13 and 14 use battery + 10, capped at 100 once it reaches 90: 75 becomes
        // 85, and 80 becomes 90 and then 100. The icon and the text below share this adjustment.
        int batteryValue = device.getDevType() == 13
                || device.getDevType() == 12
                || device.getDevType() == 14 ?
                (device.getBattery() + 10 >= 90 ? 100 : device.getBattery() + 10) : device.getBattery();
        int resId = AppHelper.getBatteryIcon(batteryValue);
        deviceViewHolder.batteryIcon.setImageResource(resId);

        String batteryText;
        // A negative reading is shown as "--%" whatever the type; otherwise the adjusted types get
        // a "< " prefix, e.g. "< 85%".
        if (device.getBattery() < 0) {
            batteryText = "--%";
        } else if (device.getDevType() == 13
                || device.getDevType() == 12
                || device.getDevType() == 14) {
            int iShowBattery = device.getBattery();
            iShowBattery += 10;
            if (iShowBattery >= 90) {
                iShowBattery = 100;
            }
            batteryText = String.format(Locale.getDefault(), "< %d%%", iShowBattery);
        } else {
            batteryText = String.format(Locale.getDefault(), "%d%%", device.getBattery());
        }
        deviceViewHolder.batteryText.setText(batteryText);

        Context context = holder.itemView.getContext();

        Bitmap iconBitmap = AppHelper.loadStickerBitmap(context, device.getDeviceId());
        deviceViewHolder.icon.setImageBitmap(iconBitmap);

        // Storage text such as "75%" is turned back into 75 for the icon; empty or unparsable text
        // leaves -1.
        int storageValue = -1;
        try {
            if (!TextUtils.isEmpty(device.getStorage())) {
                storageValue = Integer.parseInt(device.getStorage().replace("%", ""));
            }
        } catch (Exception ignore) {
        }
        int storageResId = AppHelper.getStorageIcon(storageValue);
        deviceViewHolder.storageIcon.setImageResource(storageResId);

        deviceViewHolder.storageText.setText(TextUtils.isEmpty(device.getStorage()) ? "--" : device.getStorage());

        // Date(long) takes milliseconds since the epoch, and the formatter uses the default time
        // zone; without a location the text stays "--".
        String timeText = "--";
        if (device.hasLocation()) {
            try {
                Date date = new Date(device.getTime());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                timeText = sdf.format(date);
            } catch (Exception ignored) {
            }
        }
        deviceViewHolder.lastLocationTime.setText(timeText);

        // The device is stored as the button's tag so the single shared lastLocationListener knows
        // which row was tapped. Without a location the tag and listener are cleared and the button
        // is greyed, so a recycled row cannot report a stale device.
        if (device.hasLocation()) {
            deviceViewHolder.lastLocationIcon.setColorFilter(null);
            deviceViewHolder.lastLocationView.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_find_device_round_bg_enable));
            deviceViewHolder.lastLocationView.setOnClickListener(lastLocationListener);
            deviceViewHolder.lastLocationView.setTag(device);
        } else {
            deviceViewHolder.lastLocationIcon.setColorFilter(ContextCompat.getColor(context, R.color.common_gray), PorterDuff.Mode.SRC_IN);
            deviceViewHolder.lastLocationView.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_find_device_round_bg_disable));
            deviceViewHolder.lastLocationView.setOnClickListener(null);
            deviceViewHolder.lastLocationView.setTag(null);
        }

        // The same age test splits the sort order in DeviceComparator: a negative age greys this
        // icon and sorts the device after all others.
        if (device.getLastScanAge() >= 0) {
            deviceViewHolder.scannableIcon.setColorFilter(null);
        } else {
            deviceViewHolder.scannableIcon.setColorFilter(ContextCompat.getColor(context, R.color.common_gray), PorterDuff.Mode.SRC_IN);
        }

        // An rssi of -9999 leaves the signal text blank; any other value is formatted with the
        // rssi_fmt string.
        if (device.getRssi() == -9999) {
            deviceViewHolder.rssiText.setText("");
        } else {
            deviceViewHolder.rssiText.setText(String.format(this.context.getString(R.string.rssi_fmt), device.getRssi()));
        }

        // Follows the long-range flag set in upsertDevice.
        if (device.isLongRange()) {
            deviceViewHolder.lrText.setVisibility(View.VISIBLE);
            deviceViewHolder.lrText.setText("(LR)");
        } else {
            deviceViewHolder.lrText.setVisibility(View.GONE);
        }
    }

    // stores and recycles views as they are scrolled off screen
    public final class DeviceViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        public final ImageView icon;
        public final TextView nameText;
        public final TextView rssiText;
        public final TextView lrText;
        public final ImageView batteryIcon;
        public final TextView batteryText;
        public final ImageView storageIcon;
        public final TextView storageText;
        public final ImageView lastLocationIcon;
        public final TextView lastLocationTime;
        public final ImageView scannableIcon;
        public final ViewGroup lastLocationView;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.imgIcon);
            nameText = itemView.findViewById(R.id.txtName);
            rssiText = itemView.findViewById(R.id.txtRssi);
            lrText = itemView.findViewById(R.id.txt_lr);
            batteryIcon = itemView.findViewById(R.id.imgBattery);
            batteryText = itemView.findViewById(R.id.txtBattery);
            storageIcon = itemView.findViewById(R.id.imgStorage);
            storageText = itemView.findViewById(R.id.txtStorage);
            lastLocationIcon = itemView.findViewById(R.id.imgLastLocation);
            lastLocationTime = itemView.findViewById(R.id.txtLastLocationTime);
            scannableIcon = itemView.findViewById(R.id.img_scannable);
            lastLocationView = itemView.findViewById(R.id.vgLastLocation);
            // The whole row is the click target, handled by this holder's onClick.
            itemView.setOnClickListener(this);
        }

        /**
         * The previous row is refreshed first so it loses the highlight, then the tapped row so it
         * gains it. Tapping the row that is already selected skips the second refresh but still
         * calls the listener.
         */
        @Override
        public void onClick(View view) {
            Logger.print("onClick", "GW1HomeDeviceAdapter");
            // A holder not bound to any adapter position is ignored, so selectedPosition never
            // becomes -1 from a click.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                Logger.print("NO_POSITION", "GW1HomeDeviceAdapter");
                return;
            }
            notifyItemChanged(selectedPosition);
            int position = getAdapterPosition();

            if (selectedPosition != position) {
                selectedPosition = position;
                notifyItemChanged(position);
            }

            if (itemClickListener != null) {
                // selectedPosition now equals the tapped position.
                DeviceInfo2 item = items.get(selectedPosition);
                itemClickListener.onItemClick(item);
            }
            Logger.print("onClick end", "GW1HomeDeviceAdapter");
        }
    }

    // Forwards taps on an item's last-location button to the listener
    public final View.OnClickListener lastLocationListener = new View.OnClickListener() {

        // One instance serves every row; the device comes from the view tag set in
        // onBindViewHolder, and a null tag is ignored.
        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                DeviceInfo2 item = (DeviceInfo2) v.getTag();
                if (item != null) {
                    itemClickListener.onItemLastLocationClick(item);
                }
            }
        }
    };

    /**
     * One callback for a row tap and one for the row's last-location button.
     */
    public interface ItemClickListener {
        void onItemClick(DeviceInfo2 deviceInfo);

        void onItemLastLocationClick(DeviceInfo2 item);
    }
}
