package app.device2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import base.ContentFragment;

import java.lang.ref.WeakReference;

public class CallbackFrameFragment extends ContentFragment {
    public WeakReference<TouchFrameLayout.TouchCallback> callback;
    public FrameLayout contentView;
    public TouchFrameLayout pageView;

    @Override
    public final View B() {
        return this.contentView;
    }

    @Override
    public final View P(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.contentView = (FrameLayout) super.P(inflater, container, savedInstanceState);
        TouchFrameLayout p = new TouchFrameLayout(p());
        this.pageView = p;
        p.addView(this.contentView);
        WeakReference<TouchFrameLayout.TouchCallback> weakReference = this.callback;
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
