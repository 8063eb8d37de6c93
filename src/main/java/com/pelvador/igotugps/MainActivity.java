/*
 * Runs the app's main screen in one of two layouts, chosen in onCreate from the device repository
 * and the run_setup_wizard extra. The no-devices layout has the single top-level destination
 * nav_no_any_dev and a cancel menu. The normal layout has a drawer with four top-level
 * destinations and the main menu. The activity also binds and starts IGotUService, and
 * serviceBound tracks the binding for stopIgotuService, onDestroy and the connection callbacks.
 */
package com.pelvador.igotugps;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;
import com.pelvador.service.IGotUService;

import device.store.DeviceRepository;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;

import log.Logger;
import app.navigation.ActionBarNavListener;
import app.navigation.AppBarConfiguration;
import app.navigation.NavigationViewListener;
import app.navigation.MenuItemChecker;
import app.navigation.NavigationUi;

public class MainActivity extends AppCompatActivity
{
  public static final int INITIAL_STATE = 0;
  public AppBarConfiguration appBarConfiguration;
  public NavController navController;
  /**
   * Set in onCreate and read by both options-menu callbacks.
   */
  public boolean noDevicesMode = false;
  /**
   * Set true in onCreate right after bindService, before onServiceConnected runs, so
   * stopIgotuService and onDestroy unbind even if the connection has not completed.
   */
  public boolean serviceBound;
  public final ServiceConnection serviceConnection;

