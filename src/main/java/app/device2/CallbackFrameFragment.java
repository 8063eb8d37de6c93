/*
 * Wraps the map fragment's own view in a TouchFrameLayout so touches on the map can be reported to
 * a TouchCallback. onCreateView builds the wrapper and passes on any callback set before it ran.
 * setCallback stores the callback and, if the wrapper already exists, passes it on at once, so the
 * two may run in either order.
 */
package app.device2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

import java.lang.ref.WeakReference;

public class CallbackFrameFragment extends SupportMapFragment {
    public WeakReference<TouchFrameLayout.TouchCallback> callback;
    public FrameLayout contentView;
    public TouchFrameLayout pageView;

    @Override
    public final View getView() {
        // Returns the inner map frame, not the wrapper that onCreateView hands back as the
        // fragment's root.
        return this.contentView;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.contentView = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);
        TouchFrameLayout p = new TouchFrameLayout(getActivity());
        this.pageView = p;
        p.addView(this.contentView);
        WeakReference<TouchFrameLayout.TouchCallback> weakReference = this.callback;
        // Skips both an unset reference and one whose callback has already been collected.
        if (!(weakReference == null || weakReference.get() == null)) {
            this.pageView.setCallback(this.callback.get());
        }
        return this.pageView;
    }

    // The callback is held weakly and handed to the touch layout once it exists.
    public final void setCallback(TouchFrameLayout.TouchCallback touchCallback) {
        WeakReference<TouchFrameLayout.TouchCallback> weakReference = new WeakReference<>(touchCallback);
        this.callback = weakReference;
        TouchFrameLayout layout = this.pageView;
        if (layout != null) {
            layout.setCallback(weakReference.get());
        }
    }
}
