/*
 * Shows a dialog listing the connectable DeviceInfo2 entries of one DeviceInfo parsed from the
 * "device" JSON argument. Entries can be edited or removed through the DeviceDialogListener
 * methods before the whole group is confirmed. saveDevice and deleteDevice change deviceGroup,
 * after which refreshList re-sorts and redraws the adapter. Confirm and cancel go to whichever of
 * the host activity and parent fragment implement DeviceSelectListener, with confirm passing
 * through DeviceDialogShowListener and DeviceConfirmClickListener.
 */
package app.device2;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.callback.ConnectDeviceAdapter;
import app.callback.DeviceNameComparator;
import app.device.DeviceInfo;
import app.device.DeviceInfo2;

import com.pelvador.igotugps.R;

import java.util.Collections;
import java.util.List;

public class DeviceListDialogFragment extends DialogFragment implements DeviceInputDialog.DeviceDialogListener {
    public final String TAG =
            DeviceListDialogFragment.class.getSimpleName();
    public AlertDialog dialog;
    public View dialogView;
    public RecyclerView recyclerView;
    public ConnectDeviceAdapter adapter;
    public DeviceInfo deviceGroup;
    public String selectedName;

    @Override
    @SuppressLint("DefaultLocale")
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // Inflated with a null parent because the view is handed to the AlertDialog builder rather
        // than attached to a layout here.
        this.dialogView = this.getActivity().getLayoutInflater().inflate(R.layout.dialog_gw1_connect_devices, null);
        Bundle arguments = this.getArguments();
        String json = arguments.getString("device");
        if (!TextUtils.isEmpty(json)) {
            this.deviceGroup = DeviceInfo.fromJson(json);
        }

        View view = this.dialogView.findViewById(R.id.recycleViewDeviceList);
        this.recyclerView = (RecyclerView) view;
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        this.recyclerView.setHasFixedSize(false);
        // The divider takes its orientation from a default LinearLayoutManager, which is vertical.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this.recyclerView.getContext(), layoutManager.getOrientation());
        this.recyclerView.addItemDecoration(dividerItemDecoration);
        List<DeviceInfo2> devices = this.deviceGroup.getConnectDevices();
        this.adapter = new ConnectDeviceAdapter(devices);
        this.recyclerView.setAdapter(this.adapter);
        // The first list is shown in the order getConnectDevices returns; sorting happens only in
        // later refreshList calls.
        this.adapter.listener = new DeviceClickListener(this);
        FragmentActivity activity = this.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String title = this.deviceGroup.getDisplayName();
        builder.setTitle(title);
        builder.setView(this.dialogView);
        // Cancel notifies each DeviceSelectListener among the host activity and parent fragment,
        // and the AlertDialog's own button handling closes the dialog.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FragmentActivity activity;
                activity = getActivity();
                if (activity instanceof DeviceSelectListener) {
                    DeviceSelectListener listener =
                            (DeviceSelectListener) activity;
                    listener.onDialogCancelled();
                }

                Fragment fragmentParent = getParentFragment();
                if (fragmentParent instanceof DeviceSelectListener) {
                    DeviceSelectListener listener = (DeviceSelectListener) fragmentParent;
                    listener.onDialogCancelled();
                }

            }
        });
        // A do-nothing listener; the real OK handling is installed when the dialog is shown.
        builder.setPositiveButton(android.R.string.ok, new EmptyClickListener2());
        AlertDialog dialog = builder.create();
        // Touches outside the dialog no longer close it; this call does not change what the back
        // key does.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DeviceDialogShowListener(this, dialog));
        // Stored so DeviceDialogShowListener can reach the OK button through the fragment.
        this.dialog = dialog;
        return dialog;

    }

    /**
     * Re-reads the group's devices, sorts them with DeviceNameComparator, resets the adapter's
     * selectedPosition to -1 and redraws every row, so a selection index from before the sort is
     * dropped.
     */
    public final void refreshList() {
        ConnectDeviceAdapter deviceAdapter = this.adapter;
        List list = this.deviceGroup.getConnectDevices();
        deviceAdapter.selectedPosition = -1;
        Collections.sort(list, new DeviceNameComparator());
        deviceAdapter.devices = list;
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Updates an existing entry rather than adding one: first it overwrites, via copyFrom, the
     * entry whose btAddress equals dev's ignoring case, and failing that, the entry whose
     * btAddress equals selectedName. Example: a dev address "b" matches an entry "B". If neither
     * matches, nothing is added, but the list is still refreshed and true is returned.
     */
    @Override
    public final boolean saveDevice(DeviceInfo2 dev) {
        int index;
        // The loop returns at the first match, so with duplicate addresses only the first entry is
        // updated.
        for (index = 0; index < this.deviceGroup.getConnectDevices().size(); index++) {
            DeviceInfo2 otherDevice = (DeviceInfo2) this.deviceGroup.getConnectDevices().get(index);
            if (otherDevice.btAddress.equalsIgnoreCase(dev.btAddress)) {
                otherDevice.copyFrom(dev);
                this.refreshList();
                return true;
            }
        }

        for (index = 0; index < this.deviceGroup.getConnectDevices().size(); index++) {
            DeviceInfo2 otherDevice = (DeviceInfo2) this.deviceGroup.getConnectDevices().get(index);
            // equalsIgnoreCase returns false for a null argument, so while selectedName is null
            // this loop changes nothing.
            if (otherDevice.btAddress.equalsIgnoreCase(this.selectedName)) {
                otherDevice.copyFrom(dev);
                break;
            }
        }

        this.refreshList();
        return true;
    }

    @Override
    public final void deleteDevice(DeviceInfo2 dev) {
        // A null dev is ignored without a refresh; otherwise removal is delegated to the group and
        // the list is redrawn.
        if (dev != null) {
            this.deviceGroup.removeConnectDevice(dev);
            this.refreshList();
        }
    }

    /**
     * Required by DeviceDialogListener; cancelling the input dialog leaves the list unchanged.
     */
    @Override
    public final void onCancelled() {
    }

    /**
     * Implemented by the host activity or parent fragment to receive the confirmed group or the
     * cancel.
     */
    public interface DeviceSelectListener {
        void onDeviceChosen(DeviceInfo device);

        void onDialogCancelled();
    }
}
