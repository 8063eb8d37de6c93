/*
 * Click handler for buttons on the route view screen, with the action number from the constructor
 * choosing the behavior: 0 steps to the next map type, 1 flips the tabs and pager visibility and
 * refreshes the route, and any other value calls centerRouteIfNeeded.
 */
package dataview;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelvador.igotugps.R;
import com.pelvador.igotugps.ui.route.DataViewActivity;
import com.pelvador.igotugps.ui.route.DataViewActivity$UpdateRouteRunnable;

import device.store.DeviceRepository2;

public final class ActionClickListener implements View.OnClickListener {
    public final int action;
    public final DataViewActivity activity;

    @Override
    public final void onClick(View btn) {
        // Fallback type used whenever the incremented type reaches 4.
        int currentMapType = 1;
        DataViewActivity activity = this.activity;
        switch (this.action) {
            case 0: {
                // Cycle to the next map type, wrapping back to 1
                int nextMapType = DeviceRepository2.getInstance(activity).getMapType() + 1;
                // Example: stored type 3 gives 4, which fails the test, so type 1 is used; stored
                // 1 gives 2.
                if (nextMapType < 4) {
                    currentMapType = nextMapType;
                }
                activity.mapController.setMapType(currentMapType);
                // The new type is saved under KEY_MAP_TYPE after the map already shows it.
                DeviceRepository2.getInstance(activity).prefs.edit().putInt("KEY_MAP_TYPE", currentMapType).apply();
                break;
            }
            case 1:
                // Tabs and pager always take opposite visibility.
                activity.tabsHidden ^= true;
                ((TabLayout) activity.findViewById(R.id.tabs)).setVisibility(activity.tabsHidden ? View.GONE : View.VISIBLE);
                ((ViewPager) activity.findViewById(R.id.view_pager)).setVisibility(!activity.tabsHidden ? View.VISIBLE : View.GONE);
                // The route update is posted to the main looper 300 ms after the visibility
                // change.
                new Handler(Looper.getMainLooper()).postDelayed(new DataViewActivity$UpdateRouteRunnable(activity), 300L);
                break;
            default: {
                activity.centerRouteIfNeeded();
                break;
            }
        }
    }

    public ActionClickListener(DataViewActivity dataViewActivity, int i) {
        this.action = i;
        this.activity = dataViewActivity;
    }
}
