package app.scanmap.listeners;

import android.content.Context;
import android.os.RemoteException;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvador.igotugps.ui.scanmap.GW1ScanMapActivity;

/**
 * Info window adapter for markers on the map.
 */
public final class GwInfoWindowAdapter implements p1.b_2.a_2 {
    public final GW1ScanMapActivity activity;

    /**
     * Creates an adapter for custom marker info windows.
     *
     * @param activity The activity displaying the map
     */
    public GwInfoWindowAdapter(GW1ScanMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void a() {
    }


    /**
     * Creates a layout with the marker's title (black, bold) and snippet (gray).
     *
     * @param item The marker
     * @return LinearLayout containing the marker's texts
     */
    @Override
    public final LinearLayout b(r1.a_2 item) {
        o1.f_2 delegate = item.a_4;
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
        try {
            titleText = delegate.getTitle();
        } catch (RemoteException e) {
            // Turns the checked RemoteException from the marker delegate into an unchecked one, so
            // the adapter method need not declare it.
            throw new v0.c_2(e);
        }
        title.setText(titleText);
        TextView snippet = new TextView(ctx);
        // Gray snippet text.
        snippet.setTextColor(-7829368);
        snippet.setGravity(3);
        String snippetText;
        try {
            snippetText = delegate.a0();
        } catch (RemoteException e) {
            throw new v0.c_2(e);
        }
        snippet.setText(snippetText);
        info.addView(title);
        info.addView(snippet);
        return info;
    }
}
