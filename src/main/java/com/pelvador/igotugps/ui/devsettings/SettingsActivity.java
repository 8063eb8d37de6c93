/*
 * Lets the user edit one paired device's settings and push them to it. The settings live in a
 * SharedPreferences file named after the device's uniqueId. SettingsActivity hosts
 * DevSettingsFragment, which inflates the preference screen against that file, hides entries by
 * device type and firmware version, and makes groups of checkboxes behave as radio buttons. While
 * resumed, the activity watches the file and keeps a KEY_SETTING_CHANGED flag that shows the sync
 * menu item; a sync runs validateSettings first and clears the flag on success. It also runs the
 * icon chain of camera or gallery, then crop, then saved sticker, and checks battery-level
 * intervals before storing them.
 */
package com.pelvador.igotugps.ui.devsettings;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.pelvador.igotugps.R;
import com.pelvador.igotugps.ui.devsettings.numberpickerpreference.NumberDialogPreference;

import app.ble.profile.BleClientProfile;
import app.callback.ActionRunnable;
import app.callback.DeviceSettingsWriter;
import app.callback.DialogClickListener;
import app.callback.NoOpClickListener2;
import app.callback.Schedule;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import bitset.ConfigMarker;
import device.store.DeviceRepository;
import app.device2.BatteryIntervalDialog;
import app.device2.ConnectDialogFragment;
import app.device2.ListDialogFragment;
import log.Logger;
import app.device.DeviceInfo;
import picker.NumberPickerDialogFragment;
import app.database.DeviceRecord;
import geo.GeoMath;
import app.gps.util.AppHelper;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Receives results from the option list, connect and battery-interval dialogs and from the
 * activities it launches, and listens to the per-device preference file. The two temp-file paths
 * and the dirty flag are the state shared between the photo chain and the sync flow.
 */
