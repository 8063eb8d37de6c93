package dataview;

import android.content.Context;
import android.os.RemoteException;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvador.igotugps.ui.route.DataViewActivity;

import mapdelegate.MarkerDelegate;

import maps.MapController;

import marker.MapMarker;

import remote.RemoteCallException;

/**
 * Builds a two-line info window: a bold black title over a gray snippet.
 */
public final class LastLocationInfoAdapter implements MapController.InfoWindowAdapter {
    public final DataViewActivity activity;

    @Override
    public final void onInfoWindowClose() {
    }

    @Override
    public final LinearLayout getInfoContents(MapMarker marker) {
        MarkerDelegate markerModel = marker.delegate;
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
        try {
            topLineTextView.setText(markerModel.getTitle());
            TextView bottomLineTextview = new TextView(context);
            bottomLineTextview.setTextColor(-7829368);
            bottomLineTextview.setGravity(3);
            try {
                bottomLineTextview.setText(markerModel.getSnippet());
                infoLayout.addView(topLineTextView);
                infoLayout.addView(bottomLineTextview);
                return infoLayout;
            } catch (RemoteException e2) {
                // Remote failures become unchecked exceptions, so the map call fails instead of
                // showing an empty window.
                throw new RemoteCallException(e2);
            }
        } catch (RemoteException e) {
            throw new RemoteCallException(e);
        }
    }

    public LastLocationInfoAdapter(DataViewActivity dataViewActivity) {
        this.activity = dataViewActivity;
    }
}
