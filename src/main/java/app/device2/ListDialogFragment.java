/*
 * Shows a list of strings in an AlertDialog, optionally with per-row icons, a check mark on the
 * selected row, greyed-out disabled rows and a cancel button. Factory methods pack the options
 * into the arguments bundle under m_ keys; onCreateDialog reads them back into fields, the
 * OptionAdapter draws rows from those fields, and onSaveInstanceState writes the same keys so a
 * re-created dialog looks the same. A row click or the cancel button is reported to an
 * OptionListener, and a row click also dismisses the dialog.
 */
package app.device2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import log.Logger;
import com.pelvador.igotugps.R;

// A general purpose dialog fragment that displays a list of options.
// Remember to implement ListDialogFragment.OptionListener in the activity or fragment that
// shows the dialog
@SuppressWarnings("deprecation")
public class ListDialogFragment extends DialogFragment {
    /**
     * Id used by the factories that take none; it comes back to the listener as dialogId.
     */
    public static final int DEFAULT_ID = 0;

    /**
     * Built in onCreateDialog; onPause reads it, so a pause before that would find it null.
     */
    public AlertDialog dialog;
    /**
     * Passed back unchanged to OptionListener.onItemSelected alongside userData and the row
     * position.
     */
    public int dialogId;
    public String title;
    /**
     * Row labels; its length sets the row count, and iconIds and disabledItems, when not null, are
     * indexed by the same positions, so they must be at least as long.
     */
    public String[] titles;
    public int[] iconIds;
    public boolean showCancelButton = false;
    public boolean showCheckBox = false;
    /**
     * String returned to the listener with each selection; it may be null, as newListInstance sets
     * it.
     */
    public String userData;
    /**
     * The value -1 means no preselected row: no check state is forced and the list is not scrolled
     * to a row on show.
     */
    public int selectedIndex = -1;
    /**
     * Null means every row is enabled; otherwise a true entry makes that row unclickable and draws
     * it greyed out.
     */
    public boolean[] disabledItems;

    /**
     * Looked up first on the parent fragment, then on the hosting activity; if neither implements
     * it, clicks are dropped silently.
     */
    public interface OptionListener {
        void onItemSelected(String userData, int dialogId, int position);
        void onCancel();
    }

    // The list item UI adapter
    public final class OptionAdapter extends BaseAdapter
    {
        public final LayoutInflater inflater;
        public final String[] items;
        public final boolean[] disabled;

        public OptionAdapter(FragmentActivity activity, String[] items, boolean[] disabled)
        {
            inflater = LayoutInflater.from(activity);
            this.items = items;
            this.disabled = disabled;
        }

        /**
         * Returns null for every position; rows are drawn straight from items, and click handling
         * uses the position, not the item.
         */
        @Override public Object getItem(int position) {
            return null;
        }

        @Override public long getItemId(int position) {
            return position;
        }

        @Override public int getCount() {
            return items.length;
        }

        /**
         * A disabled row reports false, which stops the ListView from treating it as clickable;
         * with no array the BaseAdapter default of true is used.
         */
        @Override
        public boolean isEnabled(int position) {
            if(disabled != null) {
                return !disabled[position];
            }
            return super.isEnabled(position);
        }

