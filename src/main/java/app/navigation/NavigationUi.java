/*
 * Static helpers that keep no state between calls. onMenuItemSelected turns a menu item into a
 * navigate call with default animations and a pop-up target, and findBottomSheetBehavior searches
 * up the view tree. navigateUp either opens the drawer or goes up, launching a fresh activity task
 * through a deep link when only one destination is on the back stack.
 */
package app.navigation;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.customview.widget.Openable;
import androidx.navigation.ActivityNavigator;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavGraph;
import androidx.navigation.NavOptions;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pelvador.igotugps.R;

/** Helpers that connect a {@link NavController} with menus, drawers and bottom sheets. */
public final class NavigationUi {

    /**
     * Walks up from the view to the first view laid out by a CoordinatorLayout and returns its
     * behavior if that is a BottomSheetBehavior, else null.
     */
    public static BottomSheetBehavior findBottomSheetBehavior(View view) {
        // Recursion stops at the first view, itself or an ancestor, laid out by a
        // CoordinatorLayout; a non-bottom-sheet behavior there gives null even if one exists
        // higher up, and so does reaching a parent that is not a View.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (!(layoutParams instanceof CoordinatorLayout.LayoutParams)) {
            ViewParent parent = view.getParent();
            if (parent instanceof View) {
                return findBottomSheetBehavior((View) parent);
            }
            return null;
        }
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) layoutParams).getBehavior();
        if (!(behavior instanceof BottomSheetBehavior)) {
            return null;
        }
        return (BottomSheetBehavior) behavior;
    }

    /**
     * Opens the drawer on a top level destination; otherwise navigates up, starting the parent
     * through a deep link when only one destination is on the back stack.
     */
    public static boolean navigateUp(NavController navController, AppBarConfiguration configuration) {
        Openable drawerLayout = configuration.openableLayout;
        NavDestination currentDestination = navController.getCurrentDestination();

        // The drawer check runs first, so with a drawer configured a top-level destination always
        // opens the drawer and never navigates up.
        if (drawerLayout != null && currentDestination != null) {
            NavDestination destination = currentDestination;
            // Climbs parent links from the current destination; any id found in topLevelDestinationIds
            // counts as top level, otherwise the loop breaks to the up logic.
            while (true) {
                Integer destId = destination.getId();
                boolean topLevel;
                if (configuration.topLevelDestinationIds.contains(destId)) {
                    topLevel = true;
                } else {
                    destination = destination.getParent();
                    if (destination != null) {
                        continue;
                    }
                    topLevel = false;
                }

                if (topLevel) {
                    drawerLayout.open();
                    return true;
                }
                break;
            }
        }

        // Otherwise the controller goes up itself: it pops the back stack, or with only one
        // destination on it starts the parent through a deep link in a fresh task.
        boolean navigated = navController.navigateUp();

        if (navigated) {
            return true;
        }
        return false;
    }

    /** Navigates to the destination of the menu item; returns false if it cannot be reached. */
    public static boolean onMenuItemSelected(MenuItem item, NavController navController) {
        int popExitAnim;
        int popEnterAnim;
        int exitAnim;
        int enterAnim;
        // Looking up the item's id in the current destination's parent decides the resource
        // type: an activity destination takes the anim set, and anything else takes the animator set.
        if (navController.getCurrentDestination().getParent().findNode(item.getItemId()) instanceof ActivityNavigator.Destination) {
            enterAnim = R.anim.nav_default_enter_anim;
            exitAnim = R.anim.nav_default_exit_anim;
            popEnterAnim = R.anim.nav_default_pop_enter_anim;
            popExitAnim = R.anim.nav_default_pop_exit_anim;
        } else {
            enterAnim = R.animator.nav_default_enter_anim;
            exitAnim = R.animator.nav_default_exit_anim;
            popEnterAnim = R.animator.nav_default_pop_enter_anim;
            popExitAnim = R.animator.nav_default_pop_exit_anim;
        }

        // Items outside the secondary category pop up to the start destination of the graph.
        int popUpTo;
        // Example: order 0x10005 masks to 0x10000, which is nonzero, so popUpTo is -1; order 5
        // masks to 0 and the chain below is followed.
        if ((item.getOrder() & 0x30000) == 0) {
            NavDestination childNode = navController.getGraph();

            // Descends from the root through each graph's start destination, so popUpTo is the id
            // of the first node reached that is not a graph.
            while (childNode instanceof NavGraph) {
                NavGraph parent = (NavGraph) childNode;
                childNode = parent.findNode(parent.getStartDestination());
            }

            popUpTo = childNode.getId();
        } else {
            popUpTo = -1;
        }

        NavOptions options = new NavOptions.Builder().setLaunchSingleTop(true).setPopUpTo(popUpTo, false)
                .setEnterAnim(enterAnim).setExitAnim(exitAnim).setPopEnterAnim(popEnterAnim).setPopExitAnim(popExitAnim).build();

        // Only an IllegalArgumentException from navigate becomes false; any other exception reaches the
        // caller.
        try {
            navController.navigate(item.getItemId(), null, options);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
