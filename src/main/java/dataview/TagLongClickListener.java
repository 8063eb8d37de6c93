/*
 * Long-click handler that logs the view's Integer tag and consumes the event by returning true.
 */
package dataview;

import android.view.View;

import com.pelvador.igotugps.ui.route.RouteListFragment;

import log.Logger;

public final class TagLongClickListener implements View.OnLongClickListener {

    @Override
    public final boolean onLongClick(View v) {
        Integer num = (Integer) v.getTag();
        Logger.info("OnLongClickListener:" + num.intValue(), "d");
        return true;
    }
}
