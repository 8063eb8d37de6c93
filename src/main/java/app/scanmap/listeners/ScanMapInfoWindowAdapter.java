package app.scanmap.listeners;

import android.content.Context;
import android.os.RemoteException;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvador.igotugps.ui.scanmap.ScanMapActivity;

/**
 * Builds an info window showing a black bold title above a gray snippet.
 */
public final class ScanMapInfoWindowAdapter implements p1.b_2.a_2 {
    public final ScanMapActivity activity;

    public ScanMapInfoWindowAdapter(ScanMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void a() {
    }

    @Override
    public final LinearLayout b(r1.a_2 item) {
        o1.f_2 delegate = item.a_4;
        Context ctx = this.activity.getApplicationContext();
        LinearLayout info = new LinearLayout(ctx);
        // Vertical orientation puts the snippet under the title.
        info.setOrientation(1);
        TextView title = new TextView(ctx);
        title.setTextColor(-16777216);
        title.setGravity(3);
        title.setTypeface(null, 1);
        String titleText;
        try {
            titleText = delegate.getTitle();
        } catch (RemoteException e) {
            // Rethrows the delegate's RemoteException as an unchecked exception.
            throw new v0.c_2(e);
        }
        title.setText(titleText);
        TextView snippet = new TextView(ctx);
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
