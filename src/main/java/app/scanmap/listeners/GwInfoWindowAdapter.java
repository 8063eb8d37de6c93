package app.scanmap.listeners;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.pelvador.igotugps.ui.scanmap.BaseScanMapActivity;

/**
 * Info window adapter for markers on the map.
 */
public final class GwInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    public final BaseScanMapActivity activity;

    /**
     * Creates an adapter for custom marker info windows.
     *
     * @param activity The activity displaying the map
     */
    public GwInfoWindowAdapter(BaseScanMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final View getInfoWindow(Marker marker) {
        return null;
    }


    /**
     * Creates a layout with the marker's title (black, bold) and snippet (gray).
     *
     * @param item The marker
     * @return LinearLayout containing the marker's texts
     */
    @Override
    public final LinearLayout getInfoContents(Marker item) {
        Marker delegate = item;
        Context ctx = this.activity.getApplicationContext();
        LinearLayout info = new LinearLayout(ctx);
        // Orientation 1 is vertical, so the snippet is placed below the title.
        info.setOrientation(1);
        TextView title = new TextView(ctx);
        // Black title text, left gravity (3) and bold style (1).
        title.setTextColor(-16777216);
        title.setGravity(3);
        title.setTypeface(null, 1);
        String titleText;
        titleText = delegate.getTitle();
        title.setText(titleText);
        TextView snippet = new TextView(ctx);
        // Gray snippet text.
        snippet.setTextColor(-7829368);
        snippet.setGravity(3);
        String snippetText;
        snippetText = delegate.getSnippet();
        snippet.setText(snippetText);
        info.addView(title);
        info.addView(snippet);
        return info;
    }
}
