/*
 * Hands a selected NavigationView item to NavigationUi.onMenuItemSelected and dismisses the view's
 * container only when that navigation succeeded.
 */
package app.navigation;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;

import androidx.navigation.NavController;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;

import androidx.customview.widget.Openable;

/**
 * Navigates to the item selected in a {@link NavigationView} and then closes the drawer
 * holding the view or hides its bottom sheet.
 */
public final class NavigationViewListener implements NavigationView.OnNavigationItemSelectedListener {
    public final NavController navController;
    public final NavigationView navigationView;

    public NavigationViewListener(NavController navController, NavigationView navigationView) {
        this.navController = navController;
        this.navigationView = navigationView;
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        // The result goes back to the NavigationView, where true marks the item as selected; a
        // failed navigation leaves both the selection and the container as they are.
        boolean handled = NavigationUi.onMenuItemSelected(item, this.navController);

        if (handled) {
            View view = this.navigationView;
            ViewParent parent = view.getParent();
            // Only the direct parent is tested for Openable; otherwise the nearest
            // CoordinatorLayout child above the view is asked for a BottomSheetBehavior, which is
            // hidden.
            if (parent instanceof Openable) {
                ((Openable) parent).close();
            } else {
                BottomSheetBehavior behavior = NavigationUi.findBottomSheetBehavior(view);
                if (behavior != null) {
                    behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }
        }

        return handled;
    }
}
