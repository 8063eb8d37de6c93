/*
 * Info window adapter that keeps the map's default window frame and fills it with a bold black
 * title above a gray snippet, both left-aligned.
 */
package dataview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.pelvador.igotugps.ui.route.DataViewActivity;

public final class LastLocationInfoAdapter implements GoogleMap.InfoWindowAdapter {
    public final DataViewActivity activity;

    @Override
    public final View getInfoWindow(Marker marker) {
        // Returning null makes the map use its default frame and call getInfoContents for the
        // inside.
        return null;
    }

    @Override
    public final LinearLayout getInfoContents(Marker marker) {
        // A new layout and new text views are built on each call, using the application context.
        Context context = this.activity.getApplicationContext();
        LinearLayout infoLayout = new LinearLayout(context);
        // The title sits above the snippet.
        infoLayout.setOrientation(LinearLayout.VERTICAL);
        TextView topLineTextView = new TextView(context);
        topLineTextView.setTextColor(Color.BLACK);
        topLineTextView.setGravity(Gravity.LEFT);
        topLineTextView.setTypeface(null, Typeface.BOLD);
        topLineTextView.setText(marker.getTitle());
        TextView bottomLineTextview = new TextView(context);
        bottomLineTextview.setTextColor(Color.GRAY);
        bottomLineTextview.setGravity(Gravity.LEFT);
        // A snippet with line breaks, like the date and coordinates, spans several lines.
        bottomLineTextview.setText(marker.getSnippet());
        infoLayout.addView(topLineTextView);
        infoLayout.addView(bottomLineTextview);
        return infoLayout;
    }

    public LastLocationInfoAdapter(DataViewActivity dataViewActivity) {
        this.activity = dataViewActivity;
    }
}
