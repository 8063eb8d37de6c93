package dataview;

import com.pelvador.igotugps.ui.route.DataViewActivity;

import slider.SliderTouchListener;

/**
 * Holds the activity for slider touch events; no touch handling is defined here.
 */
public final class DataViewCallback implements SliderTouchListener {
    public final DataViewActivity activity;

    public DataViewCallback(DataViewActivity activity) {
        this.activity = activity;
    }
}
