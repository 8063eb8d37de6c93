package com.pelvador.igotugps;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.q_2;

import base.BaseActivity;

import java.util.HashSet;

import log.Logger;
import navigation.ActionBarDestinationListener;
import navigation.AppBarConfig;
import navigation.NavigationHelper;

public class ScanWizardActivity extends BaseActivity
{
  public static final int DEFAULT_STATE = 0;
  public AppBarConfig appBarConfiguration;
  public NavController navController;
  
  @Override
  public final boolean onSupportNavigateUp()
  {
    return (NavigationHelper.navigateUp(q_2.a(this), this.appBarConfiguration)) || (super.onSupportNavigateUp());
  }
  
  @Override
  public final boolean onCreateOptionsMenu(Menu menu)
  {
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
    this.appBarConfiguration = new AppBarConfig(topLevelDestinations, null);
    NavController controller = q_2.a(this);
    this.navController = controller;
    controller.a(new ActionBarDestinationListener(this, this.appBarConfiguration));
    // Logs every destination change at ERROR level, written directly under the writer lock.
    this.navController.a(new NavController.OnDestinationChangedListener()
    {
      @Override
      public void onDestinationChanged(NavController navController, NavDestination destination, Bundle arguments)
      {
          String message = "onDestinationChanged: " + destination.g;
          Logger logger = Logger.instance;
          Logger.Level level = Logger.Level.ERROR;
          // The writer is locked so concurrent log lines do not interleave.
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
      // Returns wizard mode 0 with RESULT_OK, which MainActivity's request 100 handler uses to
      // restart with the normal layout.
      resultBundle.putInt("run_setup_wizard", 0);
      resultIntent.putExtras(resultBundle);
      setResult(-1, resultIntent);
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Same handling as MainActivity: a granted request 106 finishes every activity in the task.
    if ((requestCode == 106) && (grantResults.length > 0) && (grantResults[0] == 0)) {
      finishAffinity();
    }
  }
}
