/*
 * Slider change handler that calls updateCurrentLocation on every value change, whether from the
 * user or from code; the value and fromUser are only logged.
 */
package dataview;

import com.google.android.material.slider.Slider;
import com.pelvador.igotugps.ui.route.DataViewActivity;

import log.Logger;

public final class SliderListener implements Slider.OnChangeListener {
    public final DataViewActivity activity;

    @Override
    public final void onValueChange(Slider obj, float f, boolean fromUser) {
        Logger.info("value: " + f + " fromUser:" + fromUser, "DataViewActivity");
        this.activity.updateCurrentLocation();
    }

    public SliderListener(DataViewActivity activity) {
        this.activity = activity;
    }
}
