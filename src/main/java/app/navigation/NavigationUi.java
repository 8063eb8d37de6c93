/*
 * Static helpers that keep no state between calls. onMenuItemSelected turns a menu item into a
 * navigate call with default animations and a pop-up target, and findBottomSheetBehavior searches
 * up the view tree. navigateUp either opens the drawer or goes up, launching a fresh activity task
 * through a deep link when e() returns 1.
 */
package app.navigation;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.navigation.NavController;
import androidx.navigation.i_2;
import androidx.navigation.j;
import androidx.navigation.k_2;
import androidx.navigation.k_2$a;
import androidx.navigation.o_2;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pelvador.igotugps.R;

import java.util.ArrayDeque;
import java.util.ArrayList;

import task.TaskStackBuilder;
import widget.Openable;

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
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) layoutParams).a_4;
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
        j currentDestination = navController.d();

        // The drawer check runs first, so with a drawer configured a top-level destination always
        // opens the drawer and never navigates up.
        if (drawerLayout != null && currentDestination != null) {
            j destination = currentDestination;
            // Climbs d links from the current destination; any e found in topLevelDestinationIds
            // counts as top level, otherwise the loop breaks to the up logic.
            while (true) {
                Integer destId = destination.e;
                boolean topLevel;
                if (configuration.topLevelDestinationIds.contains(destId)) {
                    topLevel = true;
                } else {
                    destination = destination.d;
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

        boolean navigated;
        if (navController.e() == 1) {
            j destination = navController.d();
            int destId = destination.e;
            // Climbs while each parent's l_3 equals the e just left. Example: current e=10, parent
            // P with l_3=10 and e=20, whose d is Q with l_3=30: P is skipped and the deep link
            // targets Q. Running off the chain returns false.
            while (true) {
                k_2 parent = destination.d;
                destination = parent;
                if (destination == null) {
                    navigated = false;
                    break;
                }

                if (parent.l_3 != destId) {
                    Bundle args = new Bundle();
                    Activity activity = navController.b;

                    // The original intent is forwarded only if it carries data; when the graph
                    // also matches it, the arguments from that match are merged into the extras.
                    if (activity != null && activity.getIntent() != null && activity.getIntent().getData() != null) {
                        args.putParcelable("android-support-nav:controller:deepLinkIntent", activity.getIntent());
                        j.a_2 matchResult = navController.d.e(new i_2(activity.getIntent()));

                        if (matchResult != null) {
                            args.putAll(matchResult.c.a(matchResult.d));
                        }
                    }

                    Context context = navController.a_4;
                    Intent upIntent;

                    // An Activity context relaunches its own class; any other context falls back
                    // to the package's launch intent, or to an empty Intent when there is none.
                    if (context instanceof Activity) {
                        upIntent = new Intent(context, context.getClass());
                    } else {
                        upIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

                        if (upIntent == null) {
                            upIntent = new Intent();
                        }
                    }

                    upIntent.addFlags(268468224);

                    k_2 graph = navController.d;

                    if (graph == null) {
                        throw new IllegalStateException("You must call setGraph() before calling getGraph()");
                    }

                    // Breadth-first search of the graph for the parent destination.
                    int parentId = destination.e;
                    ArrayDeque<j> queue = new ArrayDeque<>();
                    queue.add(graph);
                    j node = null;

                    // The graph itself is polled first, so a graph whose e matches is returned
                    // directly; only k_2 nodes are expanded, and the first match in breadth order
                    // wins.
                    while (!queue.isEmpty() && node == null) {
                        j candidate = queue.poll();

                        if (candidate.e == parentId) {
                            node = candidate;
                            continue;
                        }

                        if (candidate instanceof k_2) {
                            k_2$a iterator = new k_2$a((k_2) candidate);

                            while (iterator.hasNext()) {
                                queue.add((j) iterator.next());
                            }
                        }
                    }

                    // Not finding the destination throws, so nothing is launched for a destination
                    // outside the current graph.
                    if (node == null) {
                        String dest = j.d(context, parentId);
                        throw new IllegalArgumentException("Navigation destination " + dest + " cannot be found in the navigation graph " + graph);
                    }

                    upIntent.putExtra("android-support-nav:controller:deepLinkIds", node.b());
                    upIntent.putExtra("android-support-nav:controller:deepLinkExtras", args);
                    // This check runs after node.b() was stored, so it throws only if that call
                    // returned null.
                    if (upIntent.getIntArrayExtra("android-support-nav:controller:deepLinkIds") == null) {
                        throw new IllegalStateException("You must call setDestination() before constructing the deep link");
                    }

                    // The copy of upIntent gets its activity's parent stack added in front of it,
                    // and every intent in the stack then carries upIntent as an extra before all
                    // of them start together.
                    TaskStackBuilder taskStackBuilder = new TaskStackBuilder(context);
                    Intent intent = new Intent(upIntent);
                    ComponentName currentActivity = intent.getComponent();

                    if (currentActivity == null) {
                        currentActivity = intent.resolveActivity(taskStackBuilder.sourceContext.getPackageManager());
                    }

                    if (currentActivity != null) {
                        taskStackBuilder.addParentStack(currentActivity);
                    }

                    ArrayList<Intent> intents = taskStackBuilder.intents;
                    intents.add(intent);

                    for (int i = 0; i < intents.size(); ++i) {
                        intents.get(i).putExtra("android-support-nav:controller:deepLinkIntent", upIntent);
                    }

                    taskStackBuilder.startActivities();
                    // The current activity is finished after the new task starts, so it does not
                    // remain behind it.
                    if (activity != null) {
                        activity.finish();
                    }

                    navigated = true;
                    break;
                }

                destId = destination.e;
            }
        } else {
            // For any other e() result, going up is left entirely to h().
            navigated = navController.h();
        }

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
        // Looking up the item's id with h on the current destination's d decides the resource
        // type: an a_2.a_3 result takes the anim set, and anything else takes the animator set.
        if (navController.d().d.h(item.getItemId(), true) instanceof androidx.navigation.a_2.a_3) {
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
            j childNode = navController.d;
            if (childNode == null) {
                throw new IllegalStateException("You must call setGraph() before calling getGraph()");
            }

            // Descends from the root through h(l_3, true) while the node is a k_2, so popUpTo is
            // the e of the first non-k_2 node reached.
            while (childNode instanceof k_2) {
                k_2 parent = (k_2) childNode;
                childNode = parent.h(parent.l_3, true);
            }

            popUpTo = childNode.e;
        } else {
            popUpTo = -1;
        }

        o_2 options = new o_2(popUpTo, enterAnim, exitAnim, popEnterAnim, popExitAnim, true, false);

        // Only an IllegalArgumentException from f becomes false; any other exception reaches the
        // caller.
        try {
            navController.f(item.getItemId(), options);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
