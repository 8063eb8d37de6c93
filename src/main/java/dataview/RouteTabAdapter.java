package dataview;

import android.content.Context;

import androidx.fragment.app.t;
import androidx.fragment.app.w_2;

import app.device.DeviceInfo;

import com.pelvador.igotugps.R;

public final class RouteTabAdapter extends w_2 {
    /**
     * Tab order is day, week, month; a tab's position selects its title here.
     */
    public static final int[] TAB_TITLES = {
        R.string.str_title_day,
        R.string.str_title_week,
        R.string.str_title_month,
    };

    public final Context context;
    public final DeviceInfo viewMode;

    public RouteTabAdapter(Context context, DeviceInfo viewMode, t fm) {
        // Tabs come from the fragment manager passed in and show data for viewMode.
        super(fm);
        this.context = context;
        this.viewMode = viewMode;
    }

}
