package dataview;

import com.google.android.material.slider.LabelFormatter;
import com.pelvador.igotugps.ui.route.DataViewActivity;

/**
 * The slider's label: the time of the point the slider is on, as the route tip shows it.
 */
public final class DataViewCallback implements LabelFormatter {
    public final DataViewActivity activity;

    @Override
    public final String getFormattedValue(float value) {
        return activity.timeText.getText().toString();
    }

    public DataViewCallback(DataViewActivity activity) {
        this.activity = activity;
    }
}