  public MainActivity()
  {
    this.serviceBound = false;
    this.serviceConnection = new ServiceConnection()
	{
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder)
      {
        Logger.d("onServiceConnected", "MainActivity");
        // The cast requires the service to hand back its LocalBinder, so it only works when the
        // service runs in this process.
        IGotUService service = ((IGotUService.LocalBinder) binder).getService();
        if (service != null) {
          // The foreground notification uses the app name and the service-ready text, and is shown
          // only when the binder yields a service.
          service.showForegroundNotification(MainActivity.this.getString(R.string.app_name), MainActivity.this.getString(R.string.notify_service_ready));
        }
        MainActivity.this.serviceBound = true;
      }
      
      @Override
      public void onServiceDisconnected(ComponentName name)
      {
        Logger.d("onServiceDisconnected()", "MainActivity");
        MainActivity.this.serviceBound = false;
      }
    };
  }
  
  public final void stopIgotuService()
  {
    // Clearing serviceBound below makes a second call, and the later check in onDestroy, do
    // nothing.
    if (this.serviceBound)
    {
      Logger.d("stopService", "MainActivity");
      unbindService(this.serviceConnection);
      this.serviceBound = false;
      stopService(new Intent(this, IGotUService.class));
    }
  }
  
  @Override
  public final boolean onSupportNavigateUp()
  {
    return (NavigationUi.navigateUp(Navigation.findNavController(this, R.id.nav_host_fragment), this.appBarConfiguration)) || (super.onSupportNavigateUp());
  }
  
  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Request 100 restarts this activity with the result extras.
    if ((resultCode == RESULT_OK) && (requestCode == 100))
    {
      Intent restartIntent = new Intent(this, MainActivity.class);
      if ((data != null) && (data.getExtras() != null)) {
        restartIntent.putExtras(data.getExtras());
      }
      // The activity is recreated as a fresh task.
      restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(restartIntent);
    }
  }
  
  @Override
  public final void onBackPressed()
  {
    // The service is unbound and stopped after the default back handling, whatever that handling
    // did.
    super.onBackPressed();
    stopIgotuService();
  }
  
  @Override
  public final boolean onCreateOptionsMenu(Menu menu)
  {
    // No-devices mode offers only cancel; otherwise the main menu is used, and
    // onPrepareOptionsMenu adjusts its export item.
    if (this.noDevicesMode) {
      getMenuInflater().inflate(R.menu.menu_cancel, menu);
    } else {
      getMenuInflater().inflate(R.menu.main, menu);
    }
    return true;
  }
  
  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Logger.i("onCreate", "MainActivity");
    DeviceRepository deviceRepository = new DeviceRepository(this);
    int setupWizardMode = -1;
    BaseBundle extras;
    // Any run_setup_wizard value other than the default -1 forces the normal layout, even with an
    // empty repository. An example is the 0 that ScanWizardActivity's cancel returns.
    if (getIntent() != null && (extras = getIntent().getExtras()) != null) {
      setupWizardMode = extras.getInt("run_setup_wizard", -1);
    }
    if (setupWizardMode == -1)
    {
      int deviceCount = deviceRepository.size();
      boolean noDevices = false;
      // A device count of 0 or below selects no-devices mode.
      if (deviceCount <= 0) {
        noDevices = true;
      }
      this.noDevicesMode = noDevices;
    }
    else
    {
      this.noDevicesMode = false;
    }
    int layoutId;
    if (this.noDevicesMode) {
      layoutId = R.layout.activity_main_no_devices;
    } else {
      layoutId = R.layout.activity_main;
    }
    setContentView(layoutId);
    setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
    if (this.noDevicesMode)
    {
      int[] destinationIds = new int[1];
      destinationIds[0] = R.id.nav_no_any_dev;
      HashSet topLevelDestinations = new HashSet<>();
      topLevelDestinations.add(destinationIds[0]);
      this.appBarConfiguration = new AppBarConfiguration(topLevelDestinations, null);
      NavController controller = Navigation.findNavController(this, R.id.nav_host_fragment);
      this.navController = controller;
      controller.addOnDestinationChangedListener(new ActionBarNavListener(this, this.appBarConfiguration));
    }
    else
    {
      final DrawerLayout drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
      NavigationView navigationView = (NavigationView)findViewById(R.id.nav_view);
      int[] destinationIds = new int[4];
      destinationIds[0] = R.id.nav_home;
      destinationIds[1] = R.id.nav_setting;
      destinationIds[2] = R.id.nav_user_guide;
      destinationIds[3] = R.id.nav_about;
      HashSet topLevelDestinations = new HashSet<>();
      for (int index = 0; index < 4; index++) {
        topLevelDestinations.add(destinationIds[index]);
      }
      this.appBarConfiguration = new AppBarConfiguration(topLevelDestinations, drawerLayout);
      NavController controller = Navigation.findNavController(this, R.id.nav_host_fragment);
      this.navController = controller;
      controller.addOnDestinationChangedListener(new ActionBarNavListener(this, this.appBarConfiguration));
      navigationView.setNavigationItemSelectedListener(new NavigationViewListener(this.navController, navigationView));
      // The destination listener holds the navigation view only through a weak reference.
      WeakReference weakReference = new WeakReference<>(navigationView);
      this.navController.addOnDestinationChangedListener(new MenuItemChecker(weakReference, this.navController));
      // A null tint list keeps the menu icons in their own colors.
      navigationView.setItemIconTintList(null);
      // Exit stops the service and closes every activity in the task; any other item navigates
      // through NavigationUi and then closes the drawer.
      navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
      {
		  @Override
		  public boolean onNavigationItemSelected(MenuItem item)
		  {
			  if (item.getItemId() == R.id.nav_exit)
			  {
				  MainActivity.this.stopIgotuService();
				  MainActivity.this.finishAffinity();
			  }
			  else
			  {
				  NavigationUi.onMenuItemSelected(item, MainActivity.this.navController);
				  drawerLayout.closeDrawers();
			  }
			  // Returning false tells NavigationView not to show the tapped item as selected.
			  return false;
		  }
      });
    }
    iGpsApp application = (iGpsApp) getApplication();
    // The verbose line is written only when enable.txt exists in the storage directory, and it
    // always reports hint 0.
    if (new File(iGpsApp.getStorageDir(application.getApplicationContext(), "", true), "enable.txt").exists()) {
      Logger.instance.log(Logger.Level.VERBOSE, "MainActivity", "checkRuntimePermissions, hint=0x%x", new Object[] { Integer.valueOf(0) });
    }
    if (!this.serviceBound)
    {
      Logger.d("startService", "MainActivity");
      Intent serviceIntent = new Intent(this, IGotUService.class);
      // bindService with flags 0 does not create the service itself; the startService call that
      // follows creates and starts it.
      bindService(serviceIntent, this.serviceConnection, 0);
      startService(serviceIntent);
      this.serviceBound = true;
    }
  }
  
  @Override
  public final void onDestroy()
  {
    super.onDestroy();
    Logger.i("onDestroy", "MainActivity");
    if (this.serviceBound)
    {
      // Only unbinds here; stopService is called only from stopIgotuService.
      unbindService(this.serviceConnection);
      this.serviceBound = false;
    }
  }
  
  @Override
  public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Request 106 with its first permission granted ends the whole task.
    if ((requestCode == 106) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
      finishAffinity();
    }
  }
  
  @Override
  public final void onResume()
  {
    super.onResume();
  }
  
  @Override
  public final boolean onPrepareOptionsMenu(Menu menu)
  {
    if (!noDevicesMode)
    {
      MenuItem exportItem = menu.findItem(R.id.action_home_menu_export);
      if (exportItem != null)
      {
        Drawable icon;
        int colorId;
        // A new DeviceRepository is built on each call. With at least one device the export item
        // is enabled and its icon tinted white; otherwise it is disabled and tinted gray.
        if (new DeviceRepository(this).devices.size() > 0)
        {
          exportItem.setEnabled(true);
          icon = exportItem.getIcon();
          colorId = R.color.white;
        }
        else
        {
          exportItem.setEnabled(false);
          icon = exportItem.getIcon();
          colorId = R.color.common_gray;
        }
        icon.setTint(getColor(colorId));
        exportItem.setIcon(icon);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
}
