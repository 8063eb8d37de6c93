/*
 * Applies the indicator chosen by ToolbarNavigationListener to the host activity's support action
 * bar, and hands the base class the delegate's context, which it uses to build the drawable.
 */
package app.navigation;

import actionbar.ActionBar;
import actionbar.ActionBarActivity;
import actionbar.ActionBarDelegate;
import drawable.DrawerArrowDrawable;

/**
 * Listener that updates the title and the home indicator of an action bar when the
 * destination changes.
 */
public final class ActionBarNavListener extends ToolbarNavigationListener {
    public final ActionBarActivity host;

    public ActionBarNavListener(ActionBarActivity host, AppBarConfiguration configuration) {
        super(((ActionBarDelegate) host.getDelegate()).getContext(), configuration);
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
            ActionBarDelegate delegate = (ActionBarDelegate) this.host.getDelegate();
            // The indicator is applied to delegate.actionBar after initActionBar runs; if that
            // field is still null, up is enabled but the drawable and description are not set.
            delegate.initActionBar();
            ActionBar delegateActionBar = delegate.actionBar;

            if (delegateActionBar != null) {
                delegateActionBar.setHomeAsUpIndicator(drawerArrowDrawable);
                delegateActionBar.setHomeActionContentDescription(contentDescription);
            }
        }
    }
}
