/*
 * Pager adapter for the day, week and month route lists. Each page is a new RouteListFragment
 * given its position as section_type and the device as the string from DeviceInfo.toString; titles
 * come from TAB_TITLES by position.
 */
package dataview;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.device.DeviceInfo;

import com.pelvador.igotugps.R;
import com.pelvador.igotugps.ui.route.RouteListFragment;

public final class RouteTabAdapter extends FragmentPagerAdapter {
    /**
     * Order fixes the tab count and the section index each page receives.
     */
    public static final int[] TAB_TITLES = {
        R.string.str_title_day,
        R.string.str_title_week,
        R.string.str_title_month,
    };

    public final Context context;
    public final DeviceInfo viewMode;

    public RouteTabAdapter(Context context, DeviceInfo viewMode, FragmentManager fm) {
        super(fm);
        this.context = context;
        this.viewMode = viewMode;
    }

    @Override
    public int getCount() {
        return TAB_TITLES.length;
    }

    /** The page of a tab: the route list of its section (0 day, 1 week, 2 month) for the device. */
    @Override
    public Fragment getItem(int position) {
        RouteListFragment fragment = new RouteListFragment();
        Bundle args = new Bundle();
        args.putInt("section_type", position);
        args.putString("device_item", viewMode.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // position must be 0 to 2, as with any index into TAB_TITLES.
        return context.getString(TAB_TITLES[position]);
    }

}
