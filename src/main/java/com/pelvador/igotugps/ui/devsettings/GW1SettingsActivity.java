/*
 * Shows and edits the settings of one GW1 device, whose JSON record arrives in the "devItem"
 * intent extra, and tracks whether the edited values still need to be sent to the device.
 * DeviceSettingsFragment builds the preference screen from a per-device preference file, and the
 * activity receives results from dialogs, the camera, the gallery, the crop step and file imports.
 * Any preference change sets the persisted KEY_SETTING_CHANGED flag and m_settingsChanged, which
 * show the sync menu item and make Back ask whether to save. Sync first runs validateSettings and
 * then opens a ConnectDialogFragment. A successful SET_SETTINGS clears the flag, and
 * RESTORE_DEFAULT rebuilds the fragment. Connected-device changes are written to m_device and
 * saved through DeviceRepository as soon as they happen.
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
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import com.pelvador.igotugps.R;
import com.pelvador.igotugps.ui.devsettings.numberpickerpreference.NumberDialogPreference;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;
import bitset.ConfigMarker;
import app.ble.profile.BleClientProfile;
import app.callback.ActionRunnable;
import app.callback.DialogClickListener;
import app.callback.NoOpClickListener;
import app.callback.SettingsSaveTask;
import androidx.core.content.ContextCompat;
import app.device.DeviceInfo;
import app.device.DeviceInfo2;
import app.device2.BatteryIntervalDialog;
import app.device2.ConnectDialogFragment;
import app.device2.DeviceInputDialog;
import app.device2.DeviceListDialogFragment;
import app.device2.ListDialogFragment;
import app.device2.PasswordDialogFragment;
import log.Logger;
import picker.NumberPickerDialogFragment;
import device.store.DeviceRepository;
import app.gps.util.AppHelper;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GW1SettingsActivity extends AppCompatActivity implements ListDialogFragment.OptionListener, ConnectDialogFragment.ConnectDialogListener, SharedPreferences.OnSharedPreferenceChangeListener, DeviceInputDialog.DeviceDialogListener, DeviceListDialogFragment.DeviceSelectListener, PasswordDialogFragment.PasswordListener, BatteryIntervalDialog.BatteryIntervalListener
{
	/**
	 * Paths of the temporary picture and crop files for the icon flow; an empty string means no
	 * file has been created yet, which is why the cancel branch of onActivityResult checks isEmpty
	 * before deleting.
	 */
	public String m_tmpCropFile = "";
	public String m_tmpPicFile = "";
	
	/**
	 * In-memory copy of the KEY_SETTING_CHANGED flag in m_prefs; every place that sets or clears
	 * it also writes the preference and calls invalidateOptionsMenu, so the sync item and the Back
	 * prompt stay in step.
	 */
	public Boolean m_settingsChanged = false;
	public SharedPreferences m_prefs;
	public DeviceInfo m_device;
	public DeviceSettingsFragment m_settingsFragment;
	
	/**
	 * Indexes of the two entries in the icon option list handled by onItemSelected: 0 opens the
	 * camera, 1 opens the gallery.
	 */
	final static int OPTION_IDX_CAMERA = 0;
	final static int OPTION_IDX_ALBUM = 1;

	/**
	 * Request codes used to tell apart the permission callback and each activity result in
	 * onActivityResult; REQUEST_ACT_PICK_CSV_FILE_PATH leads to parseDevicesFromXml.
	 */
	private final static int REQUEST_PERMISSION_CAMERA_WRITE = 110;
	private final static int REQUEST_ACT_TAKE_PIC = 200;
	private final static int REQUEST_ACT_PICK_PIC = 201;
	private final static int REQUEST_ACT_CROP_PIC = 202;
	private final static int REQUEST_ACT_PICK_CSV_FILE_PATH = 204;
	private final static int REQUEST_CHOOSE_DEVICE_LIST = 300;
	private final static int REQUEST_IMPORT_DEVICE_LIST = 301;

	public final static int defaultIndex = 0;

	@Override
	public void onCreate (final Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setContentView (R.layout.settings_activity);

		final Toolbar toolbar = findViewById (R.id.toolbar);
		setSupportActionBar (toolbar);
		
		// The extra holds the device as JSON for DeviceInfo.fromJson; without it m_device stays
		// null, and the dereference of m_device.uniqueId below fails, so callers must always
		// supply it.
		final Bundle extras = getIntent ().getExtras ();
		if (extras != null) {
			this.m_device = DeviceInfo.fromJson (extras.getString("devItem"));
		}
		final ActionBar actionBar = getSupportActionBar ();
		if (actionBar != null) {
			if (m_device != null) {
				actionBar.setTitle (m_device.getDisplayName ());
			}
			actionBar.setDisplayHomeAsUpEnabled (true);
		}

		SharedPreferences itugPrefs = getSharedPreferences (getString (R.string.key_root_preference), Context.MODE_PRIVATE);
		String distanceUnit = itugPrefs.getString (this.getString (R.string.key_distance_unit), "0");
		boolean metricSystem = distanceUnit.equals ("0");

		// A new fragment is only built on a fresh start; after recreation the instance already
		// attached to R.id.settings is reused, which keeps a second copy from being stacked on
		// top.
		if (savedInstanceState == null) {
			m_settingsFragment = new DeviceSettingsFragment (m_device);
			FragmentManager fm = getSupportFragmentManager ();
			FragmentTransaction ft = fm.beginTransaction ();
			ft.replace (R.id.settings, m_settingsFragment);
			ft.commit ();
		}
		else {
			m_settingsFragment = (DeviceSettingsFragment) getSupportFragmentManager ().findFragmentById (R.id.settings);
			m_tmpPicFile = savedInstanceState.getString ("m_tmpPicFile", "");
			m_tmpCropFile = savedInstanceState.getString ("m_tmpCropFile", "");
		}

		// The file is named after the device's uniqueId, the same name the fragment gives its
		// preference manager, so this activity and the preference screen read and write one store.
		m_prefs = getSharedPreferences (m_device.uniqueId, Context.MODE_PRIVATE);

		// move the advertising interval out of the stored schedule into its own preference
		final String scheduleJson = m_prefs.getString (getString(R.string.key_schedule_bt), "");
		// An empty or unparsable string makes the JSONObject constructor throw, which the empty
		// catch absorbs, so devices without a stored schedule skip the migration. Once the key is
		// removed the check fails on later launches, so the move happens only once. Example:
		// {"mAdvertisingInterval":5,...} stores 5 under key_bt_broadcast_interval and rewrites the
		// schedule without that field.
		try {
			final JSONObject o = new JSONObject (scheduleJson);
			if (o.has ("mAdvertisingInterval")) {
				final int val = o.getInt ("mAdvertisingInterval");
				m_prefs.edit ().putInt (getString (R.string.key_bt_broadcast_interval), val).apply ();
				o.remove ("mAdvertisingInterval");
				m_prefs.edit ().putString (getString(R.string.key_schedule_bt), o.toString()).apply ();
			}
		}
		catch (final Exception ignored) {
		}

		// Restoring the persisted flag lets an unsynced edit survive closing the screen, so the
		// sync item and the Back prompt reappear next time.
		m_settingsChanged = m_prefs.getBoolean ("KEY_SETTING_CHANGED", false);
	}

	@Override
	protected void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState (outState);
		outState.putString ("m_tmpPicFile", m_tmpPicFile);
		outState.putString ("m_tmpCropFile", m_tmpCropFile);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Dialog shown when the camera permission was refused and the system will no longer ask; its
	 * only button leads to the app's details page in system settings so the user can grant the
	 * permission there.
	 */
	@SuppressLint ("ValidFragment")
	public static class PermissionDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog (final Bundle savedInstanceState)
		{
			final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert))
			.setIcon(R.drawable.event_warning)
			.setTitle(R.string.permission_required)
			.setMessage (String.format (getString (R.string.ask_permission_msg), getString (R.string.app_name)))
			.setCancelable (false)
			.setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick (DialogInterface dialog, int id)
                                        {
                                                final PermissionDialogFragment fragment =
                                                        PermissionDialogFragment.this;
                                                // The "package:" URI selects this app's own entry
                                                // for ACTION_APPLICATION_DETAILS_SETTINGS.
                                                final Uri uri = Uri.parse ("package:" + fragment.getActivity ().getPackageName ());
                                                final Intent intent = new Intent (Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                                                fragment.startActivity (intent);
                                        }
			}).create ();

			// The positive button only exists once the dialog is shown, so its colour is set in
			// the show callback rather than right after create.
			dialog.setOnShowListener (new DialogInterface.OnShowListener () {

					@Override
					public void onShow (final DialogInterface di)
					{
						dialog.getButton (DialogInterface.BUTTON_POSITIVE).setTextColor(requireContext ().getColor (R.color.blue_primary));
					}
			});

			return dialog;
		}
	}

	@Override
	public void onRequestPermissionsResult (
			final int requestCode, final String[] permissions, final int[] grantResults)
	{
		// An empty result array arrives when the permission request was interrupted, so nothing is
		// decided in that case.
		if (grantResults.length <= 0) {
			return;
		}

		switch (requestCode) {
			case REQUEST_PERMISSION_CAMERA_WRITE:
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					takeCameraPicture ();
				}
				else {
					// When the rationale call returns false after a denial, the user has asked not
					// to be prompted again, so the app-settings dialog is the only remaining path;
					// a plain denial just returns and leaves the option menu for a later try.
					if (!shouldShowRequestPermissionRationale (Manifest.permission.CAMERA)) {
						new PermissionDialogFragment ().show (getSupportFragmentManager (), "ASK_PERMISSION");
					}
				}
				break;
		}
	}

	@Override
	public void onItemSelected (final String dlgId, final int groupId, final int idx)
	{
		// Group 0 is the photo menu; idx 0 goes to the camera, with a runtime permission check
		// first, and idx 1 to the gallery picker.
		if (groupId == OPTION_IDX_CAMERA) {
			if (idx == OPTION_IDX_CAMERA) {
				if (ContextCompat.checkSelfPermission (this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
					takeCameraPicture ();
				}
				else {
					requestPermissions (new String[] {Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA_WRITE);
					// Note: Do not proceed to take picture until we get execution control at onRequestPermissionsResult ().
				}
			}
			else if (OPTION_IDX_ALBUM == idx) {
				try {
					final Intent intent = new Intent (Intent.ACTION_PICK);
					intent.setType ("image/*");
					startActivityForResult (intent, REQUEST_ACT_PICK_PIC);
				}
				catch (final Exception ex) {
					final String s = getString (R.string.str_title_unknown_error);
					Toast.makeText (this, s, Toast.LENGTH_LONG).show ();
				}
			}
		}
		// list 1 is the import row's choice of source
		if (groupId == 1) {
			importDevices (idx);
		}
	}

	/**
	 * Starts an import of trackers: idx 0 picks an XML device list (parseDevicesFromXml reads it
	 * in onActivityResult), any other idx opens the GW1 scan, whose chosen trackers come back as
	 * the "list" extra.
	 */
	public void importDevices (final int idx)
	{
		if (idx == 0) {
			final Intent intent = new Intent (Intent.ACTION_GET_CONTENT);
			intent.setType ("text/xml");
			intent.addCategory (Intent.CATEGORY_OPENABLE);
			startActivityForResult (intent, REQUEST_ACT_PICK_CSV_FILE_PATH);
		}
		else {
			final Intent intent = new Intent (this, GW1ScanActivity.class);
			intent.putExtra ("devItem", m_device.toString ());
			startActivityForResult (intent, REQUEST_IMPORT_DEVICE_LIST);
		}
	}

	/**
	 * Starts the first step of the icon flow: the camera writes into a fresh temporary PNG,
	 * onActivityResult gets REQUEST_ACT_TAKE_PIC, and the file is then passed to cropPicture. Any
	 * failure, including a missing camera app, ends in a toast and a log entry.
	 */
	public void takeCameraPicture ()
	{
		try {
			Intent intent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);

			// The path is kept in m_tmpPicFile because the camera result carries no file
			// reference; onActivityResult rebuilds the URI from this field and deletes the file
			// later.
			m_tmpPicFile = AppHelper.createTempFilePath (this, "", "png", true);
			Logger.debug("OPTION_IDX_TAKE_PICTURE  m_tmpPicFile -> " + m_tmpPicFile, "GW1SettingsActivity");

			Uri outputUri = FileProvider.getUriForFile (this, "com.pelvador.igotugps.fileprovider", new File(m_tmpPicFile));

			intent.putExtra (MediaStore.EXTRA_OUTPUT, outputUri);
			intent.setFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

			// Every activity that can answer the capture intent gets write access to outputUri,
			// since the camera app runs in another package and needs it to write the photo.
			for (final ResolveInfo accessList : getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
				grantUriPermission (accessList.activityInfo.packageName, outputUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}

			startActivityForResult (intent, REQUEST_ACT_TAKE_PIC);

		} catch (Exception ex) {
			final String s = getString (R.string.str_title_unknown_error);
			Toast.makeText (this, s, Toast.LENGTH_LONG).show ();

			Logger.debug(ex.toString(), "GW1SettingsActivity");
		}
	}

	/**
	 * Builds a two-button dialog with an optional title. Because the runnables are cast, callers
	 * must pass a SaveSettingsRunnable and a FinishActivityRunnable, or null as validateSettings
	 * does.
	 */
	public void showConfirmDialog (final String title, final String message, final Runnable positiveAction, final Runnable negativeAction)
	{
		final Context context = this;

		final androidx.appcompat.app.AlertDialog dlg = new androidx.appcompat.app.AlertDialog.Builder(context).create ();
		if (!TextUtils.isEmpty (title)) {
			dlg.setTitle (title);
		}
		dlg.setMessage (message);

		// OK is wired to the save action and Cancel to the finish action, so on the Back prompt
		// Cancel leaves without syncing.
		dlg.setButton (DialogInterface.BUTTON_POSITIVE, getString (android.R.string.ok), new RefreshDialogClickListener ((RefreshRunnable) positiveAction));
		dlg.setButton (DialogInterface.BUTTON_NEGATIVE, getString (android.R.string.cancel), new FinishDialogClickListener ((FinishRunnable) negativeAction));

		dlg.show ();
	}

	@Override
	public void onBackPressed ()
	{
		// With unsynced changes, Back asks whether to save first, and the screen stays open until
		// the user picks; otherwise it behaves as a normal Back.
		if (m_settingsChanged.booleanValue ()) {
			showConfirmDialog (null, getString(R.string.str_msg_save_settings), new RefreshRunnable (this), new FinishRunnable (this));
		}
		else {
			super.onBackPressed ();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_settings, menu);
		
            // The sync item is shown only while m_settingsChanged is true; invalidateOptionsMenu
            // calls elsewhere rerun this method to update it.
            MenuItem itemSync = menu.findItem(R.id.action_sync_settings);
            if (itemSync != null) {
				itemSync.setVisible (m_settingsChanged);
			}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected (final MenuItem item)
	{
		int id = item.getItemId();
		// The toolbar Up arrow goes through onBackPressed so it gets the same save prompt as the
		// Back key.
		if (id == android.R.id.home) {
			onBackPressed ();
		}
		else if (id == R.id.action_sync_settings) {
			// Nothing is sent when validation fails; validateSettings has already shown the reason
			// in a dialog.
			if (this.validateSettings()) {
				this.syncSettingsToDevice ();
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Preference screen for one device: it binds its preference store to the device's uniqueId,
	 * wires the listeners that keep the two collect modes mutually exclusive, and opens the
	 * dialogs whose results come back to GW1SettingsActivity.
	 */
	public static class DeviceSettingsFragment extends androidx.preference.PreferenceFragmentCompat
	{
		public DeviceInfo device;
		public final static int defaultIndex = 0;
		public UserIconPreference userIconPreference ;

		/**
		 * An empty constructor is required so the framework can recreate the fragment; in that
		 * case device is restored from the saved "devItem" string instead.
		 */
		public DeviceSettingsFragment ()
		{
		}

		public DeviceSettingsFragment (final DeviceInfo device)
		{
			this.device = device;
		}

		@Override
		public void onCreatePreferences (Bundle savedInstanceState, String rootKey)
		{
			// This relies on the JSON written by DeviceInfo.toString in the save-state override
			// below being readable by DeviceInfo.fromJson.
			if (savedInstanceState != null) {
				this.device = DeviceInfo.fromJson(savedInstanceState.getString ("devItem"));
			}

			final PreferenceCategory rootPref = findPreference (getString (R.string.key_gw1_root));
			final androidx.preference.PreferenceManager preferenceManager = getPreferenceManager ();
			// device.uniqueId matches the name the activity passes to getSharedPreferences for
			// m_prefs, so the activity's change listener sees edits made here.
			preferenceManager.setSharedPreferencesName (device.uniqueId);
			setPreferencesFromResource (R.xml.device_gw1_preferences, rootKey);
			// done for custom file name for creating shared preferences for each device

			final SharedPreferences settings = getPreferenceManager ().getSharedPreferences ();
			// The firmware line is added to the device-ID entry only when a version has been
			// stored; an empty string leaves just the ID.
			final String firmwareVersion = settings.getString (getString (R.string.key_firmware_version), "");
			final PreferenceScreen uniqueIdPref = findPreference (getString (R.string.key_device_unique_id));
			uniqueIdPref.setTitle(String.format(Locale.getDefault(), "%s : %s", getString (R.string.str_title_device_id), device.uniqueId));
			if (!firmwareVersion.isEmpty()) {
				uniqueIdPref.setSummary(String.format("%s : %s", getString (R.string.str_title_firmware_version), firmwareVersion));
			}
			uniqueIdPref.setEnabled (false);

			final EditTextPreference nickNamePref = findPreference (getString (R.string.key_nickname));
			if (TextUtils.isEmpty(device.getNickNameSafe())) {
				nickNamePref.setText (device.getDisplayName());
			}
			// An empty nickname is replaced by the label AppHelper builds from device type and
			// address; that label is saved and shown but the listener returns false for the typed
			// empty value. A non-empty name is stored as typed and the listener returns true. Both
			// paths save the device and update the toolbar title.
			nickNamePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener ()
			{
				@Override
				public boolean onPreferenceChange (Preference preference, Object newValue)
				{
					String s = (String) newValue;
					if (TextUtils.isEmpty(s)) {
						s = AppHelper.getDeviceLabel(device.deviceType, device.address);
						nickNamePref.setText (s);
						device.nickName = s;
						new DeviceRepository(getActivity ()).updateDevice(device);
						final AppCompatActivity activity = (GW1SettingsActivity) getActivity ();
						final String title = device.getDisplayName();
						final ActionBar actionBar = activity.getSupportActionBar ();
						if (actionBar != null) {
							actionBar.setTitle (title);
						}
						return false;
					} else {
						device.nickName = s;
						new DeviceRepository(getActivity ()).updateDevice(device);
						final AppCompatActivity activity = (GW1SettingsActivity) getActivity ();
						final String title = device.getDisplayName();
						final ActionBar actionBar = activity.getSupportActionBar ();
						if (actionBar != null) {
							actionBar.setTitle (title);
						}
						return true;
					}
				}
			});
			nickNamePref.setOnBindEditTextListener (new SelectAllMaxLengthInitializer());
			
			// The icon entry may be absent from the XML, so its listener is only attached when the
			// lookup finds it.
			userIconPreference = findPreference (getString (R.string.key_user_icon));
			if (userIconPreference != null)
			{
				userIconPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener ()
				{
					@Override
					public boolean onPreferenceClick (Preference preference)
					{
						final GW1SettingsActivity activity = (GW1SettingsActivity) getActivity ();
						final Resources res = activity.getResources ();
						final String infoArray[] = res.getStringArray (R.array.modify_pic);
						final TypedArray icons = res.obtainTypedArray (R.array.modify_pic_icon);
						final int[] iconIds = new int[icons.length ()];
						for (int i = 0; i < icons.length (); i++) {
							iconIds[i] = icons.getResourceId (i, 0);
						}
						icons.recycle ();

						// The OPTION_MENU tag check keeps a fast double tap from stacking two
						// option lists; the chosen index reaches the activity's onItemSelected.
						final FragmentManager fm = activity.getSupportFragmentManager ();
						if (fm.findFragmentByTag ("OPTION_MENU") == null) {
							ListDialogFragment dlg = ListDialogFragment.newInstanceWithIcons (infoArray, iconIds);
							dlg.show (fm, "OPTION_MENU");
						}
						return true;
					}
				});
			}

			final EditTextPreference passwordEnterPref = findPreference (getString (R.string.key_password_enter));
			if (passwordEnterPref != null) {
				passwordEnterPref.setOnBindEditTextListener (new PasswordFieldInitializer());
				passwordEnterPref.setOnPreferenceChangeListener (new PasswordMaskChangeListener ());
			}
			passwordEnterPref.setSummary("*****");

			final EditTextPreference passwordConfirmPref = findPreference (getString (R.string.key_password_confirm));
			if (passwordConfirmPref != null) {
				passwordConfirmPref.setOnBindEditTextListener (new PasswordFieldInitializer());
				// Any new value is saved because the listener always returns true; a mismatch with
				// the entered password only raises a warning, and validateSettings blocks the sync
				// until they match.
				passwordConfirmPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener () {
					@Override
					public boolean onPreferenceChange (Preference preference, Object newValue)
					{
						if (newValue instanceof String) {
							final String passwordConfirm = newValue.toString();

							// The summary shows one asterisk per typed character, so "abcd"
							// appears as "****" and the real text is never displayed.
							String password = "";
							for (int i = 0; i < passwordConfirm.length(); i++) {
								password += "*";
							}
							passwordConfirmPref.setSummary(password);

							// passwordEnterPref.V is compared directly with the new confirmation
							// text, so the check uses the value currently held by the enter
							// preference.
							if (!passwordConfirm.equals(passwordEnterPref.getText ())) {
								new AlertDialog.Builder (getContext ())
	                                    .setTitle(R.string.str_title_password)
	                                    .setMessage(R.string.str_msg_pwd_not_match)
	                                    .setCancelable(true)
	                                    .setPositiveButton(android.R.string.ok, new NoOpClickListener())
	                                    .show();
							}
						}
						return true;
					}
				});
			}
			passwordConfirmPref.setSummary("*****");

			final CheckBoxPreference passwordSwitchPref = findPreference (getString (R.string.key_password_switch));
			passwordSwitchPref.setOnPreferenceChangeListener (new BooleanPreferenceChangeListener ());

			final CheckBoxPreference commonPasswordEnablePref = findPreference (getString (R.string.key_gw1_common_pwd_enable));
			// The checkbox is not toggled here: the listener returns false, and a
			// PasswordDialogFragment opens with the current enabled state and stored common
			// password. onCommonPasswordSet later writes the password and sets the checkbox from
			// the dialog's result.
			commonPasswordEnablePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener ()
			{
				@Override
				public boolean onPreferenceChange (Preference preference, Object newValue)
				{
					final boolean enable = commonPasswordEnablePref.isChecked ();
					final String commonPassword = settings.getString (getString (R.string.key_gw1_common_pwd), "");

					final PasswordDialogFragment pwdDialog = new PasswordDialogFragment ();
					Bundle args = new Bundle ();
					args.putBoolean ("enable", enable);
					args.putString("password", commonPassword);
					pwdDialog.setArguments (args);
					if (DeviceSettingsFragment.this.getParentFragmentManager ().findFragmentByTag ("DialogGW1CommonPwdInput") == null) {
						pwdDialog.show (DeviceSettingsFragment.this.getParentFragmentManager (), "DialogGW1CommonPwdInput");
					}

					return false;
				}
			});

			final PreferenceScreen gw1CollectManualInputRoot = findPreference (getString (R.string.key_gw1_collect_manual_input));
			// Opens the manual entry dialog once per tag; the entered device arrives in the
			// activity's saveDevice.
			gw1CollectManualInputRoot.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener ()
			{
				@Override
				public boolean onPreferenceClick (Preference preference)
				{
					final DeviceInputDialog dlg = new DeviceInputDialog ();
					Bundle args = new Bundle();
					dlg.setArguments (args);
					if (DeviceSettingsFragment.this.getParentFragmentManager ().findFragmentByTag ("DialogGW1Input") == null) {
						dlg.show (DeviceSettingsFragment.this.getParentFragmentManager (), "DialogGW1Input");
					}
					return true;
				}
			});

			final PreferenceScreen gw1CollectDeviceListRoot = findPreference (getString (R.string.key_gw1_collect_device_list));
			// The dialog receives the whole device as its "device" argument so it can list the
			// current connected devices; the selection comes back through onDevicesSelected.
			// Returning false leaves the preference itself unchanged.
			gw1CollectDeviceListRoot.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener ()
			{
				@Override
				public boolean onPreferenceClick (Preference preference)
				{
					final DeviceInfo device = DeviceSettingsFragment.this.device;
					final DeviceListDialogFragment dlg = new DeviceListDialogFragment ();
					Bundle args = new Bundle ();
					if (device != null) {
						args.putString("device", device.toString());
					}
					dlg.setArguments (args);
					if (DeviceSettingsFragment.this.getParentFragmentManager ().findFragmentByTag ("DialogGW1ConnectDevices") == null) {
						dlg.show (DeviceSettingsFragment.this.getParentFragmentManager (), "DialogGW1ConnectDevices");
					}
					return false;
				}
			});

			final CheckBoxPreference gw1CollectByDevicePref = findPreference (getString (R.string.key_gw1_collect_by_device));
			// Checking "collect by device" unchecks manual mode, enables the common password entry
			// and disables the manual input and device-list entries. Unchecking returns false, so
			// one of the two modes cannot be turned off directly.
			gw1CollectByDevicePref .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener ()
			{
				@Override
				public boolean onPreferenceChange (Preference preference, Object newValue)
				{
					if ((Boolean) newValue) {
						((CheckBoxPreference) findPreference (getString (R.string.key_gw1_collect_manual))).setChecked (false);
						commonPasswordEnablePref.setEnabled (true);
						gw1CollectManualInputRoot.setEnabled (false);
						gw1CollectDeviceListRoot.setEnabled (false);
						return true;
					}
					return false;
				}
			});

			final CheckBoxPreference gw1CollectManualPref = findPreference (getString (R.string.key_gw1_collect_manual));
			gw1CollectManualPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener ()
			{
				@Override
				public boolean onPreferenceChange (Preference preference, Object newValue)
				{
					// Mirror of the by-device listener: manual mode disables the common password,
					// enables manual input, and enables the device list only when the device
					// already has at least one connected device.
					if ((Boolean) newValue) {
						((CheckBoxPreference) findPreference (getString (R.string.key_gw1_collect_by_device))).setChecked (false);
						commonPasswordEnablePref.setEnabled (false);
						gw1CollectManualInputRoot.setEnabled (true);
						gw1CollectDeviceListRoot.setEnabled (device.getConnectDevices ().size () > 0);
						return true;
					}
					return false;
				}
			});

			final CheckBoxPreference gw1CollectByDeviceRoot = findPreference (getString (R.string.key_gw1_collect_by_device));
			final CheckBoxPreference gw1CollectManual = findPreference (getString (R.string.key_gw1_collect_manual));
			final PreferenceScreen gw1CollectGXS = findPreference (getString (R.string.key_gw1_collect_gxs));
			final PreferenceScreen gw1CollectManualInput = findPreference (getString (R.string.key_gw1_collect_manual_input));
			final PreferenceScreen gw1CollectDeviceList = findPreference (getString (R.string.key_gw1_collect_device_list));
			// the device list is only available in manual collect mode with at least one device
			boolean deviceListEnabled = false;
			// Applies the same rules on first display, based on the stored checkbox values:
			// by-device wins if both are set, and when neither is set the common password is
			// switched on and manual input disabled.
			if (gw1CollectByDeviceRoot.isChecked ())
			{
				commonPasswordEnablePref.setEnabled (true);
				gw1CollectManualInput.setEnabled (false);
			}
			else if (gw1CollectManual.isChecked ()) {
				commonPasswordEnablePref.setEnabled (false);
				gw1CollectManualInput.setEnabled (true);
				if (device.getConnectDevices ().size () > 0) {
					deviceListEnabled = true;
				}
			}
			else {
				commonPasswordEnablePref.setChecked (true);
				gw1CollectManualInput.setEnabled (false);
			}
			gw1CollectDeviceList.setEnabled (deviceListEnabled);

			final Preference restoreDefaultPref = findPreference (getString (R.string.key_restore_default));
			// Reset asks for confirmation first; OK runs an ActionRunnable and Cancel carries no
			// action, and setCancelable(false) means the dialog can only close through one of its
			// buttons.
			restoreDefaultPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener ()
			{
				@Override
				public boolean onPreferenceClick (final Preference preference)
				{
					final Context context = ((GW1SettingsActivity) getActivity ());
					if (context != null) {
						Logger.log("restoreDefault", "GW1SettingsActivity");
						final String title = context.getString (R.string.str_title_restore_default);
						final String message = context.getString (R.string.str_title_confirm_reset_factory);
						final ActionRunnable restoreAction = new ActionRunnable (0, context);
						final AlertDialog.Builder builder = new AlertDialog.Builder (context);
						if (!TextUtils.isEmpty (title)) {
							builder.setTitle (title);
						}
						if (!TextUtils.isEmpty (message)) {
							builder.setMessage (message);
						}
						builder.setPositiveButton (android.R.string.ok, new DialogClickListener (restoreAction, 0));
						builder.setNegativeButton (android.R.string.cancel, new DialogClickListener (null, 1));
						builder.setCancelable (false);
						builder.show ();
					}
					return true;
				}
			});

			// The import row offers the two sources of trackers: an XML device list (request 204)
			// and a GW1 scan (301); the choice arrives in the activity's onItemSelected as list 1.
			gw1CollectGXS.setOnPreferenceClickListener (preference -> {
				final FragmentManager fm = getParentFragmentManager ();
				if (fm.findFragmentByTag ("OPTION_MENU") == null) {
					ListDialogFragment.newListInstance (1, getString (R.string.str_title_gw1_import), getResources ().getStringArray (R.array.gw1_import)).show (fm, "OPTION_MENU");
				}
				return true;
			});
			bindBatteryRow (R.string.key_battery_medium, R.string.key_battery_medium_threshold, 0, 50);
			bindBatteryRow (R.string.key_battery_low, R.string.key_battery_low_threshold, 1, 20);
		}

		/**
		 * A battery row shows its stored threshold and opens the threshold dialog (no interval);
		 * the chosen value comes back through the activity's onIntervalSelected.
		 */
		public void bindBatteryRow (final int key, final int thresholdKey, final int type, final int defaultPercent)
		{
			final SharedPreferences settings = getPreferenceManager ().getSharedPreferences ();
			final Preference row = findPreference (getString (key));
			row.setSummary (settings.getInt (getString (thresholdKey), defaultPercent) + "%");
			row.setOnPreferenceClickListener (preference -> {
				if (getParentFragmentManager ().findFragmentByTag ("DialogSettingIntervalByBatteryLevel") == null) {
					BatteryIntervalDialog.newInstance (type, settings.getInt (getString (thresholdKey), defaultPercent), -1)
							.show (getParentFragmentManager (), "DialogSettingIntervalByBatteryLevel");
				}
				return true;
			});
		}

		/**
		 * Merges imported devices into the connected list by Bluetooth address, compared without
		 * case, so "aa:bb…" and "AA:BB…" count as one device. A match is updated in place with
		 * copyFrom, and anything new is appended. The device is then saved once and the
		 * device-list entry refreshed.
		 */
		public void addDevices (final ArrayList<DeviceInfo2> newList)
		{
			for (int i = 0; i < newList.size(); i++) {
				final DeviceInfo2 deviceToAdd = newList.get(i);

				final DeviceInfo deviceForAdd = device;
				final String addr = deviceToAdd.btAddress;

				DeviceInfo2 deviceToReplace = null;
				for (int j=0; j<deviceForAdd.connectDevices.size(); j++) {
					final DeviceInfo2 targetDeviceInList = deviceForAdd.connectDevices.get (j);
					// Each imported device scans the current list, which already includes devices
					// appended earlier in this loop, so duplicates within one import also collapse
					// into one entry.
					if (targetDeviceInList.btAddress.equalsIgnoreCase(addr)) {
						deviceToReplace = targetDeviceInList;
						break;
					}
				}

				if (deviceToReplace != null) {
					deviceToReplace.copyFrom(deviceToAdd);
				}
				else {
					deviceForAdd.addConnectDevice(deviceToAdd);
				}
			}

			new DeviceRepository(getContext ()).updateDevice(device);
			refreshDeviceListEntry ();
		}

		@Override
		public void onDisplayPreferenceDialog (final Preference preference)
		{
			// NumberDialogPreference entries open a NumberPickerDialog set up with the
			// preference's min, max, step and suffix; every other preference type gets the default
			// dialog handling.
			if (preference instanceof NumberDialogPreference) {
				final NumberDialogPreference dialogPreference = (NumberDialogPreference) preference;

				final NumberPickerDialogFragment dialog = NumberPickerDialogFragment
						.newInstance(dialogPreference.getKey (), dialogPreference.minValue, dialogPreference.maxValue, dialogPreference.step, dialogPreference.suffix);
				dialog.setTargetFragment (this, 0);
				dialog.show (getParentFragmentManager (), "TAG");
			}
			else {
				super.onDisplayPreferenceDialog (preference);
			}
		}

		/**
		 * Re-enables the device-list entry only when at least one connected device exists, so an
		 * empty list cannot be opened; it is called after every change to the list.
		 */
		public void refreshDeviceListEntry ()
		{
			final PreferenceScreen gw1CollectDeviceList = findPreference (getString (R.string.key_gw1_collect_device_list));
			if (gw1CollectDeviceList != null) {
				gw1CollectDeviceList.setEnabled (device.getConnectDevices ().size () > 0);
			}
		}

		/**
		 * Saving the device as a JSON string lets the screen-setup code above rebuild device after
		 * the fragment is recreated.
		 */
		@Override
		public void onSaveInstanceState (Bundle outState)
		{
			super.onSaveInstanceState (outState);
			outState.putString ("devItem", device.toString ());
		}

		@Override
		public void onResume ()
		{
			super.onResume ();
		}
	}

	/**
	 * Adds the device entered in the manual input dialog, saves it at once, enables the list entry
	 * and marks the settings as needing a sync. It always returns false.
	 */
	@Override
	public boolean saveDevice (final DeviceInfo2 item)
	{
		m_device.addConnectDevice (item);
		Context context = getApplicationContext ();
		new DeviceRepository(context).updateDevice (m_device);
		m_settingsFragment.refreshDeviceListEntry ();

		m_prefs.edit ().putBoolean ("KEY_SETTING_CHANGED", true).apply ();
		m_settingsChanged = true;
		invalidateOptionsMenu ();
		return false;
	}

	/**
	 * A null result means nothing was chosen and is ignored. Otherwise the contents of
	 * m_device.connectDevices are replaced in place, so the list object the fragment reads stays
	 * the same.
	 */
	@Override
	public void onDeviceChosen (final DeviceInfo device)
	{
		if (device != null) {
			final List<DeviceInfo2> list = device.getConnectDevices ();
			final List<DeviceInfo2> connectDevices = m_device.connectDevices;
			connectDevices.clear ();
			connectDevices.addAll (list);
			Context context = getApplicationContext ();
			new DeviceRepository(context).updateDevice (m_device);
			m_settingsFragment.refreshDeviceListEntry ();

			m_prefs.edit ().putBoolean ("KEY_SETTING_CHANGED", true).apply ();
			m_settingsChanged = true;
			invalidateOptionsMenu ();
		}
	}

	/**
	 * Result of the common password dialog: the checkbox takes the chosen state and the password
	 * is written straight into the fragment's preference store, which also triggers the change
	 * listener and marks the settings as changed.
	 */
	@Override
	public void onPasswordConfirmed (final String password, final boolean enable)
	{
		final DeviceSettingsFragment fragment = m_settingsFragment;
		final CheckBoxPreference commonPasswordEnablePref = fragment.findPreference (fragment.getString (R.string.key_gw1_common_pwd_enable));
		if (commonPasswordEnablePref != null) {
			commonPasswordEnablePref.setChecked (enable);
		}
		fragment.getPreferenceManager ().getSharedPreferences ().edit ().putString (fragment.getString (R.string.key_gw1_common_pwd), password).apply ();
	}
	
	/**
	 * Starts the crop step on a camera or gallery image: a square 1:1 crop written as JPEG into a
	 * fresh temp file, with return-data false so the result arrives in that file rather than
	 * inside the intent.
	 */
	public void cropPicture (final Uri uri)
	{
		final Intent intent = new Intent ("com.android.camera.action.CROP");
		intent.setDataAndType (uri, "image/*");
		intent.putExtra ("crop", "true");
		intent.putExtra ("aspectX", 1);
		intent.putExtra ("aspectY", 1);
		intent.putExtra ("outputFormat", "JPEG");
		intent.putExtra ("return-data", false);

		m_tmpCropFile = AppHelper.createTempFilePath (getApplicationContext (), "", "png", true);
		final Uri outputUri = FileProvider.getUriForFile (this, "com.pelvador.igotugps.fileprovider", new File(m_tmpCropFile));

		intent.addFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// Crop apps run in other packages, so each one that can answer the intent is granted read
		// access to the source and write access to outputUri.
		for (ResolveInfo resInfo : getPackageManager ().queryIntentActivities (intent, PackageManager.MATCH_DEFAULT_ONLY)) {
			final String packageName = resInfo.activityInfo.packageName;
			grantUriPermission (packageName, outputUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		intent.putExtra (MediaStore.EXTRA_OUTPUT, outputUri);

		try {
			startActivityForResult (intent, REQUEST_ACT_CROP_PIC);
		}
		catch (Exception ex) {
			final String s = getString (R.string.str_title_unknown_error);
			Toast.makeText (getApplicationContext (), s, Toast.LENGTH_SHORT).show ();
		}
	}
	
	/**
	 * Drives the icon flow (camera or gallery, then crop, then the saved sticker) and the device
	 * imports. On any result other than RESULT_OK, whichever temp picture and crop files exist are
	 * deleted, and nothing else changes.
	 */
	@Override
	public void onActivityResult (final int requestCode, final int resultCode, final Intent data)
	{
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_ACT_CROP_PIC) {
				Logger.debug("REQUEST_ACT_CROP_PIC ->", "GW1SettingsActivity");
				Logger.debug("m_tmpCropFile -> " + m_tmpCropFile, "GW1SettingsActivity");

				// The bitmap is built from the crop file before both temp files are deleted; it is
				// then saved as a JPEG named after the device's uniqueId and the icon preference
				// is refreshed to show it.
				final Bitmap bitmap = AppHelper.createPhotoSticker (m_tmpCropFile);
				final File fCropImage = new File(m_tmpCropFile);
				if (fCropImage.exists()) {
					fCropImage.delete();
				}
				
				File fPicture = new File (m_tmpPicFile);
				if (fPicture.exists())
				{
					fPicture.delete ();
				}
				
				final String resultName = this.m_device.uniqueId;
				AppHelper.saveBitmapAsJpg (getApplicationContext (), bitmap, resultName);

				m_settingsFragment.userIconPreference.refreshIcon();
				return;
			}
			else if (requestCode == REQUEST_ACT_TAKE_PIC) {
				// The camera wrote to m_tmpPicFile, so its URI is rebuilt from that path and sent
				// to the crop step.
				final Uri uri = FileProvider.getUriForFile (this, "com.pelvador.igotugps.fileprovider", new File(m_tmpPicFile));

				try {
					cropPicture (uri);
					return;
				}
				catch (final Exception ex) {
					Toast toast = Toast.makeText (this, "Failed to create photo sticker.\n" + ex.toString (), Toast.LENGTH_SHORT);
					toast.show ();
				}
			}
			else if (requestCode == REQUEST_ACT_PICK_PIC) {
				// The picked image is first copied into a temp file the app owns, and the crop is
				// started on that copy; if the copy fails the flow stops with a toast.
				if (data != null && data.getData () != null) {
					final Uri uri = data.getData ();
					m_tmpPicFile = AppHelper.createTempFilePath (getApplicationContext (), "", "png", true);

					if (!AppHelper.copyUriToFile (getApplicationContext (), uri, m_tmpPicFile)) {
						final String s = getString (R.string.str_title_unknown_error);
						Toast.makeText (getApplicationContext (), s, Toast.LENGTH_SHORT).show ();
						return;
					}

					Uri uriImage = uri;
					if (!TextUtils.isEmpty (m_tmpPicFile)) {
						uriImage = FileProvider.getUriForFile (this, "com.pelvador.igotugps.fileprovider", new File(m_tmpPicFile));
					}

					try {
						cropPicture (uriImage);
						return;
					}
					catch (Exception ex) {
						final String s = String.format ("%s", getString (R.string.str_title_unknown_error)) + "(" + ex.toString () + ")";
						Toast.makeText (getApplicationContext (), s, Toast.LENGTH_SHORT).show ();
					}
				}
			}
			else if (requestCode == REQUEST_CHOOSE_DEVICE_LIST) {
                // Returning from the device chooser only marks the settings as changed; the list
                // itself is not read here.
                m_prefs.edit ().putBoolean ("KEY_SETTING_CHANGED", true).apply ();
                m_settingsChanged = true;
                invalidateOptionsMenu ();
			}
			else if (requestCode == REQUEST_IMPORT_DEVICE_LIST) {
                // Every imported DeviceInfo is converted field by field and appended with
                // addConnectDevice. Unlike addDevices there is no address match here, so repeated
                // imports add repeated entries.
                DeviceInfo device = ((GW1SettingsActivity) this).m_device;
				final List<DeviceInfo> newList = data.getExtras ().getParcelableArrayList ("list");
				
                for (int i = 0; i < newList.size(); i++) {
                    final DeviceInfo deviceToAdd = newList.get(i);
                    final DeviceInfo2 dev = new DeviceInfo2 ();

                    if (!TextUtils.isEmpty(deviceToAdd.getNickNameSafe())) {
                        dev.nickName = deviceToAdd.getNickNameSafe();
                    }
                    dev.btAddress = deviceToAdd.address;
                    dev.deviceId = deviceToAdd.uniqueId;
                    int battery_percentage;
                    try {
                        // Battery text such as "<15%" becomes "15" and parses to 15; anything that
                        // still fails to parse, or a null battery, becomes -1.
                        final String percentage = deviceToAdd.battery.replace("%", "").replace("<", "");
                        battery_percentage = (int) Integer.parseInt(percentage.trim());
                    } catch (final Exception ignored) {
                        battery_percentage = -1;
                    }
                    dev.battery = battery_percentage;
                    dev.devType = deviceToAdd.deviceType;
                    // Time and coordinates are copied only when the source has a valid location;
                    // otherwise the new entry keeps its default values.
                    if (deviceToAdd.hasValidLocation()) {
                        dev.time = deviceToAdd.lastPosition.getTime();
                        dev.latitude = deviceToAdd.lastPosition.getLatitude();
                        dev.longitude = deviceToAdd.lastPosition.getLongitude();
                    }
                    dev.lastScanTime = deviceToAdd.lastScanTime;
                    dev.rssi = deviceToAdd.getRssiValue();
                    dev.setStorage(deviceToAdd.getStorageText());

                    device.addConnectDevice(dev);
                }
                Context context = getApplicationContext ();
                new DeviceRepository(context).updateDevice (device);
                m_settingsFragment.refreshDeviceListEntry();
			}
            else if (requestCode == REQUEST_ACT_PICK_CSV_FILE_PATH) {
                try {
                    final Uri uri = data.getData ();
                    Logger.log ("uri: " + uri, "GW1SettingsActivity");

                    if (uri != null) {
                        ArrayList<DeviceInfo2> om_deviceList = parseDevicesFromXml (uri);
                        if (m_settingsFragment != null &&
                            om_deviceList != null) {
                        	m_settingsFragment.addDevices (om_deviceList);
                            Toast.makeText(getApplicationContext (), getString (R.string.str_msg_import_successfully), Toast.LENGTH_LONG)
                                 .show ();
                        }
                    }
                }
				catch (final Exception ignored) {
                }
            }
		}
		else {
			if (!m_tmpPicFile.isEmpty()) {
				try {
					final File cropImage = new File(m_tmpPicFile);
					if (cropImage.exists()) {
						cropImage.delete();
					}
				}
				catch (final Exception ignored) {
				}
			}

			if (!m_tmpCropFile.isEmpty()) {
				try {
					final File cropImage = new File(m_tmpCropFile);
					if (cropImage.exists()) {
						cropImage.delete();
					}
				}
				catch (final Exception ignored) {
				}
			}
		}

		super.onActivityResult (requestCode, resultCode, data);
	}

    /**
     * Reads a device list from the picked file: each DevBasInfo element yields one DeviceInfo2
     * from its AliasName, BTAddress, PrivateToken and IsPwdValid children. Elements missing an
     * alias or address are skipped. Any read or parse error shows the import-failed toast and
     * returns null, while a file with no usable entries returns an empty list.
     */
    public ArrayList<DeviceInfo2> parseDevicesFromXml (final Uri uri)
	{
		ArrayList<DeviceInfo2> devices = new ArrayList<>();
		try (final InputStream input = getContentResolver ().openInputStream (uri)) {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance ();
			factory.setNamespaceAware (true);
			XmlPullParser parser = factory.newPullParser ();
			// A null encoding lets the parser detect the file's encoding itself.
			parser.setInput (input, null);
			int eventType = parser.getEventType ();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String tagname = parser.getName ();
					if (tagname.equals ("DevBasInfo")) {
						String BTAddress = null, AliasName = null, PrivateToken = null;
						Boolean isPwdValid = false;
						// The inner loop starts on the DevBasInfo start tag itself, which matches
						// none of the child names, and walks forward until the matching end tag,
						// collecting child values. nextText leaves the parser on each child's end
						// tag before next moves on.
						while (true) {
							if (eventType == XmlPullParser.END_TAG && parser.getName ().equals ("DevBasInfo")) {
								break;
							}
							if (eventType == XmlPullParser.START_TAG) {
								tagname = parser.getName ();
								if (tagname.equals ("AliasName")) {
									AliasName = parser.nextText ();
								}
								else if (tagname.equals("BTAddress")) {
									BTAddress = parser.nextText ();
								}
								else if (tagname.equals ("PrivateToken")) {
									PrivateToken = parser.nextText ();
								}
								else if (tagname.equals ("IsPwdValid")) {
									isPwdValid = Boolean.parseBoolean(parser.nextText ());
								}
							}
							eventType = parser.next ();
						}
						Logger.log ("AliasName:" + AliasName, "GW1SettingsActivity");
						Logger.log("BTAddress:" + BTAddress, "GW1SettingsActivity");
						// A non-empty token is logged as "***"; only an empty or null one is
						// written as is.
						Logger.log("PrivateToken:" + (TextUtils.isEmpty (PrivateToken) ? PrivateToken : "***"), "GW1SettingsActivity");
						Logger.log("isPwdValid:" + isPwdValid, "GW1SettingsActivity");
						if (!TextUtils.isEmpty(AliasName) && !TextUtils.isEmpty(BTAddress)) {
							DeviceInfo2 info = new DeviceInfo2();
							info.nickName = AliasName;
							info.btAddress = BTAddress;
							// A password is applied only when IsPwdValid is "true", compared
							// without case, and a token is present; otherwise the device is
							// imported with its password disabled.
							if (isPwdValid && !TextUtils.isEmpty(PrivateToken)) {
								try
                                {
                                    // The token is Base64 text without line wrapping; the decoded
                                    // bytes become the password and its confirmation. A decode
                                    // error is ignored, so that device is added without a
                                    // password.
                                    final byte[] pwdBuf = Base64.decode (PrivateToken, Base64.NO_WRAP);
                                    final String password = new String (pwdBuf);
                                    info.enablePassword = true;
                                    info.password = password;
                                    info.confirmPassword = password;
                                }
								catch (final Exception ignored) {
                                }
							}
							devices.add(info);
						}
					}
				}
				eventType = parser.next ();
			}
		} catch (final Exception ex) {
			final String s = getString (R.string.str_msg_import_failed);
			Toast.makeText (getApplicationContext (), s, Toast.LENGTH_LONG).show ();
			return null;
		}
		return devices;
	}

	@Override
	public void onDialogAccepted ()
	{
	}

	// the common password dialog closed without a change: the checkbox keeps its state
	@Override
	public void onDismissed ()
	{
	}

	@Override
	public void onDialogCancelled ()
	{
	}

	@Override
	public void onPause ()
	{
		super.onPause ();

		// The listener is registered only between onResume and onPause, so preference writes made
		// while the screen is in the background do not set the changed flag.
		m_prefs.unregisterOnSharedPreferenceChangeListener (this);
	}

	@Override
	public void onResume ()
	{
		super.onResume ();

		m_prefs.registerOnSharedPreferenceChangeListener (this);
	}

	public void onBleConnected ()
	{
	}

	public void onBleDisconnected ()
	{
	}

	/**
	 * Sync failure: the connect dialog is looked up by the DialogConnect tag used in
	 * syncSettingsToDevice, and the changed flag is kept so the user can retry.
	 */
	@Override
	public void onConnectFailed ()
	{
		final androidx.fragment.app.Fragment dlg = getSupportFragmentManager ().findFragmentByTag ("DialogConnect");
		if (dlg != null) {
			((ConnectDialogFragment) dlg).dismissDialog ();
		}
		Toast.makeText (getApplicationContext (), R.string.str_msg_sync_settings_failed, Toast.LENGTH_LONG).show ();
	}

	/**
	 * Handles a finished connect command after looking up the connect dialog by its tag. Only
	 * SET_SETTINGS clears the changed flag and hides the sync item; CLEAR_DATA just confirms with
	 * a toast.
	 */
	@Override
	public void onConnectResult (
				final ConnectDialogFragment.ConnectCommand cmdType, final DeviceInfo device, final BleClientProfile bleDeviceMgr,
				final ConfigMarker configMarker)
	{
		Logger.log ("onCmdSuccess cmdType:" + cmdType, "GW1SettingsActivity");
            final androidx.fragment.app.Fragment dlg = getSupportFragmentManager ().findFragmentByTag ("DialogConnect");
            if (dlg != null) {
            	((ConnectDialogFragment) dlg).dismissDialog ();
            }
            if (cmdType == ConnectDialogFragment.ConnectCommand.SET_SETTINGS) {
                m_prefs.edit ().putBoolean ("KEY_SETTING_CHANGED", false).apply ();
                m_settingsChanged = false;
                invalidateOptionsMenu ();
                Toast.makeText (getApplicationContext (), R.string.str_msg_sync_settings_ok, Toast.LENGTH_LONG).show ();
            }
            else if (cmdType == ConnectDialogFragment.ConnectCommand.CLEAR_DATA) {
            	Toast.makeText(getApplicationContext(), R.string.str_msg_clear_log_ok, Toast.LENGTH_LONG).show();
            }
            else if (cmdType == ConnectDialogFragment.ConnectCommand.RESTORE_DEFAULT) {
              	// After a factory reset a new fragment replaces the old one, so the screen is
              	// rebuilt from the stored values.
              	m_settingsFragment = new DeviceSettingsFragment (m_device);
                FragmentManager fm = getSupportFragmentManager ();
                FragmentTransaction ft = fm.beginTransaction ();
                ft.replace (R.id.settings, m_settingsFragment);
                ft.commit ();
                runOnUiThread (new SettingsSaveTask (this));
            }
	}

	@Override
	public void onCancel ()
	{
	}

	@Override
	public void onCancelled ()
	{
	}

	/**
	 * type 0 stores the medium battery threshold and type 1 the low one, taking the value from
	 * large; middle is not used. Example: type 1 with large 20 stores 20 and shows "20%". Any
	 * other type changes nothing but still returns true, and false is returned only when no
	 * fragment exists.
	 */
	@Override
	public boolean onIntervalSelected(int type, int large, int middle) {
		if (m_settingsFragment != null) {
			SharedPreferences.Editor spe = m_settingsFragment.getPreferenceManager ().getSharedPreferences ().edit();
			if (type == 0) {
				Preference preference = m_settingsFragment.findPreference (m_settingsFragment.getString (R.string.key_battery_medium));
				spe.putInt(m_settingsFragment.getString(R.string.key_battery_medium_threshold), large).apply();
				preference.setSummary(String.valueOf(large) + "%");
			} else
			if (type == 1) {
				Preference preference = m_settingsFragment.findPreference (m_settingsFragment.getString (R.string.key_battery_low));
				spe.putInt(m_settingsFragment.getString(R.string.key_battery_low_threshold), large).apply();
				preference.setSummary(String.valueOf(large) + "%");
			}
			return true;
		}
		return false;
	}

	/**
	 * Removes the connected device and saves m_device at once, then marks the settings as needing
	 * a sync; a null item does nothing.
	 */
	@Override
	public void deleteDevice (final DeviceInfo2 item)
	{
		if (item != null) {
			m_device.removeConnectDevice (item);
	        new DeviceRepository(getApplicationContext ()).updateDevice (m_device);

			m_prefs.edit ().putBoolean ("KEY_SETTING_CHANGED", true).apply ();
			m_settingsChanged = true;
			invalidateOptionsMenu ();
		}
	}

	/**
	 * Checks the stored values before a sync and shows the first problem in a dialog. With the
	 * password switch on, a mismatch is reported first, so "1234" against "123" fails there, and
	 * two empty fields pass that test and fail the not-set test. Manual collect mode also needs at
	 * least one connected device.
	 */
	public boolean validateSettings() {
		final Boolean enablePassword = m_prefs.getBoolean(getString(R.string.key_password_switch), false);
		if (enablePassword) {
			final String enterPwd = m_prefs.getString(getString(R.string.key_password_enter), "");
			final String confirmPwd = m_prefs.getString(getString(R.string.key_password_confirm), "");
			if (!enterPwd.equals(confirmPwd)) {
				final String title = getString(R.string.str_title_password);
				final String msg = getString(R.string.str_msg_pwd_not_match);
				showConfirmDialog (title, msg, null, null);
				return false;
			}
			else if (TextUtils.isEmpty(enterPwd) && TextUtils.isEmpty(confirmPwd)) {
				final String title = getString(R.string.str_title_password);
				final String msg = getString(R.string.str_msg_pwd_not_set);
				showConfirmDialog(title, msg, null, null);
				return false;
			}
		}
		final Boolean collectManual = m_prefs.getBoolean(getString(R.string.key_gw1_collect_manual), false);
		if (collectManual && m_device.getConnectDevices ().size () == 0) {
			final String title = getString(R.string.str_title_device_list);
			final String msg = getString(R.string.str_msg_setting_at_least_one);
			showConfirmDialog (title, msg, null, null);
			return false;
		}
		return true;
	}

	/**
	 * The DialogConnect tag check keeps a repeated tap from starting a second connection; results
	 * come back through onConnectResult or onConnectFailed.
	 */
	public void syncSettingsToDevice ()
	{
		Logger.log("syncSettingToDevice", "GW1SettingsActivity");

		final FragmentManager fm = getSupportFragmentManager ();
		if (fm.findFragmentByTag ("DialogConnect") == null) {
			final DialogFragment dlg = ConnectDialogFragment.newInstance (m_device, ConnectDialogFragment.ConnectCommand.SET_SETTINGS);
			dlg.show (fm, "DialogConnect");
			dlg.setCancelable (false);
		}
	}

	/**
	 * Any key except the flag itself marks the settings as changed. Writing the flag fires this
	 * callback again with KEY_SETTING_CHANGED, and skipping that key keeps the callback from
	 * looping.
	 */
	@Override
	public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key)
	{
		Logger.log ("onSharedPreferenceChanged:" + key, "GW1SettingsActivity");
		if (!key.equals ("KEY_SETTING_CHANGED")) { // skip KEY_SETTING_CHANGED, this flag is only for whether device settings need to be synced
			sharedPreferences.edit ().putBoolean ("KEY_SETTING_CHANGED", true).apply ();
			m_settingsChanged = true;
		}
		invalidateOptionsMenu();
	}
}
