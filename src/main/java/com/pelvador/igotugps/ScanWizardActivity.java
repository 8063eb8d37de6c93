/*
 * Hosts the scan wizard: one navigation graph whose only top-level destination is
 * nav_scan_wizard_initial, a cancel-only options menu, and an error-level log line on every
 * destination change. Cancel finishes with RESULT_OK and run_setup_wizard set to 0, a value
 * MainActivity.onCreate reads as a request for its normal layout.
 */
package com.pelvador.igotugps;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashSet;

import log.Logger;
import app.navigation.ActionBarNavListener;
import app.navigation.AppBarConfiguration;
import app.navigation.NavigationUi;

public class ScanWizardActivity extends AppCompatActivity
{
  public static final int DEFAULT_STATE = 0;
  public AppBarConfiguration appBarConfiguration;
  public NavController navController;
  
  @Override
  public final boolean onSupportNavigateUp()
  {
    // Up goes first to NavigationUi with the wizard's app-bar configuration and falls back to the
    // default handling.
    return (NavigationUi.navigateUp(Navigation.findNavController(this, R.id.nav_host_fragment), this.appBarConfiguration)) || (super.onSupportNavigateUp());
  }
  
  @Override
  public final boolean onCreateOptionsMenu(Menu menu)
  {
    // The wizard always offers only the cancel action.
    getMenuInflater().inflate(R.menu.menu_cancel, menu);
    return true;
  }
  
  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Logger.i("onCreate", "ScanWizardActivity");
    setContentView(R.layout.activity_scan_wizard);
    setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
    int[] destinationIds = new int[1];
    destinationIds[0] = R.id.nav_scan_wizard_initial;
    HashSet topLevelDestinations = new HashSet<>();
    topLevelDestinations.add(destinationIds[0]);
    this.appBarConfiguration = new AppBarConfiguration(topLevelDestinations, null);
    NavController controller = Navigation.findNavController(this, R.id.nav_host_fragment);
    this.navController = controller;
    controller.addOnDestinationChangedListener(new ActionBarNavListener(this, this.appBarConfiguration));
    this.navController.addOnDestinationChangedListener(new NavController.OnDestinationChangedListener()
    {
      @Override
      public void onDestinationChanged(NavController navController, NavDestination destination, Bundle arguments)
      {
          // A null label is printed as the text null by the string concatenation.
          String message = "onDestinationChanged: " + destination.getLabel();
          Logger logger = Logger.instance;
          Logger.Level level = Logger.Level.ERROR;
          // The entry goes straight to the logger's writer at ERROR level while holding the
          // writer's lock, and it is dropped when the logger is disabled.
          if (logger.enabled) {
              Logger writer = logger.writer;
              synchronized (writer) {
                  writer.write(System.currentTimeMillis(), android.os.Process.myTid(), level, "ScanWizardActivity", message, null);
              }
          }
      }
    });
  }
  
  @Override
  public final void onDestroy()
  {
    super.onDestroy();
    Logger.i("onDestroy", "ScanWizardActivity");
  }
  
  @Override
  public final boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == R.id.action_home_cancel)
    {
      Intent resultIntent = new Intent();
      Bundle resultBundle = new Bundle();
      // 0 differs from the -1 default in MainActivity.onCreate, so a MainActivity started with
      // these extras opens the normal layout even without devices.
      resultBundle.putInt("run_setup_wizard", 0);
      resultIntent.putExtras(resultBundle);
      setResult(RESULT_OK, resultIntent);
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // As in MainActivity, request 106 with its first permission granted closes every activity of
    // the task.
    if ((requestCode == 106) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
      finishAffinity();
    }
  }
}