        /**
         * Reuses convertView when given, so any property not set on every call can carry over from
         * the row that view showed before.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = inflater.inflate(R.layout.dialog_option_menu, null);

            TextView tv = (TextView) convertView.findViewById(R.id.txt_title);
            tv.setText(items[position]);

            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            // With no icon array the icon view is hidden; otherwise iconIds[position] must be a
            // valid drawable resource.
            if (iconIds == null) {
                icon.setVisibility(View.GONE);
            } else {
                icon.setImageResource(iconIds[position]);
            }

            CheckedTextView checkBox = (CheckedTextView) convertView.findViewById(R.id.checkTextView);
            checkBox.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
            // With selectedIndex -1 the check state is left as the view already had it.
            if (showCheckBox && selectedIndex != -1)
                checkBox.setChecked(selectedIndex == position);

            if(disabled != null)
            {
                boolean bIsDisabled = disabled[position];
                // Disabled rows get light grey text and a disabled check box; enabled rows get
                // near-black text and an enabled one.
                tv.setTextColor(Color.parseColor(bIsDisabled ? "#C0C0C0" : "#202020"));
                checkBox.setEnabled(bIsDisabled ? false : true);
            }

            return convertView;
        }
    }

    /**
     * Builds a plain list with the given id and title: no icons, no cancel button, no user data
     * and no preselection.
     */
    public static ListDialogFragment newListInstance(int id, String title, String[] titleList) {
        ListDialogFragment fragment = new ListDialogFragment();

        Bundle args = new Bundle();
        args.putString("m_title", title);
        args.putInt("m_id", id);
        args.putStringArray("m_titleList", titleList);
        args.putIntArray("m_iconList", null);
        args.putBoolean("m_cancelButton", false);
        args.putString("m_userData", null);
        args.putInt("m_defSelIdx", -1);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Like newListInstance but with DEFAULT_ID, a disabled array parallel to titleList, and user
     * data returned to the listener.
     */
    public static ListDialogFragment newInstanceWithDisabled(String title, String[] titleList, boolean[] disabledList, String userData) {
        ListDialogFragment fragment = new ListDialogFragment();

        Bundle args = new Bundle();
        args.putString("m_title", title);
        args.putInt("m_id", DEFAULT_ID);
        args.putStringArray("m_titleList", titleList);
        args.putBooleanArray("m_disableList", disabledList);
        args.putIntArray("m_iconList", null);
        args.putBoolean("m_cancelButton", false);
        args.putString("m_userData", userData);
        args.putInt("m_defSelIdx", -1);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Untitled list with one icon per row; iconList must be as long as titleList since getView
     * indexes it by row.
     */
    public static ListDialogFragment newInstanceWithIcons(String[] titleList, int[] iconList) {
        ListDialogFragment fragment = new ListDialogFragment();

        Bundle args = new Bundle();
        args.putString("m_title", null);
        args.putInt("m_id", DEFAULT_ID);
        args.putStringArray("m_titleList", titleList);
        args.putIntArray("m_iconList", iconList);
        args.putBoolean("m_cancelButton", false);
        args.putString("m_userData", "");
        args.putInt("m_defSelIdx", -1);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle saveState) {
        super.onCreate(saveState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Arguments are read first and then fully replaced by the saved state when present, so state
     * saved in onSaveInstanceState wins after re-creation.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();

        // Get data from the arguments bundle
        title = getArguments().getString("m_title");
        titles = getArguments().getStringArray("m_titleList");
        iconIds = getArguments().getIntArray("m_iconList");
        dialogId = getArguments().getInt("m_id");
        userData = getArguments().getString("m_userData");
        showCancelButton = getArguments().getBoolean("m_cancelButton");
        // None of the factories puts m_bHasCheckBox, so on first creation getBoolean yields its
        // default of false unless a caller adds the key to the arguments.
        showCheckBox = getArguments().getBoolean("m_bHasCheckBox");
        selectedIndex = getArguments().getInt("m_defSelIdx");
        // getBooleanArray returns null when the key is absent, as with newListInstance and
        // newInstanceWithIcons, which leaves every row enabled.
        disabledItems = getArguments().getBooleanArray("m_disableList");

        // If this dialog is re-created when activity is restarted, use the data from the saved instance state
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("m_title");
            titles = savedInstanceState.getStringArray("m_titleList");
            iconIds = savedInstanceState.getIntArray("m_iconList");
            dialogId = savedInstanceState.getInt("m_id");
            showCancelButton = savedInstanceState.getBoolean("m_cancelButton");
            showCheckBox = savedInstanceState.getBoolean("m_bHasCheckBox");
            userData = savedInstanceState.getString("m_userData");
            selectedIndex = savedInstanceState.getInt("m_defSelIdx");
            disabledItems = savedInstanceState.getBooleanArray("m_disableList");
        }

        // Create the adapter
        final OptionAdapter adapter = new OptionAdapter(activity, titles, disabledItems);
        // The adapter is given a null click listener; selection is handled by the listener set on
        // the ListView below.
        dialog = new AlertDialog.Builder(activity)
                .setAdapter(adapter, null)
                .create();

        if (title != null)
            dialog.setTitle(title);

        // Only added when requested; as with any AlertDialog button, the dialog closes after the
        // click.
        if (showCancelButton) {
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Notify the parent view
                            Object target = getParentFragment();
                            if (!(target instanceof OptionListener)) {
                                target = getActivity();
                                if (!(target instanceof OptionListener))
                                    return;
                            }

                            ((OptionListener) target).onCancel();
                        }
                    });
        }
        ListView listView = dialog.getListView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Logger.d("onItemClick = "+i, "s0");
                // notifyDataSetChanged redraws the visible rows; selectedIndex itself is not
                // changed by the click.
                adapter.notifyDataSetChanged();

                // Notify the parent view
                Object target = getParentFragment();
                if (!(target instanceof OptionListener)) {
                    target = getActivity();
                }

                // The listener receives userData, dialogId and the clicked position i; the dialog
                // is dismissed whether or not a listener was found.
                if (target instanceof OptionListener)
                    ((OptionListener) target).onItemSelected(userData, dialogId, i);
                dismiss();
            }
        });

        listView.setSelector(R.color.blue_secondary);

        // The list is scrolled to the preselected row only once the dialog is shown; with -1 it is
        // left where it is.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d0) {
                if (selectedIndex != -1)
                    listView.setSelection(selectedIndex);
            }
        });
        dialog.setView(null);

        return dialog;
    }

    /**
     * Every field read in onCreateDialog is written here so a re-created dialog shows the same
     * list and options.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.d("onSaveInstanceState", "s0");

        outState.putString("m_title", title);
        outState.putStringArray("m_titleList", titles);
        outState.putIntArray("m_iconList", iconIds);
        outState.putInt("m_id", dialogId);
        outState.putBoolean("m_cancelButton", showCancelButton);
        outState.putBoolean("m_bHasCheckBox", showCheckBox);
        outState.putString("m_userData", userData);
        outState.putInt("m_defSelIdx", selectedIndex);
        outState.putBooleanArray("m_disableList", disabledItems);
        // These keys match those read in the saved-state branch of onCreateDialog, so renaming one
        // means renaming both.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.d("onPause", "s0");

        // Send a cancel event to the list to abort any touch in progress
        ListView listView = dialog.getListView();
        long downTime = SystemClock.uptimeMillis();
        // MotionEvent.obtain takes downTime, then an eventTime 10 ms later, the ACTION_CANCEL
        // action, coordinates 0,0 and no meta state.
        listView.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis() + 10, MotionEvent.ACTION_CANCEL, 0, 0, 0));
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d("onResume", "s0");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Also runs after the dismiss() in the row click handler.
        Logger.d("onDismiss", "s0");
        super.onDismiss(dialog);
    }
}
