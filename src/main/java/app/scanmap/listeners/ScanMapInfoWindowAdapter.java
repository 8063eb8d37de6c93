/*
 * Supplies marker info window contents for ScanMapActivity. getInfoWindow returns null, so the map
 * keeps its default window frame and calls getInfoContents. That method builds a LinearLayout
 * holding a styled title TextView and a snippet TextView, filled from the marker's title and
 * snippet.
 */
package app.scanmap.listeners;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.pelvador.igotugps.ui.scanmap.ScanMapActivity;

public final class ScanMapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    public final ScanMapActivity activity;

    public ScanMapInfoWindowAdapter(ScanMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public final LinearLayout getInfoContents(Marker item) {
        Marker delegate = item;
        // The views are built on the application context rather than the activity, and a new
        // layout is made on every call.
        Context ctx = this.activity.getApplicationContext();
        LinearLayout info = new LinearLayout(ctx);
        info.setOrientation(1);
        TextView title = new TextView(ctx);
        title.setTextColor(-16777216);
        title.setGravity(3);
        title.setTypeface(null, 1);
        String titleText;
        titleText = delegate.getTitle();
        title.setText(titleText);
        TextView snippet = new TextView(ctx);
        snippet.setTextColor(-7829368);
        snippet.setGravity(3);
        String snippetText;
        snippetText = delegate.getSnippet();
        snippet.setText(snippetText);
        // The title is added before the snippet, which fixes their order in the layout.
        info.addView(title);
        info.addView(snippet);
        return info;
    }
}
