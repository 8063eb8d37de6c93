/*
 * Holds the view only weakly, so the controller's listener list does not keep it alive. Every
 * change rechecks each item of the view's menu, at a cost of items times chain depth.
 */
package app.navigation;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import com.google.android.material.navigation.NavigationView;

import java.lang.ref.WeakReference;

/**
 * Checks the menu items of a {@link NavigationView} whose id matches the current destination
 * or one of its parents, and removes itself once the view is gone.
 */
public final class MenuItemChecker implements NavController.OnDestinationChangedListener {
    public final WeakReference navigationViewRef;
    public final NavController navController;

    public MenuItemChecker(WeakReference navigationViewRef, NavController navController) {
        this.navigationViewRef = navigationViewRef;
        this.navController = navController;
    }

    @Override
    public final void onDestinationChanged(NavController controller, NavDestination destination, Bundle arguments) {
        NavigationView view = (NavigationView) this.navigationViewRef.get();

        if (view == null) {
            this.navController.removeOnDestinationChangedListener(this);
        } else {
            Menu menu = view.getMenu();
            int menuSize = menu.size();

            // Each item is decided on its own, so several can be checked when they match different
            // nodes. Example: destination id 5 whose parent has id 2, with items 2 and 3, checks item 2
            // and clears item 3.
            for (int itemIndex = 0; itemIndex < menuSize; ++itemIndex) {
                MenuItem item = menu.getItem(itemIndex);
                int itemId = item.getItemId();
                NavDestination parent = destination;

                int destId;
                // The do-while reads destination before any null test, so destination must be
                // non-null; without a match, destId keeps the last id, which unchecks the item.
                do {
                    destId = parent.getId();
                    if (destId == itemId) {
                        break;
                    }

                    parent = parent.getParent();
                } while (parent != null);

                item.setChecked(destId == itemId);
            }
        }
    }
}
