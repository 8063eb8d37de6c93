package app.scanmap.listeners;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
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
        Context ctx = this.activity.getApplicationContext();
        LinearLayout info = new LinearLayout(ctx);
        // The snippet is placed below the title.
        info.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(ctx);
        // Black title text, left gravity and bold style.
        title.setTextColor(Color.BLACK);
        title.setGravity(Gravity.LEFT);
        title.setTypeface(null, Typeface.BOLD);
        String titleText;
        titleText = item.getTitle();
        title.setText(titleText);
        TextView snippet = new TextView(ctx);
        // Gray snippet text.
        snippet.setTextColor(Color.GRAY);
        snippet.setGravity(Gravity.LEFT);
        String snippetText;
        snippetText = item.getSnippet();
        snippet.setText(snippetText);
        info.addView(title);
        info.addView(snippet);
        return info;
    }
}