public class SettingsActivity extends AppCompatActivity implements ListDialogFragment.OptionListener,
        ConnectDialogFragment.ConnectDialogListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        BatteryIntervalDialog.BatteryIntervalListener{

    public static final int UNSET_CODE = 0;

    /**
     * Parsed from the "devItem" JSON extra in onCreate. Its uniqueId names both the preference
     * file and the saved icon, so the activity expects to be started with that extra; onCreate
     * reads device.uniqueId without a null check.
     */
    public DeviceInfo device;
    /**
     * Created on a fresh start or looked up by container id after recreation; onActivityResult and
     * onIntervalSelected reach the preference screen through it.
     */
    public DevSettingsFragment settingsFragment;
    /**
     * The same per-device file that DevSettingsFragment binds its preferences to, so listener
     * events on it cover every edit made on the screen.
     */
    public SharedPreferences devicePrefs;
    /**
     * Path of the temp file the crop app writes into for request 202. It is kept across recreation
     * and deleted once the sticker is built or a request comes back unsuccessful.
     */
    public String cropFilePath = "";
    /**
     * Temp copy of the camera shot or the picked image that is handed to the crop step; like
     * cropFilePath it survives recreation through the saved state.
     */
    public String photoFilePath = "";
    /**
     * In-memory mirror of the persisted KEY_SETTING_CHANGED flag. It decides whether the sync menu
     * item is visible and whether back asks to save.
     */
    public Boolean settingsChanged = Boolean.FALSE;

    /**
     * Called by the icon option list that the user-icon preference opens. Only dialog id 0 is
     * handled and the operation string is not read. Taking a photo goes through the camera
     * permission check first; request code 110 is matched in onRequestPermissionsResult, which
     * calls takePhoto on a grant. Picking from the album comes back as request 201.
     */
    @Override
    public final void onItemSelected(String operation, int dlgId, int position) {

        if(dlgId == 0)
        {
            if(position == 0) //take photo
            {
                if(PackageManager.PERMISSION_GRANTED == GeoMath.checkPermission(this, Manifest.permission.CAMERA))
                {
                    takePhoto();
                }else {
                    requestPermissions(new String[] { Manifest.permission.CAMERA }, 110);
                }
            }
            else if(1 == position)  //pick from album
            {
                // If no gallery app handles ACTION_PICK, the launch throws and the user sees the
                // generic error toast instead.
                try {
                    Intent getImage = new Intent(Intent.ACTION_PICK);
                    getImage.setType("image/*");
                    startActivityForResult(getImage, 201);
                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.str_title_unknown_error), Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * Creates a fresh temp PNG path, exposes it as a content URI through the app's FileProvider
     * authority, and asks the camera to write there, so the image lands in a file this activity
     * owns. Besides the grant flags on the intent, each activity that resolves the intent gets
     * write access to that URI. The result returns as request 200. Any failure, including the case
     * where no camera app is available, ends in a toast and a log line.
     */
    public final void takePhoto()
    {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            photoFilePath = AppHelper.createTempFilePath(this, "", "png", true);
            Logger.debug("OPTION_IDX_TAKE_PICTURE  m_tmpPicFile -> " + photoFilePath, "SettingsActivity");

            File imgFile = new File(photoFilePath);
            Uri imgUri = FileProvider.getUriForFile(this, "com.pelvador.igotugps.fileprovider", imgFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri );
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            List<ResolveInfo> resInfoList = this.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                this.grantUriPermission(packageName, imgUri,Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            startActivityForResult(intent, 200);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.str_title_unknown_error), Toast.LENGTH_LONG).show();
            Logger.debug(e.toString(), "SettingsActivity");
        }
    }

    /**
     * Runs before every sync and stops at the first problem, showing one dialog and returning
     * false. The order is: empty logging schedule, then empty Bluetooth schedule, then a bad
     * password. Each schedule check applies only when its schedule-control box is on, and the
     * password check applies only when the password switch is on. Example: with logging schedule
     * control on and no slot set on any day, the logging message is shown and the Bluetooth and
     * password checks are not reached.
     */
    public final boolean validateSettings(){
        if(devicePrefs.getBoolean(getString(R.string.key_logging_schedule_control), false)){
            Schedule schedule = Schedule.fromJson(devicePrefs.getString(getString(R.string.key_schedule_logging), ""));
            // the schedule counts as empty when no day has any slot enabled
            boolean allDaysEmpty = true;
            // Scans the seven day rows and stops at the first row that holds a TRUE slot.
            for (int day = 0; day < 7; day++) {
                if (Arrays.asList(schedule.slots[day]).contains(Boolean.TRUE)) {
                    allDaysEmpty = false;
                    break;
                }
            }
            if (allDaysEmpty) {
                // OK on this dialog opens ScheduleActivity for the logging schedule under request
                // 300, the same route the schedule preference uses, so the result marks the
                // settings as changed. Cancel only closes the dialog.
                showConfirmDialog(null, getString(R.string.str_msg_schedule_table_logging), new Runnable() {
                    @Override
                    public void run() {
                        DevSettingsFragment fragment = settingsFragment;
                        Intent actSettings = new Intent(fragment.getContext(), ScheduleActivity.class);
                        actSettings.putExtra("devItem", fragment.deviceItem.toString());
                        actSettings.putExtra("key", fragment.getString(R.string.key_schedule_logging));
                        // Started from the activity rather than the fragment, so the result
                        // arrives in SettingsActivity.onActivityResult.
                        fragment.getActivity().startActivityForResult(actSettings, 300);
                    }
                },null);
                return false;
            }
        }

        // Same check and same dialog route for the Bluetooth schedule, with its own key and
        // message.
        if(devicePrefs.getBoolean(getString(R.string.key_bt_schedule_control), false)){
            Schedule schedule = Schedule.fromJson(devicePrefs.getString(getString(R.string.key_schedule_bt), ""));
            boolean allDaysEmpty = true;
            for (int day = 0; day < 7; day++) {
                if (Arrays.asList(schedule.slots[day]).contains(Boolean.TRUE)) {
                    allDaysEmpty = false;
                    break;
                }
            }
            if (allDaysEmpty) {
                showConfirmDialog(null, getString(R.string.str_msg_schedule_table_bt), new Runnable() {
                    @Override
                    public void run() {
                        DevSettingsFragment fragment = settingsFragment;
                        Intent actSettings = new Intent(fragment.getContext(), ScheduleActivity.class);
                        actSettings.putExtra("devItem", fragment.deviceItem.toString());
                        actSettings.putExtra("key", fragment.getString(R.string.key_schedule_bt));
                        fragment.getActivity().startActivityForResult(actSettings, 300);
                    }
                },null);

                return false;
            }
        }

        if(devicePrefs.getBoolean(getString(R.string.key_password_switch), false)){
            String pwd1 = devicePrefs.getString(getString(R.string.key_password_enter), "");
            String pwd2 = devicePrefs.getString(getString(R.string.key_password_confirm), "");

            // Mismatch is tested first. When the two entries are equal, the empty test below
            // catches the case where both are blank.
            if(!pwd1.equals(pwd2)) //password mismatch
            {
                showConfirmDialog(getString(R.string.str_title_password),
                        getString(R.string.str_msg_pwd_not_match),
                        null, null);
                return false;
            }
            else if(TextUtils.isEmpty(pwd1) && TextUtils.isEmpty(pwd2)) //empty password
            {
                showConfirmDialog(getString(R.string.str_title_password),
                        getString(R.string.str_msg_pwd_not_set),
                        null, null);
                return false;
            }
        }

        return true;
    }
    /**
     * Shows a two-button dialog and runs runOk or runCancel from the matching button. Either
     * runnable may be null, and then that button only closes the dialog. A null or empty title
     * leaves the dialog untitled. Used for validation errors (both runnables null), the back-press
     * save prompt and the schedule redirects.
     */
    public final void showConfirmDialog(final String title, final String message, final Runnable runOk, final Runnable runCancel)
    {
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this).create();
        if(!TextUtils.isEmpty(title)) {
            dialog.setTitle(title);
        }

        dialog.setMessage(message);

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (dialogInterface, which) -> {
            if (null != runOk) {
                runOk.run();
            }
        });

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialogInterface, which) -> {
            if (null != runCancel) {
                runCancel.run();
            }
        });

        dialog.show();
    }

    /**
     * Sends the image at uri to any app that handles the com.android.camera.action.CROP intent. It
     * asks for a square 1:1 JPEG written to a new temp file rather than returned inline, since
     * return-data is false. The output path is kept in cropFilePath so onActivityResult can read
     * it under request 202. Read and write grants are set on the intent and also given to each
     * resolving package. If no app takes the intent, the launch throws and a short toast is shown.
     */
    public final void cropImage(final Uri uri)
    {
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(uri, "image/*");

        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);

        cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        cropIntent.putExtra("return-data", false);

        cropFilePath = AppHelper.createTempFilePath(getApplicationContext(), "", "png", true);
        File cropFile = new File(cropFilePath);

        Uri cropFileUri = FileProvider.getUriForFile(this, "com.pelvador.igotugps.fileprovider", cropFile);

        cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        List<ResolveInfo> resInfoList = this.getPackageManager().queryIntentActivities(cropIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for(ResolveInfo resolveInfo : resInfoList){
            String packageName = resolveInfo.activityInfo.packageName;
            this.grantUriPermission(packageName, cropFileUri,Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, cropFileUri);
        try {
            startActivityForResult(cropIntent, 202);
        }
        catch (Exception e){
            Toast.makeText(getApplicationContext(), getString(R.string.str_title_unknown_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The dialogs' shown, cancel and accept callbacks need no handling on this screen, so these
     * bodies are empty.
     */
    public final void onDialogShown() {

    }
    @Override
    public final void onCancel() {

    }
    @Override
    public final void onDialogAccepted() {

    }

    /**
     * Called when the connect dialog finishes a command; the dialog is found by its
     * "DialogConnect" tag and dismissed first. After SET_SETTINGS the dirty flag is cleared in the
     * file and in memory, and the menu is rebuilt, which hides the sync item. If the activity is
     * resumed, that preference write also reaches onSharedPreferenceChanged, which only refreshes
     * the menu for this key. CLEAR_DATA only shows a toast. The device, client and marker
     * arguments are not read.
     */
    @Override
    public final void onConnectResult(ConnectDialogFragment.ConnectCommand command,
                                DeviceInfo device,
                                BleClientProfile bleClient,
                                ConfigMarker cfgMark){

        Fragment frag = getSupportFragmentManager().findFragmentByTag("DialogConnect");
        if(frag != null)
        {
            ((ConnectDialogFragment)frag).dismissDialog();
        }

        if(command == ConnectDialogFragment.ConnectCommand.SET_SETTINGS)
        {
            devicePrefs.edit().putBoolean("KEY_SETTING_CHANGED",false).apply();
            settingsChanged = false;

            invalidateOptionsMenu();
            Toast.makeText(getApplicationContext(), R.string.str_msg_sync_settings_ok, Toast.LENGTH_LONG).show();
        }
        else if(command == ConnectDialogFragment.ConnectCommand.CLEAR_DATA)
        {
            Toast.makeText(getApplicationContext(), R.string.str_msg_clear_log_ok, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dismisses the connect dialog and reports the failure. The dirty flag stays set, so the sync
     * item remains visible for another try.
     */
    @Override
    public final void onConnectFailed(){
        Fragment frag = getSupportFragmentManager().findFragmentByTag("DialogConnect");
        if(frag != null)
        {
            ((ConnectDialogFragment)frag).dismissDialog();
        }

        Toast.makeText(getApplicationContext(), R.string.str_msg_sync_settings_failed, Toast.LENGTH_LONG).show();
    }


    /**
     * Drives the icon chain and the schedule return. 201 (gallery) copies the picked image into a
     * temp file and crops it. 200 (camera) crops the file the camera wrote. 202 turns the crop
     * into a sticker, deletes both temp files, saves the sticker under the device's uniqueId and
     * refreshes the icon entry. 300 (schedule screen) marks the settings as changed. A result
     * other than OK deletes any temp files. The crop-start and sticker paths return early, so
     * super runs only on the other paths.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        String p;
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 201:
                    if (null != data && null != data.getData()) {
                        Uri orgImageUri = data.getData();
                        // The picked content URI is first copied into a private temp file, so the
                        // crop step gets a FileProvider URI to a file this activity owns and can
                        // grant access to. If the copy fails, the chain stops with a toast.
                        photoFilePath = AppHelper.createTempFilePath(getApplicationContext(), "", "png", true);

                        boolean result = AppHelper.copyUriToFile(getApplicationContext(), orgImageUri, photoFilePath);
                        if (!result) {
                            Toast.makeText(getApplicationContext(), getString(R.string.str_title_unknown_error), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        p = photoFilePath;
                        if (!TextUtils.isEmpty(p)) {
                            orgImageUri = FileProvider.getUriForFile(this, "com.pelvador.igotugps.fileprovider", new File(p));
                        }

                        try {
                            cropImage(orgImageUri);
                            return;
                        } catch (Exception e) {
                            // Builds the toast text from the generic error title followed by the
                            // exception text in parentheses.
                            String 期望顯示內容 = String.format("%s", getString(R.string.str_title_unknown_error));

                            期望顯示內容 += "(" + e.toString() + ")";

                            Toast.makeText(getApplicationContext(), 期望顯示內容, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case 200:
                    // photoFilePath was set by takePhoto before the camera launched, or restored
                    // from saved state if the activity was recreated while the camera was in
                    // front.
                    p = photoFilePath;
                    Uri imgFileUri = FileProvider.getUriForFile(this, "com.pelvador.igotugps.fileprovider", new File(p));
                    try {
                        cropImage(imgFileUri);
                        return;
                    } catch (Exception e) {
                        Toast.makeText(this, "Failed to create photo sticker.\n" + e.toString(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 202:
                    Logger.debug("REQUEST_ACT_CROP_PIC ->", "SettingsActivity");

                    Logger.debug("m_tmpCropFile -> " + cropFilePath, "SettingsActivity");
                    // The sticker is built before the crop file is deleted, because
                    // createPhotoSticker reads from that path.
                    Bitmap bitmap = AppHelper.createPhotoSticker(cropFilePath);
                    File cropFile = new File(cropFilePath);
                    if (cropFile.exists()) {
                        cropFile.delete();
                    }

                    File photoFile = new File(photoFilePath);
                    if (photoFile.exists()) {
                        photoFile.delete();
                    }

                    // Saved keyed by the device's uniqueId, after which the icon preference is
                    // told to redraw.
                    AppHelper.saveBitmapAsJpg(getApplicationContext(), bitmap, device.uniqueId);
                    settingsFragment.userIconPreference.refreshIcon();
                    return;
                case 300:
                    // Changes made while ScheduleActivity is in front are not seen by the
                    // preference listener, which is unregistered in onPause. So a 300 result sets
                    // the flag directly and rebuilds the menu to show the sync item.
                    devicePrefs.edit().putBoolean("KEY_SETTING_CHANGED",true).apply();
                    settingsChanged = true;
                    invalidateOptionsMenu();
                    break;
            }
        } else {
            // Both paths are checked for emptiness before a File is built, and delete errors are
            // ignored, so cleanup can't end the result handling early.
            if (!photoFilePath.isEmpty()) {
                try {
                    File photoFile = new File(photoFilePath);
                    if (photoFile.exists()) {
                        photoFile.delete();
                    }
                } catch (Exception ignored) {

                }
            }
            if (!cropFilePath.isEmpty()) {
                try {
                    File cropFile = new File(cropFilePath);
                    if (cropFile.exists()) {
                        cropFile.delete();
                    }
                } catch (Exception ignored) {

                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up the toolbar, reads the device from the "devItem" extra and titles the bar with its
     * display name. The fragment is created only on a fresh start. After recreation the fragment
     * manager restores it, and the temp-file paths come back from the saved state. Then the
     * per-device preference file is opened, an mAdvertisingInterval field is moved out of the
     * Bluetooth schedule JSON, and the dirty flag is loaded.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        Toolbar topBar = (Toolbar) findViewById(com.pelvador.igotugps.R.id.toolbar);
        setSupportActionBar(topBar);

        Intent itt = getIntent();
        Bundle bundle = itt.getExtras();
        if(null != bundle)
        {
            device = DeviceInfo.fromJson(bundle.getString("devItem"));
        }
        ActionBar ab = getSupportActionBar();
        if(null != ab){

            if(null != device) {
                ab.setTitle(device.getDisplayName());
            }

            ab.setDisplayHomeAsUpEnabled(true);
        }

        String KEY_ROOT_PREF_FILE_NAME = getString(R.string.key_root_preference);
        SharedPreferences prefs = getSharedPreferences(KEY_ROOT_PREF_FILE_NAME, MODE_PRIVATE);
        // The root file's distance-unit value "0", which is also the default, means metric; any
        // other value gives imperial units in the fragment.
        Boolean isMetric = prefs.getString(getString(R.string.key_distance_unit), "0").equals("0");

        if (savedInstanceState == null) {
            // A new fragment gets the device and unit through its constructor. On recreation it
            // reads them back from its own saved state instead.
            settingsFragment = new DevSettingsFragment(device, isMetric);
            FragmentManager fragmentManager = getSupportFragmentManager();
            androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.settings, settingsFragment);
            transaction.commit();
        }else{
            settingsFragment = (DevSettingsFragment)getSupportFragmentManager().findFragmentById(R.id.settings);
            photoFilePath = savedInstanceState.getString("photoFilePath", "");
            cropFilePath = savedInstanceState.getString("cropFilePath", "");
        }

        // Opened under the same name the fragment sets on its PreferenceManager, so the activity
        // and the fragment work on one file.
        devicePrefs = getSharedPreferences(device.uniqueId, MODE_PRIVATE);

        String btScheduleSettings = devicePrefs.getString(getString(R.string.key_schedule_bt), "");

        // If the stored Bluetooth schedule holds mAdvertisingInterval, its value is moved to the
        // broadcast-interval preference and the field is dropped from the JSON, so the value is
        // kept in one place. An empty or malformed string makes the JSONObject constructor throw,
        // and the step is skipped. These writes run before onResume registers the listener, so
        // they do not mark the settings as changed.
        try {
            JSONObject jObj = new JSONObject(btScheduleSettings);
            if(jObj.has("mAdvertisingInterval")) {
                int advertisingInterval = jObj.getInt("mAdvertisingInterval");
                devicePrefs.edit().putInt(getString(R.string.key_bt_broadcast_interval), advertisingInterval).apply();

                jObj.remove("mAdvertisingInterval");
                devicePrefs.edit().putString(getString(R.string.key_schedule_bt), jObj.toString()).apply();
            }
        }
        catch (Exception ignored){

        }

        settingsChanged = devicePrefs.getBoolean("KEY_SETTING_CHANGED",false);
    }

    /**
     * Shown when camera permission was denied and the system will no longer show its request
     * dialog. Back and outside touches can't dismiss it. Its only button opens this app's details
     * page in system settings, where the permission can be granted.
     */
    @SuppressLint("ValidFragment")
    public static class PermissionDialogFragment extends DialogFragment
    {
        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog dialog = new AlertDialog.Builder(
                    new ContextThemeWrapper(getActivity(),
                            android.R.style.Theme_DeviceDefault_Light_Dialog_Alert))
                    .setIcon(R.drawable.event_warning)
                    .setTitle(R.string.permission_required)
                    .setMessage(String.format(getString(R.string.ask_permission_msg), getString(R.string.app_name)))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            Uri uri = Uri.parse("package:" + getActivity().getPackageName());
                            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri));
                        }
                    })
                    .create();
            // The dialog's button exists only once the dialog is shown, so its color is set in the
            // show listener.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface d) {
                    Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveBtn.setTextColor(requireContext().getColor(R.color.blue_primary));
                }
            });

            return dialog;
        }
    }

    /**
     * An empty result array, which the platform delivers when a request is interrupted, is
     * ignored. For request 110, a grant starts the camera at once. A denial with no rationale to
     * show opens the settings dialog. A denial where a rationale could still be shown does
     * nothing.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        if(grantResults.length <= 0)
            return;

        if(requestCode == 110)
        {
            if(PackageManager.PERMISSION_GRANTED == grantResults[0]){
                takePhoto();
            }else if(!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)){
                PermissionDialogFragment permissionsFrag = new PermissionDialogFragment();
                permissionsFrag.show(getSupportFragmentManager(), "ASK_PERMISSION");
            }
        }
    }

    /**
     * Receives the battery-interval dialog's result for one level; batteryType 0 is medium, and
     * any other value is checked as low. The new pair is merged with the other level's stored pair
     * (defaults 50%/3600 s medium and 20%/7200 s low, as in the fragment). Three rules are
     * checked: medium threshold not below low; equal thresholds need equal intervals; otherwise
     * the medium interval must not exceed the low one. A failure shows a message and returns
     * false. Success stores the values and refreshes the summary. Without a fragment, it returns
     * false.
     */
    @Override
    public final boolean onIntervalSelected(int batteryType, int batteryThreshold, int msgInterval) {
        boolean result = false;
        Fragment frag = settingsFragment;
        if(null != frag)
        {
            DevSettingsFragment devFrag = (DevSettingsFragment)frag;

            result = true;

            SharedPreferences devPrefs = devFrag.getPreferenceManager().getSharedPreferences();
            int curMediumBatteryThr = devPrefs.getInt(devFrag.getString(R.string.key_battery_medium_threshold), 50);
            int curMediumMsgInterval = devPrefs.getInt(devFrag.getString(R.string.key_battery_medium_interval), 3600);
            int curLowBatteryThr = devPrefs.getInt(devFrag.getString(R.string.key_battery_low_threshold), 20);
            int curLowMsgInterval = devPrefs.getInt(devFrag.getString(R.string.key_battery_low_interval), 7200);

            if(0 == batteryType)
            {
                curMediumBatteryThr = batteryThreshold;
                curMediumMsgInterval = msgInterval;
            }
            else
            {
                curLowBatteryThr = batteryThreshold;
                curLowMsgInterval = msgInterval;
            }

            // Example: with low at 20%, choosing medium 15% gives 15 < 20 and the
            // medium-must-be-greater message. Medium 20% at 3600 s against low 20% at 7200 s
            // breaks the equal-interval rule. Medium 50% at 10800 s against low 20% at 7200 s
            // breaks the last rule.
            if(curMediumBatteryThr < curLowBatteryThr)//medium should > low
            {
                String displayMsg = String.format(devFrag.getString(R.string.str_msg_battery_warning_medium_must_greater_than),
                        devFrag.getString(R.string.str_title_battery_medium),
                        devFrag.getString(R.string.str_title_battery_low),
                        devFrag.getString(R.string.str_title_battery_medium),
                        curMediumBatteryThr+"%",
                        devFrag.getString(R.string.str_title_battery_low),
                        curLowBatteryThr+"%");

                FragmentActivity act = devFrag.getActivity();
                if (act instanceof SettingsActivity) {
                    ((SettingsActivity) act).showConfirmDialog(null, displayMsg, null, null);
                    result = false;
                }

            } else if(curMediumBatteryThr == curLowBatteryThr) { //if threshold the same, interval should same too.

                if(curMediumMsgInterval != curLowMsgInterval)
                {
                    String missInter = DeviceSettingsWriter.formatLoggingInterval(devFrag.getContext(),
                            curMediumMsgInterval);
                    String lowInter = DeviceSettingsWriter.formatLoggingInterval(devFrag.getContext(),
                            curLowMsgInterval);
                    String displayMsg = String.format(devFrag.getString(R.string.str_msg_battery_warning_interval_must_equal_if_threshold_equal),
                            devFrag.getString(R.string.str_title_battery_medium),
                            devFrag.getString(R.string.str_title_battery_low),
                            devFrag.getString(R.string.str_title_battery_medium),
                            curMediumBatteryThr+"%",
                            missInter,
                            devFrag.getString(R.string.str_title_battery_low),
                            curLowBatteryThr+"%",
                            lowInter);

                    FragmentActivity act = devFrag.getActivity();
                    if (act instanceof SettingsActivity) {
                        ((SettingsActivity) act).showConfirmDialog(null, displayMsg, null, null);
                        result = false;
                    }
                }

            } else { //medium interval should be <= low

                if(curMediumMsgInterval > curLowMsgInterval)
                {
                    String missInter = DeviceSettingsWriter.formatLoggingInterval(devFrag.getContext(),
                            curMediumMsgInterval);
                    String lowInter = DeviceSettingsWriter.formatLoggingInterval(devFrag.getContext(),
                            curLowMsgInterval);
                    String displayMsg = String.format(devFrag.getString(R.string.str_msg_battery_warning_medium_interval_must_less_or_equal),
                            devFrag.getString(R.string.str_title_battery_medium),
                            devFrag.getString(R.string.str_title_battery_low),
                            devFrag.getString(R.string.str_title_battery_medium),
                            missInter,
                            devFrag.getString(R.string.str_title_battery_low),
                            lowInter);

                    FragmentActivity act = devFrag.getActivity();
                    if (act instanceof SettingsActivity) {
                        ((SettingsActivity) act).showConfirmDialog(null, displayMsg, null, null);
                        result = false;
                    }
                }
            }

            // Only the level named by batteryType is written; the threshold and the interval are
            // applied on the same editor one after the other.
            if(result)
            {
                SharedPreferences.Editor editor = devFrag.getPreferenceManager().getSharedPreferences().edit();
                Preference pref;
                if(0 == batteryType){
                    pref = devFrag.findPreference(devFrag.getString(R.string.key_battery_medium));

                    editor.putInt(devFrag.getString(R.string.key_battery_medium_threshold), batteryThreshold)
                            .apply();

                    editor.putInt(devFrag.getString(R.string.key_battery_medium_interval), msgInterval)
                            .apply();
                }
                else if(1 == batteryType)
                {
                    pref = devFrag.findPreference(devFrag.getString(R.string.key_battery_low));
                    editor.putInt(devFrag.getString(R.string.key_battery_low_threshold), batteryThreshold)
                            .apply();

                    editor.putInt(devFrag.getString(R.string.key_battery_low_interval), msgInterval)
                            .apply();
                }
                else{
                    // A batteryType other than 0 or 1 was checked as the low level above, but
                    // nothing is stored and success is still reported.
                    return true;
                }

                // Refreshes the summary of the medium or low entry from the new values through
                // updateBatteryPreference.
                devFrag.updateBatteryPreference(pref, batteryThreshold, msgInterval);
            }
        }

        return result;
    }

    /**
     * Opens the non-cancellable connect dialog with SET_SETTINGS unless one tagged "DialogConnect"
     * already exists, so repeated taps start a single sync. The outcome arrives in onConnectResult
     * or onConnectFailed, and both look the dialog up by the same tag to dismiss it.
     */
    public final void syncSettingsToDevice()
    {
        Logger.info("syncSettingToDevice", "SettingsActivity");
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment frag = fragmentManager.findFragmentByTag("DialogConnect");
        if(frag == null)
        {
            DialogFragment dlg = ConnectDialogFragment.newInstance(device, ConnectDialogFragment.ConnectCommand.SET_SETTINGS);
            dlg.show(fragmentManager, "DialogConnect");
            dlg.setCancelable(false);
        }
    }

    /**
     * With unsynced changes, back asks whether to save. OK validates and, if that passes, starts a
     * sync without closing the screen; a failed check shows its own dialog instead. Cancel
     * finishes without syncing. The persisted flag stays true, so the prompt returns the next time
     * this device's settings open. With no changes, normal back handling closes the activity.
     */
    @Override
    public final void onBackPressed() {
        if(settingsChanged){
            showConfirmDialog(null, getString(R.string.str_msg_save_settings), new Runnable() {
                @Override
                public void run() {
                    if (validateSettings()) {
                        syncSettingsToDevice();
                    }
                }
            }, this::finish);
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Rebuilt after each invalidateOptionsMenu call, so the sync item's visibility follows
     * settingsChanged at the time of the rebuild.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_settings, menu);

        MenuItem item = menu.findItem(R.id.action_sync_settings);
        if(null != item) {
            item.setVisible(settingsChanged);
        }

        return true;
    }

    /**
     * Keeps the temp-file paths across recreation, which can happen while the camera or crop app
     * is in front; onCreate reads them back.
     */
    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photoFilePath", photoFilePath);
        outState.putString("cropFilePath", cropFilePath);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    /**
     * Up goes through onBackPressed, so the save prompt also applies there. For the sync item,
     * validateSettings runs first and the sync starts only if it returns true. Because of the &&,
     * validateSettings is not called for other items.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_sync_settings && validateSettings()) {
            syncSettingsToDevice();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPause() {
        super.onPause();

        devicePrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * The change listener is active only between onResume and onPause. Edits made while another
     * screen is in front are caught through the request 300 branch of onActivityResult instead.
     */
    @Override
    public final void onResume() {
        super.onResume();

        devicePrefs.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Any key other than the flag itself marks the settings as changed, both in the file and in
     * memory, so the state outlives the activity. The menu is rebuilt for every key, including the
     * flag, which keeps the sync item in step when onConnectResult clears it.
     */
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Logger.info("onSharedPreferenceChanged:" + key, "SettingsActivity");

        if(!key.equals("KEY_SETTING_CHANGED"))//if key is KEY_SETTING_CHANGED cause a infinity loop
        {
            sharedPreferences.edit().putBoolean("KEY_SETTING_CHANGED",true).apply();
            settingsChanged = true;
        }

        invalidateOptionsMenu();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Developer Settings Fragment

    public static class DevSettingsFragment extends PreferenceFragmentCompat {

        /**
         * DevSettingsFragment is the preference screen for one device. onCreatePreferences shapes
         * it from the device type, firmware version and unit choice. Its listeners accept or
         * refuse each edit before the framework stores it. deviceItem is the device whose uniqueId
         * names the preference file and whose nickname edits are written to the database.
         */
        public DeviceInfo deviceItem;
        /**
         * True for metric display. It picks km or mile units in the smart-tracking summaries and
         * decides whether a stored velocity is converted.
         */
        public Boolean isMetric;
        /**
         * The icon entry, kept so SettingsActivity can refresh it after a new sticker is saved
         * under request 202.
         */
        public UserIconPreference userIconPreference;

        /**
         * Needed when the framework recreates the fragment; both fields are then filled from
         * savedInstanceState in onCreatePreferences.
         */
        public DevSettingsFragment(){}

        public DevSettingsFragment(DeviceInfo device, Boolean is_metric)
        {
            deviceItem = device;
            isMetric = is_metric;
        }

        /**
         * Writes "threshold%" and the interval into the entry's summary through the battery
         * description format. Intervals of an hour or more are shown in whole hours and shorter
         * ones in whole minutes, by integer division. For example, 7200 gives 2 hours, 5400 gives
         * 1 hour, 1800 gives 30 minutes and 45 gives 0 minutes. The seconds label set first is
         * always replaced by one of the two branches.
         */
        public final void updateBatteryPreference(Preference target, int batteryThreshold, int msgInterval)
        {
            String timeUnit = getString(R.string.str_unit_secs);
            if(msgInterval >= 3600){ //> 1 hour
                msgInterval /= 3600; //show in hours
                timeUnit = getString(R.string.str_unit_hour);
            }else{
                msgInterval /= 60; //show in minutes.
                timeUnit = getString(R.string.str_unit_mins);
            }

            String batteryAndTimeDescription = String.format(getString(R.string.str_msg_battery_description),
                    "" + batteryThreshold + "%",
                    "" + msgInterval + " " + timeUnit);

            target.setSummary(batteryAndTimeDescription);
        }

        /**
         * Builds the screen for deviceItem. After recreation the device and unit come from the
         * saved state, since the no-argument constructor leaves them unset. The preferences name
         * is set to the device's uniqueId before the XML is inflated, so every entry reads and
         * writes the file the activity listens to. The rest attaches listeners and removes or
         * disables entries by device type (10, 11, 12, 14) and stored firmware version.
         */
        @Override
        public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            if(null != savedInstanceState)
            {
                deviceItem = DeviceInfo.fromJson(savedInstanceState.getString("devItem"));
                isMetric = savedInstanceState.getBoolean("isMetric");
            }

            PreferenceManager manager = getPreferenceManager();

            manager.setSharedPreferencesName(deviceItem.uniqueId);

            setPreferencesFromResource(R.xml.device_root_preferences, rootKey);

            final SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
            String firmwareVer = preferences.getString(getString(R.string.key_firmware_version), "");

            // The device-id entry is display only. Its title shows the id, its summary shows the
            // stored firmware version when one is known, and it is disabled.
            PreferenceScreen deviceInfo = (PreferenceScreen) findPreference(getString(R.string.key_device_unique_id));

            deviceInfo.setTitle(String.format(Locale.getDefault(), "%s : %s", getString(R.string.str_title_device_id), deviceItem.uniqueId));

            if(!firmwareVer.isEmpty()){
                deviceInfo.setSummary(String.format("%s : %s", getString(R.string.str_title_firmware_version), firmwareVer ));
            }
            deviceInfo.setEnabled(false);

            final EditTextPreference nickname = (EditTextPreference) findPreference(getString(R.string.key_nickname));
            // With no nickname set, the edit box is prefilled with the display name, so the user
            // starts from what the title bar shows.
            if(TextUtils.isEmpty(deviceItem.getNickNameSafe())){
                nickname.setText(deviceItem.getDisplayName());
            }

            nickname.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // An empty entry resets the nickname to the default label built from the
                    // device type and address, and returns false so the framework does not store
                    // the empty text; setText has already stored the label. A non-empty entry is
                    // accepted. Either way, the device row is updated in the database and the
                    // action bar title follows the new display name.
                    String newNickname = (String)newValue;
                    boolean ret = false;
                    if (TextUtils.isEmpty(newNickname))    //cancel setting nick name
                    {
                        newNickname = AppHelper.getDeviceLabel(deviceItem.deviceType, deviceItem.address);
                        nickname.setText(newNickname);
                        deviceItem.nickName = newNickname;
                    }
                    else {
                        deviceItem.nickName = newNickname;
                        ret = true;
                    }

                    //然後更新到DB中
                    FragmentActivity frag = getActivity();
                    new DeviceRepository(frag).updateDevice(deviceItem);

                    SettingsActivity activity = (SettingsActivity)getActivity();
                    String displayName = deviceItem.getDisplayName();
                    ActionBar actionBar = activity.getSupportActionBar();
                    if(null != actionBar){
                        actionBar.setTitle(displayName);
                    }

                    return ret;
                }
            });

            // Capitalises each word typed into the nickname box.
            nickname.setOnBindEditTextListener(editText -> {
                if (null != editText) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                }
            });

            final EditTextPreference passwordEnterPref = (EditTextPreference) findPreference(getString(R.string.key_password_enter));
            if(null != passwordEnterPref) {
                // Both password boxes accept digits only, entered in a masked numeric field.
                passwordEnterPref.setOnBindEditTextListener(editText -> {
                    if (null != editText) {
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER
                                | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                        editText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                    }
                });

                // The summary becomes one asterisk per character, so a four-digit entry shows four
                // asterisks. Any string is accepted.
                passwordEnterPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if(newValue instanceof String)
                        {
                            String valueStr = newValue.toString();

                            String newPassword = "";
                            for(int idx=0; idx<valueStr.length(); idx ++)
                            {
                                newPassword += "*";
                            }
                            passwordEnterPref.setSummary(newPassword);
                        }

                        return true;
                    }
                });
            }
            // When the screen opens, the summary is a fixed five asterisks whatever the stored
            // length.
            passwordEnterPref.setSummary("*****");

            final EditTextPreference passwordConfirmPref = (EditTextPreference) findPreference(getString(R.string.key_password_confirm));
            if(null != passwordConfirmPref) {
                passwordConfirmPref.setOnBindEditTextListener(editText -> {
                    if (null != editText) {
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER
                                | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                        editText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                    }
                });

                passwordConfirmPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if(newValue instanceof String)
                        {
                            String valueStr = newValue.toString();

                            String newPassword = "";
                            for(int idx=0; idx<valueStr.length(); idx ++)
                            {
                                newPassword += "*";
                            }
                            passwordConfirmPref.setSummary(newPassword);

                            // Warns when the confirmation differs from the current first entry,
                            // but still accepts the value; validateSettings blocks the sync until
                            // the two match.
                            if(!valueStr.equals(passwordEnterPref.getText()))
                            {
                                final Context context = getContext();
                                new AlertDialog.Builder(context)
                                        .setTitle(R.string.str_title_password)
                                        .setMessage(R.string.str_msg_pwd_not_match)
                                        .setCancelable(true)
                                        .setPositiveButton(android.R.string.ok, new NoOpClickListener2())
                                        .show();
                            }
                        }

                        return true;
                    }
                });

            }
            passwordConfirmPref.setSummary("*****");

            // Every change is accepted. The switch is read only by validateSettings before a sync.
            CheckBoxPreference cbPref = (CheckBoxPreference)findPreference(getString(R.string.key_password_switch));
            cbPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    return true;
                }
            });

            // These two pickers hold the logging interval in two keys, minutes and seconds for
            // most types. Device types 12 and 14 relabel them as shown below.
            final NumberDialogPreference logMinPref = (NumberDialogPreference)findPreference("key_logging_interval_min");
            final NumberDialogPreference logSecPref = (NumberDialogPreference)findPreference(getString(R.string.key_logging_interval_sec));
            // Device types 12 and 14 set the logging interval in hours and minutes.
            if(deviceItem.deviceType == 12
                    || deviceItem.deviceType == 14){
                logMinPref.setDialogTitle(getString(R.string.str_unit_hour));
                logSecPref.setDialogTitle(getString(R.string.str_unit_mins));
                logMinPref.setTitle(getString(R.string.str_unit_hour));
                logSecPref.setTitle(getString(R.string.str_unit_mins));
                // For these types the first picker goes up to 24 and the second starts at 0.
                logMinPref.maxValue = 24;
                logSecPref.minValue = 0;

                // the minutes picker is shown only while the hour value is 0
                boolean secVisible = preferences.getInt(getString(R.string.key_logging_interval_min),0) <= 0;
                if (logSecPref.isVisible() != secVisible) {
                    logSecPref.setVisible(secVisible);
                }
            }
            // Checks the candidate value before it is stored. For types 12 and 14 it is hours: 0
            // shows the minutes picker, any other value hides it, and more than 24 hours (86400 s)
            // is refused. For other types, minutes × 60 plus the stored seconds must be from 1 to
            // 3660 s. For example, 61 minutes with 0 seconds gives 3660 and is accepted, 61 with 1
            // second gives 3661 and is refused, and 0 with 0 gives 0 and is refused.
            logMinPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    int newInterval;
                    int logSec = preferences.getInt("key_logging_interval_sec",0);
                    if(deviceItem.deviceType == 12
                            || deviceItem.deviceType == 14){
                        int hour = (Integer) newValue;
                        newInterval = hour * 60 * 60;
                        //show the minutes picker only for 0 hours
                        if(hour == 0){
                            if (!logSecPref.isVisible()) {
                                logSecPref.setVisible(true);
                            }
                        }else{
                            if (logSecPref.isVisible()) {
                                logSecPref.setVisible(false);
                            }
                            if (newInterval > 24 * 60 * 60) {
                                return false;
                            }
                        }
                    }else {
                        int minute = (Integer) newValue;
                        newInterval = minute * 60;
                        newInterval += logSec;
                        if (newInterval <= 0 || newInterval > 61 * 60) {
                            return false;
                        }
                    }
                    return true;
                }
            });

            // For types 12 and 14 the value is minutes, and only 1 to 59 is accepted, so 0 minutes
            // is refused. For other types, the stored minutes (10 when unset) × 60 plus the new
            // seconds must be from 1 to 3600 s. For example, 59 minutes and 30 seconds gives 3570
            // and passes, while 60 minutes and 1 second gives 3601 and is refused.
            logSecPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String logMin = getString(R.string.key_logging_interval_min);
                    int min = preferences.getInt(logMin,10);
                    int newInterval;
                    if(deviceItem.deviceType == 12
                            || deviceItem.deviceType == 14){
                        int newSec = (Integer) newValue;
                        if(newSec <=0 || newSec > 59){
                            return false;
                        }
                    }else {
                        newInterval = min * 60;
                        int second = (Integer) newValue;
                        newInterval += second;
                        if (newInterval <= 0 || newInterval > 60 * 60) {
                            return false;
                        }
                    }
                    return true;
                }
            });

            userIconPreference = (UserIconPreference)findPreference(getString(R.string.key_user_icon));
            if(null != userIconPreference)
            {
                // Opens the photo option list, with labels and icons from two resource arrays,
                // unless one tagged "OPTION_MENU" is already showing. The choice is delivered to
                // SettingsActivity.onItemSelected, where position 0 is the camera and 1 the album.
                userIconPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        SettingsActivity activity = (SettingsActivity) getActivity();

                        String[] options = activity.getResources().getStringArray(R.array.modify_pic);
                        TypedArray ta = activity.getResources().obtainTypedArray(R.array.modify_pic_icon);
                        int[] iconIds = new int[ta.length()];
                        for(int i=0; i<ta.length(); i++) {
                            iconIds[i] = ta.getResourceId(i, 0);
                        }
                        ta.recycle();

                        FragmentManager fm = activity.getSupportFragmentManager();
                        Fragment f1 = fm.findFragmentByTag("OPTION_MENU");
                        if(null == f1) {
                            ListDialogFragment dlgFrag = ListDialogFragment.newInstanceWithIcons(options, iconIds);
                            dlgFrag.show(fm, "OPTION_MENU");
                        }

                        return true;
                    }
                });
            }

            final CheckBoxPreference logMannualCtrlPref = (CheckBoxPreference)findPreference(getString(R.string.key_logging_manual_control));
            // Manual and schedule logging act as a pair of radio buttons. Checking one unchecks
            // the other, and unchecking either one directly is refused, so one stays selected once
            // chosen. setChecked from code does not run these listeners, so the two can't set each
            // other off.
            logMannualCtrlPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isChecked = (Boolean) newValue;

                    CheckBoxPreference logScheduleCtrlPref = (CheckBoxPreference)findPreference(getString(R.string.key_logging_schedule_control));

                    if (isChecked) {
                        logScheduleCtrlPref.setChecked(false);
                        return true;
                    }else{
                        return false;
                    }
                }
            });

            final CheckBoxPreference chargingPref = (CheckBoxPreference)findPreference(getString(R.string.key_always_on_when_charging));
            //For device types 12 and 14, remove always on when charging from the GPS settings
            if(deviceItem.deviceType == 12
                    || deviceItem.deviceType == 14){
                // Removes always-on-while-charging for these types; the schedule listener below
                // checks the type before touching that entry.
                PreferenceCategory catGps = (PreferenceCategory)findPreference(getString(R.string.key_category_gps_settings));
                catGps.removePreference(chargingPref);
            }

            CheckBoxPreference logScheduleCtrlPref = (CheckBoxPreference)findPreference(getString(R.string.key_logging_schedule_control));
            // Checking schedule logging also clears always-on-while-charging, on the types where
            // that entry still exists.
            logScheduleCtrlPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isChecked = (Boolean) newValue;

                    if (isChecked) {
                        CheckBoxPreference logMannualCtrlPref = (CheckBoxPreference)findPreference(getString(R.string.key_logging_manual_control));
                        logMannualCtrlPref.setChecked(false);
                        if (deviceItem.deviceType != 12 &&
                                deviceItem.deviceType != 14) {
                            chargingPref.setChecked(false);
                        }
                        return true;
                    }else{
                        return false;
                    }
                }
            });
            // Brings the stored state into line when both boxes are set: manual wins and schedule
            // is cleared.
            if(logMannualCtrlPref.isChecked()) {
                logScheduleCtrlPref.setChecked(false);
            }else if(logScheduleCtrlPref.isChecked()){
                logMannualCtrlPref.setChecked(false);
            }

            Preference pref = findPreference(getString(R.string.key_schedule_logging));
            // Opens ScheduleActivity with the device JSON and the logging-schedule key. It is
            // started from the activity, as validateSettings does, so the 300 result reaches
            // SettingsActivity.
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent actSettings = new Intent(getContext(),ScheduleActivity.class);
                    actSettings.putExtra("devItem",deviceItem.toString());
                    actSettings.putExtra("key",getString(R.string.key_schedule_logging));
                    getActivity().startActivityForResult(actSettings, 300);
                    return true;
                }
            });

            PreferenceCategory catBtCategory = (PreferenceCategory) findPreference(getString(R.string.key_category_bt));
            CheckBoxPreference alwaysOffPref = (CheckBoxPreference)findPreference(getString(R.string.key_bt_always_off));
            // The four Bluetooth modes (always off, always on, manual control, schedule) act as
            // radio buttons: checking one unchecks the others, and unchecking is refused. Always
            // off also disables the broadcast interval, the last-location entry and the TX power
            // category. Each of the other three modes enables them again.
            alwaysOffPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isChecked = (Boolean) newValue;

                    CheckBoxPreference alwaysOnPref = (CheckBoxPreference) findPreference(getString(R.string.key_bt_always_on));
                    CheckBoxPreference onRequestPref = (CheckBoxPreference) findPreference(getString(R.string.key_bt_manual_control));
                    CheckBoxPreference schedulePref = (CheckBoxPreference) findPreference(getString(R.string.key_bt_schedule_control));
                    NumberDialogPreference btBroadCastPref = (NumberDialogPreference) findPreference(getString(R.string.key_bt_broadcast_interval));
                    CheckBoxPreference btLocationPref = (CheckBoxPreference) findPreference(getString(R.string.key_last_location));
                    PreferenceCategory btTxPowerCat = (PreferenceCategory) findPreference(getString(R.string.key_category_bt_power));
                    if (isChecked) {
                        // Null when the always-on entry was removed below for older firmware.
                        if (null != alwaysOnPref) {
                            alwaysOnPref.setChecked(false);
                        }

                        onRequestPref.setChecked(false);
                        schedulePref.setChecked(false);

                        btBroadCastPref.setEnabled(false);
                        btLocationPref.setEnabled(false);
                        btTxPowerCat.setEnabled(false);
                    }else{
                        return false;
                    }

                    return true;
                }
            });

            CheckBoxPreference broadCastPref = (CheckBoxPreference)findPreference(getString(R.string.key_bt_always_on));
            boolean removeAlwaysOnBroadcast = false;
            // Only types 10 and 11 can lose the always-on entry. That happens when the stored
            // firmware version is unknown or compares below 1.2.220920, and then no listener is
            // attached.
            if(deviceItem.deviceType != 12 &&
                    deviceItem.deviceType != 14 &&
                    (deviceItem.deviceType == 10 ||
                            deviceItem.deviceType == 11)){
                String currentVersion = preferences.getString(getString(R.string.key_firmware_version), "");

                if(TextUtils.isEmpty(currentVersion) || DeviceRecord.compareVersions(currentVersion, "1.2.220920") < 0){
                    //Remove "Always on broadcast" from settings if FW version under 1.2.220920.
                    catBtCategory.removePreference(broadCastPref);
                    removeAlwaysOnBroadcast = true;
                }
            }

            if(!removeAlwaysOnBroadcast){
                broadCastPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean isChecked = (Boolean) newValue;

                        CheckBoxPreference alwaysOffPref = (CheckBoxPreference) findPreference(getString(R.string.key_bt_always_off));
                        CheckBoxPreference onRequestPref = (CheckBoxPreference) findPreference(getString(R.string.key_bt_manual_control));
                        CheckBoxPreference schedulePref = (CheckBoxPreference) findPreference(getString(R.string.key_bt_schedule_control));
                        NumberDialogPreference btBroadCastPref = (NumberDialogPreference) findPreference(getString(R.string.key_bt_broadcast_interval));
                        CheckBoxPreference btLocationPref = (CheckBoxPreference) findPreference(getString(R.string.key_last_location));
                        PreferenceCategory btTxPowerCat = (PreferenceCategory) findPreference(getString(R.string.key_category_bt_power));
                        if (isChecked) {
                            alwaysOffPref.setChecked(false);
                            onRequestPref.setChecked(false);
                            schedulePref.setChecked(false);

                            btBroadCastPref.setEnabled(true);
                            btLocationPref.setEnabled(true);
                            btTxPowerCat.setEnabled(true);

                            return true;
                        } else {
                            return false;
                        }
                    }
                });
            }
            CheckBoxPreference btAutoPref = (CheckBoxPreference)findPreference(getString(R.string.key_bt_manual_control));
            btAutoPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isChecked = (Boolean) newValue;

                    // In this listener the local alwaysOnPref holds the always-off entry, and
                    // btOnRequestPref holds the always-on entry, which may be null after removal.
                    CheckBoxPreference alwaysOnPref = (CheckBoxPreference)findPreference(getString(R.string.key_bt_always_off));
                    CheckBoxPreference btOnRequestPref = (CheckBoxPreference)findPreference(getString(R.string.key_bt_always_on));
                    CheckBoxPreference btScheduleCtrlPref = (CheckBoxPreference) findPreference(getString(R.string.key_bt_schedule_control));
                    NumberDialogPreference btBroadCastPref = (NumberDialogPreference) findPreference(getString(R.string.key_bt_broadcast_interval));
                    CheckBoxPreference btLocationPref = (CheckBoxPreference) findPreference(getString(R.string.key_last_location));
                    PreferenceCategory btTxPowerCat = (PreferenceCategory) findPreference(getString(R.string.key_category_bt_power));
                    if (isChecked) {
                        if (null != btOnRequestPref) {
                            btOnRequestPref.setChecked(false);
                        }
                        alwaysOnPref.setChecked(false);
                        btScheduleCtrlPref.setChecked(false);

                        btBroadCastPref.setEnabled(true);
                        btLocationPref.setEnabled(true);
                        btTxPowerCat.setEnabled(true);
                    }else{
                        return false;
                    }

                    return true;
                }
            });

            CheckBoxPreference btScheduleCtrlPref = (CheckBoxPreference) findPreference(getString(R.string.key_bt_schedule_control));
            btScheduleCtrlPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isChecked = (Boolean) newValue;

                    // Here btOnRequestPref holds the always-off entry, btAlwaysOnPref the
                    // always-on entry that may have been removed, and btOffRequestPref the
                    // manual-control entry.
                    CheckBoxPreference btOnRequestPref = (CheckBoxPreference)findPreference(getString(R.string.key_bt_always_off));
                    CheckBoxPreference btAlwaysOnPref = (CheckBoxPreference)findPreference(getString(R.string.key_bt_always_on));
                    CheckBoxPreference btOffRequestPref = (CheckBoxPreference)findPreference(getString(R.string.key_bt_manual_control));
                    NumberDialogPreference btBroadCastPref=(NumberDialogPreference)findPreference(getString(R.string.key_bt_broadcast_interval));
                    CheckBoxPreference btLocationPref = (CheckBoxPreference)findPreference(getString(R.string.key_last_location));
                    PreferenceCategory btTxPowerCat = (PreferenceCategory) findPreference(getString(R.string.key_category_bt_power));
                    if (isChecked) {
                        if (null != btAlwaysOnPref) {
                            btAlwaysOnPref.setChecked(false);
                        }
                        btOnRequestPref.setChecked(false);
                        btOffRequestPref.setChecked(false);

                        btBroadCastPref.setEnabled(true);
                        btLocationPref.setEnabled(true);
                        btTxPowerCat.setEnabled(true);

                    }else{
                        return false;
                    }

                    return true;
                }
            });

            final NumberDialogPreference btBroadCastPref = (NumberDialogPreference)findPreference(getString(R.string.key_bt_broadcast_interval));
            // The initial enabled state follows the same always-off rule that the mode listeners
            // apply on change.
            btBroadCastPref.setEnabled(!preferences.getBoolean(getString(R.string.key_bt_always_off), false));
            String s = getString(R.string.str_title_bt_advertising_seconds);
            String s2 =  getString(R.string.str_unit_secs);
            // The title is the advertising label followed by the seconds unit in parentheses.
            btBroadCastPref.setTitle(s+" ("+ s2+")");

            CheckBoxPreference btLocationPref = (CheckBoxPreference)findPreference(getString(R.string.key_last_location));
            btLocationPref.setEnabled(!preferences.getBoolean(getString(R.string.key_bt_always_off), false));

            Preference btPref = findPreference(getString(R.string.key_schedule_bt));
            // Same ScheduleActivity route as the logging schedule, with the Bluetooth schedule
            // key.
            btPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent actSettings = new Intent(getContext(),ScheduleActivity.class);
                    actSettings.putExtra("devItem",deviceItem.toString());
                    actSettings.putExtra("key",getString(R.string.key_schedule_bt));
                    getActivity().startActivityForResult(actSettings, 300);
                    return true;
                }
            });

            CheckBoxPreference chPower0db = (CheckBoxPreference)findPreference(getString(R.string.key_bt_tx_power_0db));
            // The three TX power levels (0, +4 and +8 dB) act as radio buttons in the same way:
            // checking one unchecks the other two, and unchecking is refused.
            chPower0db.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isChecked = (Boolean) newValue;

                    CheckBoxPreference chPower4db = (CheckBoxPreference)findPreference(getString(R.string.key_bt_tx_power_plus_4db));
                    CheckBoxPreference chPower8db = (CheckBoxPreference)findPreference(getString(R.string.key_bt_tx_power_plus_8db));
                    if (isChecked) {
                        chPower4db.setChecked(false);
                        chPower8db.setChecked(false);
                    }else{
                        return false;
                    }

                    return true;
                }
            });

            CheckBoxPreference chPower4db = (CheckBoxPreference)findPreference(getString(R.string.key_bt_tx_power_plus_4db));
            chPower4db.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isChecked = (Boolean) newValue;

                    CheckBoxPreference chPower0db = (CheckBoxPreference)findPreference(getString(R.string.key_bt_tx_power_0db));
                    CheckBoxPreference chPower8db = (CheckBoxPreference)findPreference(getString(R.string.key_bt_tx_power_plus_8db));
                    if (isChecked) {
                        chPower0db.setChecked(false);
                        chPower8db.setChecked(false);
                    }else{
                        return false;
                    }

                    return true;
                }
            });

            CheckBoxPreference chPower8db = (CheckBoxPreference)findPreference(getString(R.string.key_bt_tx_power_plus_8db));
            chPower8db.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isChecked = (Boolean) newValue;

                    CheckBoxPreference chPower0db = (CheckBoxPreference)findPreference(getString(R.string.key_bt_tx_power_0db));
                    CheckBoxPreference chPower4db = (CheckBoxPreference)findPreference(getString(R.string.key_bt_tx_power_plus_4db));
                    if (isChecked) {
                        chPower0db.setChecked(false);
                        chPower4db.setChecked(false);
                    }else{
                        return false;
                    }

                    return true;
                }
            });

            PreferenceCategory catTxPower = (PreferenceCategory)findPreference(getString(R.string.key_category_bt_power));
            catTxPower.setEnabled(!preferences.getBoolean(getString(R.string.key_bt_always_off), false));

            // Velocity defaults to 30 and is raised to 1 when stored as zero or less; the interval
            // defaults to 5.
            int smartTrackingVelocity = preferences.getInt(getString(R.string.key_smart_tracking_velocity), 30);
            if(smartTrackingVelocity <= 0){
                smartTrackingVelocity = 1;
            }
            int smartTrackingSec = preferences.getInt(getString(R.string.key_smart_tracking_interval), 5);

            PreferenceCategory gpsCatgeory = (PreferenceCategory)findPreference("key_category_gps");
            CheckBoxPreference smartTrackingPref = (CheckBoxPreference)findPreference(getString(R.string.key_smart_tracking));
            // For types 12 and 14, the smart-tracking switch, velocity and interval entries are
            // all removed from the GPS category. Otherwise the switch gets a summary built from
            // velocity, speed unit and interval.
            if(deviceItem.deviceType == 12
                    || deviceItem.deviceType == 14){ //remove smart tracking settings for device types 12 and 14
                gpsCatgeory.removePreference(smartTrackingPref);
            }else {
                String descSmartTracking = String.format(Locale.getDefault(),
                        getString(R.string.str_des_smart_tracking),
                        smartTrackingVelocity,
                        getString(isMetric ? R.string.unit_km_h : R.string.unit_mile_h),
                        smartTrackingSec);
                smartTrackingPref.setSummary(descSmartTracking);
            }

            final NumberDialogPreference smartVelocityPref = (NumberDialogPreference)findPreference(getString(R.string.key_smart_tracking_velocity));
            //Remove smart tracking settings
            if(deviceItem.deviceType == 12
                    || deviceItem.deviceType == 14) {
                gpsCatgeory.removePreference(smartVelocityPref);
            }else {
                // A new velocity refreshes the smart-tracking summary with the stored interval,
                // and refreshes its own summary with the value and the distance unit.
                smartVelocityPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        int velocity = (Integer) newValue;

                        String key = getString(R.string.key_smart_tracking_interval);
                        int sec = preferences.getInt(key, 5);
                        CheckBoxPreference trackingPref = (CheckBoxPreference) findPreference(getString(R.string.key_smart_tracking));
                        String descSmartTracking = String.format(
                                getString(R.string.str_des_smart_tracking),
                                velocity,
                                getString(isMetric ? R.string.unit_km_h : R.string.unit_mile_h),
                                sec);

                        trackingPref.setSummary(descSmartTracking);

                        String desc = String.format(Locale.getDefault(), "%d %s", velocity, getString(isMetric ? R.string.unit_km : R.string.unit_mile));
                        smartVelocityPref.setSummary(desc);
                        return true;
                    }
                });

                // Falls back to NumberDialogPreference.DEFAULT_VALUE when the picker has no value
                // yet.
                Integer velocityValue = smartVelocityPref.value;
                String desc = String.format(Locale.getDefault(), "%d %s",
                        velocityValue == null ? NumberDialogPreference.DEFAULT_VALUE : velocityValue,
                        getString(isMetric ? R.string.unit_km : R.string.unit_mile));
                smartVelocityPref.setSummary(desc);
            }

            Preference smartIntervalPref = (NumberDialogPreference)findPreference(getString(R.string.key_smart_tracking_interval));
            //Remove smart tracking settings
            if(deviceItem.deviceType == 12
                    || deviceItem.deviceType == 14) {
                gpsCatgeory.removePreference(smartIntervalPref);
            }else {
                // A new interval refreshes the smart-tracking summary using the stored velocity,
                // raised to at least 1 as above.
                smartIntervalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String key = getString(R.string.key_smart_tracking_velocity);
                        int velocity = preferences.getInt(key, 30);
                        if (velocity <= 0) {
                            velocity = 1;
                        }
                        int sec = (Integer) newValue;
                        String desc = String.format(getString(R.string.str_des_smart_tracking),
                                velocity,
                                getString(isMetric ? R.string.unit_km_h : R.string.unit_mile_h),
                                sec);

                        ((CheckBoxPreference) findPreference(getString(R.string.key_smart_tracking))).setSummary(desc);

                        return true;
                    }
                });
            }
            Preference clearLogPref = findPreference(getString(R.string.key_clear_device_log));
            // Asks for confirmation before clearing the device log. The dialog cannot be dismissed
            // by back. OK hands the ActionRunnable to its click listener, and Cancel passes none.
            clearLogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsActivity activity = (SettingsActivity) getActivity();
                    Logger.info("clearDeviceLog", "SettingsActivity");
                    String title = activity.getString(R.string.str_title_remove_records);
                    String message = activity.getString(R.string.str_title_confirm_delete);
                    ActionRunnable clearAction = new ActionRunnable(1, activity);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    if (!TextUtils.isEmpty(title)) {
                        builder.setTitle(title);
                    }
                    if (!TextUtils.isEmpty(message)) {
                        builder.setMessage(message);
                    }
                    builder.setPositiveButton(android.R.string.ok, new DialogClickListener(clearAction, 2));
                    builder.setNegativeButton(android.R.string.cancel, new DialogClickListener(null, 3));
                    builder.setCancelable(false);
                    builder.show();
                    return true;
                }
            });

            // Skipped for types 12 and 14, whose smart-tracking entries were removed above.
            if(deviceItem.deviceType != 12
                    && deviceItem.deviceType != 14){ //remove smart tracking settings for device types 12 and 14
                /////////////////////////////////////////////////////////////////////////////////////////
                //Update smart tracking summary
                SharedPreferences smartPrefs = getPreferenceManager().getSharedPreferences();
                int v = smartPrefs.getInt(getString(R.string.key_smart_tracking_velocity), 30);
                if (v <= 0) {
                    v = 1;
                }
                // The unit flag records which unit the stored velocity is in, metric when unset.
                // On a mismatch with the display unit, the value is converted and truncated. For
                // example, 30 km/h shown in miles becomes (int)(30 × 0.621371) = 18, and 18 mph
                // shown in metric becomes (int)(18 × 1.609344) = 28. The value and the new unit
                // flag are then written back, and both summaries and the picker value are updated.
                Boolean isMetricVelocity = smartPrefs.getBoolean(getString(R.string.key_smart_tracking_velocity_unit), true);

                if ((isMetricVelocity && isMetric)
                        || ((!isMetricVelocity) && (!isMetric))) { //same unit, no conversion
                } else if (isMetricVelocity && (!isMetric)) {
                    //km/hr ---> mile/hr
                    v = (int) (v * 0.621371);
                } else if ((!isMetricVelocity) && isMetric) {
                    //mile/hr ----> km/hr
                    v = (int) (v * 1.609344);
                }
                int smartSec = smartPrefs.getInt(getString(R.string.key_smart_tracking_interval), 5);

                //Write back to preference
                SharedPreferences.Editor editor = smartPrefs.edit();
                // Writing the unit flag together with the value keeps later openings from
                // converting the same number again.
                editor.putInt(getString(R.string.key_smart_tracking_velocity), v);
                editor.putBoolean(getString(R.string.key_smart_tracking_velocity_unit), isMetric);
                editor.apply();

                String desc = String.format(getString(R.string.str_des_smart_tracking),
                        v,
                        getString(isMetric ? R.string.unit_km_h : R.string.unit_mile_h),
                        smartSec);

                CheckBoxPreference pref5 = (CheckBoxPreference) findPreference(getString(R.string.key_smart_tracking));
                pref5.setSummary(desc);

                //-------------------------------------------------------------------------------
                NumberDialogPreference pref6 = (NumberDialogPreference) findPreference(getString(R.string.key_smart_tracking_velocity));
                // The picker's value is set as well, so it opens on the converted number.
                pref6.setValue(v);
                String desc6 = String.format(Locale.getDefault(), "%d %s", v, getString(isMetric ? R.string.unit_km : R.string.unit_mile));
                pref6.setSummary(desc6);
            }

            CheckBoxPreference rootMotionSensorPref = (CheckBoxPreference)findPreference(getString(R.string.key_motion_sensor));
            // The motion sensor entry is removed for type 10, enabled for types 11, 12 and 14, and
            // left visible but disabled for any other type.
            if(deviceItem.deviceType == 10){
                gpsCatgeory.removePreference(rootMotionSensorPref);
            }

            boolean enableSensorSetting = (deviceItem.deviceType == 11
                    || deviceItem.deviceType == 12
                    || deviceItem.deviceType == 14);
            rootMotionSensorPref.setEnabled(enableSensorSetting);

            PreferenceCategory batteryCat = (PreferenceCategory)findPreference(getString(R.string.key_category_battery));
            // The battery category is kept only for types 12 and 14. There both entries get
            // summaries from the stored values, with defaults 50%/3600 s and 20%/7200 s, the same
            // defaults onIntervalSelected uses.
            if(deviceItem.deviceType != 12
                    && deviceItem.deviceType != 14) {
                getPreferenceScreen().removePreference(batteryCat);
            }else{

                int mediumBattThr = preferences.getInt(getString(R.string.key_battery_medium_threshold), 50);
                int mediumBattMsgInterval = preferences.getInt(getString(R.string.key_battery_medium_interval), 3600);

                Preference batteryMediumPref = findPreference(getString(R.string.key_battery_medium));
                updateBatteryPreference(batteryMediumPref, mediumBattThr, mediumBattMsgInterval);
                batteryMediumPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        String key = getString(R.string.key_battery_medium_threshold);
                        int batteryThr = preferences.getInt(key, 50);

                        key = getString(R.string.key_battery_medium_interval);
                        int msgInterval = preferences.getInt(key, 3600);
                        // batteryType 0 is medium and 1 is low; onIntervalSelected reads the same
                        // codes. The tag check keeps a second dialog from opening on a double tap.
                        DialogFragment dlgFrag = BatteryIntervalDialog.newInstance(0, batteryThr, msgInterval);
                        Fragment frag = getParentFragmentManager().findFragmentByTag("DialogSettingIntervalByBatteryLevel");
                        if(null == frag) {
                            dlgFrag.show(getParentFragmentManager(), "DialogSettingIntervalByBatteryLevel");
                        }
                        return true;
                    }
                });

                int lowBattThr = preferences.getInt(getString(R.string.key_battery_low_threshold), 20);
                int lowBattMsgInterval = preferences.getInt(getString(R.string.key_battery_low_interval), 7200);

                Preference batteryLowPref = findPreference(getString(R.string.key_battery_low));
                updateBatteryPreference(batteryLowPref, lowBattThr, lowBattMsgInterval);
                batteryLowPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        String key = getString(R.string.key_battery_low_threshold);
                        int batteryThr = preferences.getInt(key, 20);

                        key = getString(R.string.key_battery_low_interval);
                        int msgInterval = preferences.getInt(key, 7200);

                        // Same flow for the low level, as batteryType 1, under the same dialog
                        // tag.
                        DialogFragment dlgFrag = BatteryIntervalDialog.newInstance(1, batteryThr, msgInterval);
                        Fragment frag = getParentFragmentManager().findFragmentByTag("DialogSettingIntervalByBatteryLevel");
                        if(null == frag) {
                            dlgFrag.show(getParentFragmentManager(), "DialogSettingIntervalByBatteryLevel");
                        }
                        return true;
                    }
                });
            }

            CheckBoxPreference cyclicPref=(CheckBoxPreference)findPreference(getString(R.string.key_cyclic_recording));
            // Cyclic recording is removed for types 12 and 14, with null checks on both the entry
            // and its category.
            if(deviceItem.deviceType == 12
                    || deviceItem.deviceType == 14)
            {
                PreferenceCategory pref2 = (PreferenceCategory)findPreference("key_category_gps");
                if(cyclicPref != null && pref2 !=null){
                    pref2.removePreference(cyclicPref);
                }
            }

            CheckBoxPreference highAccuracyPref = (CheckBoxPreference)findPreference(getString(R.string.key_high_accuracy));
            // High accuracy is kept only for types 10, 11, 12 and 14, and only when the stored
            // firmware version is known and not below 1.2.231013. Every other case removes it from
            // the GPS settings category.
            boolean isHighAccuracy = (deviceItem.deviceType == 10
                    || deviceItem.deviceType == 11
                    || deviceItem.deviceType == 12
                    || deviceItem.deviceType == 14
                );
            boolean removeHighAccuracySetting = !isHighAccuracy;
            if(isHighAccuracy)
            {
                //Remove the accuracy setting for firmware older than 1.2.231013
                String currentVersion = preferences.getString(getString(R.string.key_firmware_version), "");

                if(TextUtils.isEmpty(currentVersion) || DeviceRecord.compareVersions(currentVersion, "1.2.231013") < 0){

                    removeHighAccuracySetting = true;
                }
            }

            if(removeHighAccuracySetting){
                PreferenceCategory catGps = (PreferenceCategory) findPreference(getString(R.string.key_category_gps_settings));

                if(null != catGps)
                {
                    catGps.removePreference(highAccuracyPref);
                }
            }
        }

        @Override
        public final void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            // The device is saved as JSON, and the unit with it, so that onCreatePreferences can
            // rebuild them after the fragment is recreated through the no-argument constructor.
            outState.putString("devItem", deviceItem.toString());
            outState.putBoolean("isMetric", isMetric);
        }

        @Override
        public final void onResume() {
            super.onResume();
        }

        /**
         * Number pickers get a NumberPickerDialogFragment built from the preference's key, range,
         * step and suffix, with this fragment as its target. Every other dialog preference uses
         * the default dialog. This is how the ranges set in onCreatePreferences, such as the
         * 24-hour limit for types 12 and 14, reach the picker.
         */
        @Override
        public final void onDisplayPreferenceDialog(Preference preference) {
            final NumberPickerDialogFragment dialogFragment;
            if (preference instanceof NumberDialogPreference) {
                NumberDialogPreference dlgPref = (NumberDialogPreference)preference;
                dialogFragment = NumberPickerDialogFragment.newInstance(dlgPref.getKey(),
                        dlgPref.minValue, dlgPref.maxValue,
                        dlgPref.step, dlgPref.suffix);
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(getParentFragmentManager(), "TAG");
            }
            else {
                super.onDisplayPreferenceDialog(preference);
            }
        }
    }
}
