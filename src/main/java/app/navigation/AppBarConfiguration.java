/*
 * Stores the set and the drawer as given; the raw HashSet must hold Integer ids for the contains
 * lookups, and a null drawer turns off every drawer case.
 */
package app.navigation;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.HashSet;
import java.util.Set;

import androidx.customview.widget.Openable;

/**
 * The ids of the top level destinations and the drawer, if any, that decide whether the app
 * bar shows the drawer indicator or the up indicator.
 */
public final class AppBarConfiguration {
    public final Set<Integer> topLevelDestinationIds;
    public final Openable openableLayout;

    public AppBarConfiguration(HashSet topLevelDestinationIds, DrawerLayout openableLayout) {
        this.topLevelDestinationIds = topLevelDestinationIds;
        this.openableLayout = openableLayout;
    }
}
