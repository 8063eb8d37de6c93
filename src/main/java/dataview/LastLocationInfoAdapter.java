package dataview;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.pelvador.igotugps.ui.route.DataViewActivity;

/**
 * Builds a two-line info window: a bold black title over a gray snippet.
 */
public final class LastLocationInfoAdapter implements GoogleMap.InfoWindowAdapter {
    public final DataViewActivity activity;

    @Override
    public final View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public final LinearLayout getInfoContents(Marker marker) {
        Marker markerModel = marker;
        Context context = this.activity.getApplicationContext();
        LinearLayout infoLayout = new LinearLayout(context);
        // 1 is vertical, so the title sits above the snippet.
        infoLayout.setOrientation(1);
        TextView topLineTextView = new TextView(context);
        // Opaque black title; the snippet color below is opaque gray.
        topLineTextView.setTextColor(-16777216);
        // 3 is left gravity; typeface style 1 is bold.
        topLineTextView.setGravity(3);
        topLineTextView.setTypeface(null, 1);
        topLineTextView.setText(markerModel.getTitle());
        TextView bottomLineTextview = new TextView(context);
        bottomLineTextview.setTextColor(-7829368);
        bottomLineTextview.setGravity(3);
        bottomLineTextview.setText(markerModel.getSnippet());
        infoLayout.addView(topLineTextView);
        infoLayout.addView(bottomLineTextview);
        return infoLayout;
    }

    public LastLocationInfoAdapter(DataViewActivity dataViewActivity) {
        this.activity = dataViewActivity;
    }
}
