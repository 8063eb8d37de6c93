/*
 * Applies the indicator chosen by ToolbarNavigationListener to the host activity's support action
 * bar, and hands the base class the delegate's context, which it uses to build the drawable.
 */
package app.navigation;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;

/**
 * Listener that updates the title and the home indicator of an action bar when the
 * destination changes.
 */
public final class ActionBarNavListener extends ToolbarNavigationListener {
    public final AppCompatActivity host;

    public ActionBarNavListener(AppCompatActivity host, AppBarConfiguration configuration) {
        super(host.getDrawerToggleDelegate().getActionBarThemedContext(), configuration);
        this.host = host;
    }

    @Override
    public final void setActionBarIndicator(DrawerArrowDrawable drawerArrowDrawable, int contentDescription) {
        ActionBar actionBar = this.host.getSupportActionBar();

        // Null arrives for a top-level destination without a drawer, so the home button is hidden
        // and the earlier indicator is left as it was.
        if (drawerArrowDrawable == null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        } else {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // As the drawer-toggle delegate does: the support action bar takes the drawable and
            // its description.
            ActionBar delegateActionBar = this.host.getSupportActionBar();

            if (delegateActionBar != null) {
                delegateActionBar.setHomeAsUpIndicator(drawerArrowDrawable);
                delegateActionBar.setHomeActionContentDescription(contentDescription);
            }
        }
    }
}
