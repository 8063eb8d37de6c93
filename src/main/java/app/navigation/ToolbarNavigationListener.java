/*
 * On each destination change, sets the action bar title from the destination label, then walks the
 * parent chain to see whether any id is a top-level id. It passes either null or the shared
 * DrawerArrowDrawable, with a content description, to the subclass's setActionBarIndicator. The
 * drawable and its animator persist across calls, so each change animates from the current
 * progress.
 */
package app.navigation;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;

import androidx.navigation.NavController;
import androidx.navigation.FloatingWindow;
import androidx.navigation.NavDestination;

import com.pelvador.igotugps.R;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.customview.widget.Openable;

/**
 * Listener that updates the title and the drawer/up indicator of a toolbar when the
 * destination of the {@link NavController} changes.
 */
public abstract class ToolbarNavigationListener implements NavController.OnDestinationChangedListener {
    public final Context context;
    /**
     * Held weakly so this listener does not keep the drawer alive; null means no drawer was
     * configured, which differs from a drawer that has been collected.
     */
    public final WeakReference<Openable> drawerLayoutRef;
    public final Set<Integer> topLevelDestinations;
    /**
     * Created lazily on the first change that needs an indicator and reused after that;
     * arrowAnimator keeps the last animation so it can be cancelled.
     */
    public DrawerArrowDrawable drawerArrowDrawable;
    public ObjectAnimator arrowAnimator;

    public ToolbarNavigationListener(Context context, AppBarConfiguration configuration) {
        this.context = context;
        this.topLevelDestinations = configuration.topLevelDestinationIds;

        Openable openableLayout = configuration.openableLayout;

        if (openableLayout != null) {
            drawerLayoutRef = new WeakReference<>(openableLayout);
        } else {
            drawerLayoutRef = null;
        }
    }

    @Override
    public final void onDestinationChanged(NavController controller, NavDestination destination, Bundle arguments) {
        // Destinations of type FloatingWindow are skipped entirely, leaving the title and indicator as they
        // were.
        if (destination instanceof FloatingWindow) {
            return;
        }
        Reference<Openable> drawerLayoutRef = this.drawerLayoutRef;

        Openable drawerLayout = null;

        if (drawerLayoutRef != null) {
            drawerLayout = drawerLayoutRef.get();
        }

        // Removal from the controller happens only when a configured drawer has since been
        // collected; with no drawer configured, the update goes ahead.
        if (drawerLayoutRef != null && drawerLayout == null) {
            controller.removeOnDestinationChangedListener(this);
        } else {
            CharSequence label = destination.getLabel();
            if (label != null) {
                // Fill each {argument} of the label with its value from the arguments.
                StringBuffer title = new StringBuffer();
                // The reluctant group makes "{a}{b}" two placeholders rather than one; "{}" has
                // nothing inside and stays literal. Example: label "Item {id}" with id=7 becomes
                // "Item 7", while a missing key throws before any title is set.
                Pattern fillInPattern = Pattern.compile("\\{(.+?)\\}");
                Matcher matcher = fillInPattern.matcher(label);

                while (matcher.find()) {
                    String argName = matcher.group(1);
                    if (arguments == null || !arguments.containsKey(argName)) {
                        throw new IllegalArgumentException("Could not find " + argName + " in " + arguments + " to fill label " + label);
                    }

                    // Replacing with an empty string and appending the value separately stops a $
                    // or backslash in the value from being read as a group reference.
                    matcher.appendReplacement(title, "");
                    title.append(arguments.get(argName).toString());
                }

                // appendTail adds the text after the last placeholder; the title goes to the
                // support action bar of the ActionBarNavListener host.
                matcher.appendTail(title);
                ((ActionBarNavListener) this).host.getSupportActionBar().setTitle(title);
            }

            NavDestination currentDestination = destination;
            boolean topLevelDestination = false;

            Integer dest;
            // Climbs parent links until an id is in topLevelDestinations or the chain ends, so a
            // destination nested under a top-level one also counts as top level.
            while (true) {
                dest = currentDestination.getId();
                if (topLevelDestinations.contains(dest)) {
                    topLevelDestination = true;
                    break;
                }

                currentDestination = currentDestination.getParent();
                if (currentDestination == null) {
                    break;
                }
            }

            // A top-level destination with no drawer gets no indicator at all; with a drawer it
            // gets the drawer description, and every other case gets the up description.
            if (drawerLayout == null && topLevelDestination) {
                setActionBarIndicator(null, 0);
            } else {
                boolean showAsDrawerIndicator = drawerLayout != null && topLevelDestination;

                boolean fader;
                // The first indicator is set without animation; later ones animate from wherever
                // the progress currently is.
                if (this.drawerArrowDrawable == null) {
                    this.drawerArrowDrawable = new DrawerArrowDrawable(this.context);
                    fader = false;
                } else {
                    fader = true;
                }

                setActionBarIndicator(this.drawerArrowDrawable, showAsDrawerIndicator ? R.string.nav_app_bar_open_drawer_description : R.string.nav_app_bar_navigate_up_description);
                float endValue;
                // Example: going from a nested destination at progress 1 to a top-level one with a
                // drawer animates progress from 1 to 0.
                if (showAsDrawerIndicator) {
                    endValue = 0F;
                } else {
                    endValue = 1F;
                }

                if (fader) {
                    float startValue = this.drawerArrowDrawable.getProgress();
                    ValueAnimator currentAnimator = this.arrowAnimator;
                    // Cancelling first stops an unfinished animation from writing progress after
                    // the new one starts.
                    if (currentAnimator != null) {
                        currentAnimator.cancel();
                    }

                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this.drawerArrowDrawable, "progress", new float[] {startValue, endValue});
                    this.arrowAnimator = objectAnimator;
                    objectAnimator.start();
                } else {
                    this.drawerArrowDrawable.setProgress(endValue);
                }
            }
        }
    }

    public abstract void setActionBarIndicator(DrawerArrowDrawable drawerArrowDrawable, int contentDescription);
}
