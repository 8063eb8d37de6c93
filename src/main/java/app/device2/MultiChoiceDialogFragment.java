/*
 * Shows a list of options either as radio choices or as checkboxes, built from the arguments
 * packed by newMultiChoiceInstance. The boolean array read from the arguments is the single record
 * of the selection: the item listeners write into it, and the OK handler passes that same array to
 * a ChoiceDialogListener. That listener is looked up on the target fragment first and on the host
 * activity second. updateOkButton keeps OK enabled only while at least one entry is true; it runs
 * when the dialog is shown and after every item click. Cancel calls onCancelled on the same
 * listener.
 */
package app.device2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Arrays;

import log.Logger;

public class MultiChoiceDialogFragment extends DialogFragment {
    public static final int DEFAULT_CODE = 0;
    /**
     * Kept so that updateOkButton can reach the OK button; null until onCreateDialog has built the
     * dialog.
     */
    public AlertDialog dialog;
    /**
     * Current selection with one entry per item, changed in place by the click handlers.
     */
    public boolean[] checked;
    public boolean singleChoice;
    public String title;
    public String[] items;
    /**
     * Id passed by the caller, reloaded from the arguments and written back on save.
     */
    public int itemId;

    /**
     * Implemented by the target fragment or the host activity to receive the result.
     */
    public interface ChoiceDialogListener {
        void onCancelled();
        void onConfirmed(boolean[] choices);
    }

    /**
     * Stops at the first true entry. Example: {false, true, false} stops at index 1 and enables
     * OK, while all-false leaves OK disabled. Does nothing before the dialog exists.
     */
    public static void updateOkButton(MultiChoiceDialogFragment fragment) {
        AlertDialog dialog = fragment.dialog;
        if (dialog != null) {
            boolean isChecked = false;
            View ok =
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            int i = 0;
            while (i < fragment.checked.length) {
                if (fragment.checked[i]) {
                    isChecked = true;
                    break;
                } else {
                    i = i + 1;
                }
            }
            ok.setEnabled(isChecked);
        }
    }

    /**
     * checked must hold one entry per title; in single-choice mode the first true entry is the
     * initial selection.
     */
    public static MultiChoiceDialogFragment newMultiChoiceInstance(int id, String title, String[] titleList, boolean[] checked, boolean singleChoice) {
        // All values travel in the arguments Bundle so that onCreateDialog can rebuild the dialog
        // from them.
        MultiChoiceDialogFragment fragment = new MultiChoiceDialogFragment();
        Bundle args = new Bundle();
        args.putInt("m_id", id);
        args.putString("m_title", title);
        args.putStringArray("m_titleList", titleList);
        args.putBooleanArray("m_checkedIdx", checked);
        args.putBoolean("m_singleChoice", singleChoice);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        // Fields are reloaded from the arguments each time the dialog is built.
        this.title = getArguments().getString("m_title");
        this.items = getArguments().getStringArray("m_titleList");
        this.itemId = getArguments().getInt("m_id");
        this.checked = getArguments().getBooleanArray("m_checkedIdx");
        this.singleChoice = getArguments().getBoolean("m_singleChoice");

        final AlertDialog.Builder matDialogBuilder =
                new AlertDialog.Builder(getActivity());
        matDialogBuilder
                .setTitle(this.title)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                final MultiChoiceDialogFragment fragment = MultiChoiceDialogFragment.this;
                                final Object listener;
                                final Fragment target2 = fragment.getTargetFragment();
                                // The target fragment takes priority; the activity is asked only
                                // when the target is not a listener, and with neither the
                                // confirmation is dropped.
                                if (target2 instanceof ChoiceDialogListener) {
                                    listener = ((ChoiceDialogListener)target2);
                                    ((ChoiceDialogListener) listener)
                                            .onConfirmed(fragment.checked);
                                } else {
                                    FragmentActivity activity = fragment.getActivity();
                                    if ((activity instanceof ChoiceDialogListener)) {
                                        listener = ((ChoiceDialogListener) activity);
                                        ((ChoiceDialogListener) listener)
                                                .onConfirmed(fragment.checked);
                                    }
                                }
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        Object listener;
                        Fragment fragment2 =
                                MultiChoiceDialogFragment.this;
                        Object target2 =
                                fragment2.getTargetFragment();
                        if ((target2 instanceof ChoiceDialogListener)) {
                            listener = ((ChoiceDialogListener) target2);
                        } else {
                            target2 = fragment2.getActivity();
                            // With no listener anywhere, Cancel just closes the dialog.
                            if (!(target2 instanceof ChoiceDialogListener)) {
                                return;
                            }
                            listener = ((ChoiceDialogListener) target2);
                        }
                        ((ChoiceDialogListener) listener).onCancelled();
                    }
                });
        if (this.singleChoice) {
            // The first true entry becomes the preselected radio item. Example: {false, true,
            // true} preselects index 1. With no true entry, -1 tells the builder to select
            // nothing, and OK stays disabled until the user picks an item.
            int idx = -1;
            for (int i = 0; i < checked.length; i++) {
                if (!checked[i]) {
                    continue;
                }
                idx = i;
                break;
            }
            matDialogBuilder.setSingleChoiceItems(this.items, idx,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            final MultiChoiceDialogFragment fragment = MultiChoiceDialogFragment.this;
                            Logger.debug("onClick: " + i, "r0");
                            // Clearing before setting keeps exactly one entry true after a click,
                            // so the array passed to onConfirmed names only the chosen item.
                            Arrays.fill(fragment.checked, false);
                            final boolean[] nChoices = fragment.checked;
                            nChoices[i] = true;
                           MultiChoiceDialogFragment.updateOkButton(fragment);
                        }
                    });
        } else {
            // The initial check states come from the same array that the listener below updates.
            matDialogBuilder.setMultiChoiceItems(
                    items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i, boolean isChecked) {
                            final MultiChoiceDialogFragment fragment = MultiChoiceDialogFragment.this;
                            boolean[] choices = fragment.checked;
                            // Only the clicked entry changes; the other entries keep their state.
                            choices[i] = isChecked;
                            MultiChoiceDialogFragment.updateOkButton(fragment);
                        }
                    });
        }
        dialog = matDialogBuilder.create();
        // The OK button exists only once the dialog is shown, so its first enabled state is set
        // here.
        this.dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public final void onShow(DialogInterface dialogInterface) {
                MultiChoiceDialogFragment.updateOkButton(MultiChoiceDialogFragment.this);
            }
        });
        return this.dialog;
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    @Override
    public final void onResume() {
        super.onResume();
        Logger.info("onResume", "r0");
    }
    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        Logger.info("onSaveInstanceState", "r0");
        // Writes the current fields under the same key names the arguments use.
        bundle.putString("m_title", this.title);
        bundle.putStringArray("m_titleList", this.items);
        bundle.putInt("m_id", this.itemId);
        bundle.putBooleanArray("m_checkedIdx", this.checked);
        super.onSaveInstanceState(bundle);
    }
    @Override
    public final void onPause() {
        super.onPause();
        Logger.info("onPause", "r0");
    }

    @Override
    public final void onStop() {
        super.onStop();
    }
    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        Logger.info("onDismiss", "r0");
        super.onDismiss(dialogInterface);
    }

}
