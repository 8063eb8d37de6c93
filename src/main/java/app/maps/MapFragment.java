/*
 * Hosts a remotely provided map inside an androidx Fragment. Once a remote IFragmentDelegate
 * exists, lifecycle calls go straight to it; before that, they go to the DelegateBase machinery of
 * FragmentDelegate. FragmentDelegate connects lazily in initializeMap, which needs both an
 * attached Activity and a readyCallback, and then flushes the getMapAsync callbacks queued while
 * disconnected. If no remote exists when the view is created, the fragment shows a Play services
 * error message and, when a resolution intent exists, a button to launch it. Every RemoteException
 * is rethrown as RemoteFailureException.
 */
package app.maps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.os.StrictMode;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMapOptions;

import common.ApiAvailability;
import app.common.VerifyException;

import dynamic.ActivityCreatedCallback;
import com.google.android.gms.dynamic.ObjectWrapper;
import dynamic.CreateViewCallback;
import dynamic.DelegateBase;
import dynamic.DelegateReadyCallback;
import dynamic.DelegateReadyListener;
import dynamic.InflateCallback;
import dynamic.InstallClickListener;
import dynamic.RemoteLifecycle;
import dynamic.StartCallback;
import dynamic.StartLoadingCallback;

import errors.ErrorMessages;

import internal.BundleCopier;
import internal.IFragmentDelegate;
import internal.MapDelegateProvider;

import java.util.ArrayList;
import java.util.Iterator;

import remote.RemoteFailureException;

import com.google.android.gms.common.internal.Preconditions;

public class MapFragment extends Fragment {
    /**
     * Created with the fragment and kept for its whole life; every lifecycle override below routes
     * through it.
     */
    public final FragmentDelegate delegate = new FragmentDelegate(this);

    /**
     * Pairs the remote fragment delegate with the hosting Fragment. The fragment must be non-null;
     * the remote delegate is stored without a check.
     */
    public static final class RemoteDelegate implements RemoteLifecycle {
        public final IFragmentDelegate delegate;
        public final Fragment fragment;

        public RemoteDelegate(Fragment fragment, IFragmentDelegate iFragmentDelegate) {
            this.delegate = iFragmentDelegate;
            Preconditions.checkNotNull(fragment);
            this.fragment = fragment;
        }
    }

    /**
     * Local side of the connection: it remembers the activity, the ready callback and any map
     * callbacks requested before the remote exists.
     */
    public static final class FragmentDelegate extends DelegateBase<RemoteDelegate> {
        public Activity activity;
        public final Fragment fragment;
        /**
         * Raw list of OnMapReadyCallback objects that getMapAsync adds while remote is null;
         * initializeMap empties it after forwarding them.
         */
        public final ArrayList pendingCallbacks = new ArrayList<>();
        public DelegateReadyCallback<RemoteDelegate> readyCallback;

        public FragmentDelegate(Fragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Runs only when the activity and readyCallback are both set and no remote exists yet.
         * Once a connection succeeds, later calls do nothing. Both onAttach and onInflate call
         * this.
         */
        public final void initializeMap() {
            if (this.activity != null && this.readyCallback != null && this.remote == null) {
                try {
                    MapsInitializer.initialize(this.activity);
                    IFragmentDelegate fragmentDelegate = MapDelegateProvider.getMapDelegate(this.activity).getFragmentDelegate(ObjectWrapper.wrap(this.activity));
                    // The provider returned no delegate. The method leaves remote unset and keeps
                    // the pending callbacks, so a later call with the same conditions tries again.
                    if (fragmentDelegate == null) {
                        return;
                    }
                    DelegateReadyCallback<RemoteDelegate> delegateReadyCallback = this.readyCallback;
                    RemoteDelegate remoteDelegate = new RemoteDelegate(this.fragment, fragmentDelegate);
                    ((DelegateReadyListener) delegateReadyCallback).onReady(remoteDelegate);
                    // Each queued callback goes, in the order getMapAsync queued it, to the
                    // delegate read from remote after onReady, not to the local remoteDelegate.
                    Iterator it = this.pendingCallbacks.iterator();
                    while (it.hasNext()) {
                        OnMapReadyCallback onMapReadyCallback = (OnMapReadyCallback) it.next();
                        RemoteDelegate remoteDelegate2 = this.remote;
                        try {
                            remoteDelegate2.delegate.getMapAsync(new MapReadyStub(onMapReadyCallback));
                        } catch (RemoteException e) {
                            // A failure here leaves the method before clear(), so the list still
                            // holds every callback, including those already sent.
                            throw new RemoteFailureException(e);
                        }
                    }
                    this.pendingCallbacks.clear();
                } catch (RemoteException e2) {
                    throw new RemoteFailureException(e2);
                } catch (VerifyException unused) {
                    // Services unavailable: the map stays uninitialised.
                }
            }
        }
    }

    @Override // androidx.fragment.app.Fragment
    public final void G(Bundle bundle) {
        if (bundle != null) {
            bundle.setClassLoader(MapFragment.class.getClassLoader());
        }
        this.F = true;
    }

    @Override // androidx.fragment.app.Fragment
    public final void onAttach(Activity activity) {
        this.F = true;
        FragmentDelegate fragmentDelegate = this.delegate;
        // Recording the activity lets initializeMap proceed; it still does nothing while
        // readyCallback is unset.
        fragmentDelegate.activity = activity;
        fragmentDelegate.initializeMap();
    }

    @Override // androidx.fragment.app.Fragment
    public final void N(Bundle bundle) {
        super.N(bundle);
        FragmentDelegate fragmentDelegate = this.delegate;
        // Hands the saved bundle and an ActivityCreatedCallback to the base class's dispatch.
        fragmentDelegate.dispatch(bundle, new ActivityCreatedCallback(fragmentDelegate, bundle));
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        FragmentDelegate fragmentDelegate = this.delegate;
        FrameLayout frameLayout = new FrameLayout(layoutInflater.getContext());
        fragmentDelegate.dispatch(bundle, new CreateViewCallback(fragmentDelegate, frameLayout, layoutInflater, viewGroup, bundle));
        // Still disconnected: the message and button text both come from the current Play services
        // status code for this context.
        if (fragmentDelegate.remote == null) {
            ApiAvailability apiAvailability = ApiAvailability.INSTANCE;
            Context context = frameLayout.getContext();
            int iIsGooglePlayServicesAvailable = apiAvailability.isGooglePlayServicesAvailable(context);
            String errorMessage = ErrorMessages.getErrorMessage(context, iIsGooglePlayServicesAvailable);
            String errorButtonText = ErrorMessages.getErrorButtonText(context, iIsGooglePlayServicesAvailable);
            LinearLayout linearLayout = new LinearLayout(frameLayout.getContext());
            // 1 is LinearLayout.VERTICAL and -2 is WRAP_CONTENT, so the message and the button
            // stack vertically and size to their content.
            linearLayout.setOrientation(1);
            linearLayout.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
            frameLayout.addView(linearLayout);
            TextView textView = new TextView(frameLayout.getContext());
            textView.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
            textView.setText(errorMessage);
            linearLayout.addView(textView);
            // A null intent means there is nothing to launch, so only the message is shown.
            Intent errorResolutionIntent = apiAvailability.getErrorResolutionIntent(iIsGooglePlayServicesAvailable, context, null);
            if (errorResolutionIntent != null) {
                Button button = new Button(context);
                button.setId(android.R.id.button1);
                button.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
                button.setText(errorButtonText);
                linearLayout.addView(button);
                button.setOnClickListener(new InstallClickListener(context, errorResolutionIntent));
            }
        }
        // A clickable frame consumes touch events itself, so taps on the error area don't reach
        // views beneath it.
        frameLayout.setClickable(true);
        return frameLayout;
    }

    @Override // androidx.fragment.app.Fragment
    public final void Q() {
        FragmentDelegate fragmentDelegate = this.delegate;
        RemoteLifecycle remoteLifecycle = fragmentDelegate.remote;
        if (remoteLifecycle != null) {
            RemoteDelegate remoteDelegate = (RemoteDelegate) remoteLifecycle;
            try {
                remoteDelegate.delegate.onPause();
            } catch (RemoteException e) {
                throw new RemoteFailureException(e);
            }
        } else {
            fragmentDelegate.dispatchEvent(1);
        }
        this.F = true;
    }

    @Override // androidx.fragment.app.Fragment
    public final void R() {
        FragmentDelegate fragmentDelegate = this.delegate;
        RemoteLifecycle remoteLifecycle = fragmentDelegate.remote;
        if (remoteLifecycle != null) {
            RemoteDelegate remoteDelegate = (RemoteDelegate) remoteLifecycle;
            try {
                remoteDelegate.delegate.onResume();
            } catch (RemoteException e) {
                throw new RemoteFailureException(e);
            }
        } else {
            fragmentDelegate.dispatchEvent(2);
        }
        this.F = true;
    }

    @Override // androidx.fragment.app.Fragment
    public final void p0(Bundle bundle) {
        super.p0(bundle);
    }

    @Override // androidx.fragment.app.Fragment
    public final void onInflate(Activity activity, AttributeSet attributeSet, Bundle bundle) {
        FragmentDelegate fragmentDelegate = this.delegate;
        StrictMode.ThreadPolicy threadPolicy = StrictMode.getThreadPolicy();
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(threadPolicy).permitAll().build());
        try {
            this.F = true;
            fragmentDelegate.activity = activity;
            // Connects already at inflation, before the XML options are dispatched.
            fragmentDelegate.initializeMap();
            // Options parsed from the layout attributes go under the key MapOptions in a new
            // bundle. That bundle is separate from the saved-state bundle, which InflateCallback
            // also receives.
            GoogleMapOptions googleMapOptionsF = GoogleMapOptions.createFromAttributes(activity, attributeSet);
            Bundle bundle2 = new Bundle();
            bundle2.putParcelable("MapOptions", googleMapOptionsF);
            fragmentDelegate.dispatch(bundle, new InflateCallback(fragmentDelegate, activity, bundle2, bundle));
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    @Override // androidx.fragment.app.Fragment
    public final void X() {
        FragmentDelegate fragmentDelegate = this.delegate;
        RemoteLifecycle remoteLifecycle = fragmentDelegate.remote;
        if (remoteLifecycle != null) {
            RemoteDelegate remoteDelegate = (RemoteDelegate) remoteLifecycle;
            try {
                remoteDelegate.delegate.onStop();
            } catch (RemoteException e) {
                throw new RemoteFailureException(e);
            }
        } else {
            fragmentDelegate.dispatchEvent(5);
        }
        this.F = true;
    }

    @Override // androidx.fragment.app.Fragment
    public final void a0() {
        this.F = true;
        FragmentDelegate fragmentDelegate = this.delegate;
        fragmentDelegate.dispatch(null, new StartCallback(fragmentDelegate));
    }

    @Override // androidx.fragment.app.Fragment
    public final void b0(Bundle bundle) {
        bundle.setClassLoader(MapFragment.class.getClassLoader());
        FragmentDelegate fragmentDelegate = this.delegate;
        RemoteLifecycle remoteLifecycle = fragmentDelegate.remote;
        if (remoteLifecycle != null) {
            RemoteDelegate remoteDelegate = (RemoteDelegate) remoteLifecycle;
            try {
                Bundle bundle3 = new Bundle();
                BundleCopier.copy(bundle, bundle3);
                remoteDelegate.delegate.onSaveInstanceState(bundle3);
                BundleCopier.copy(bundle3, bundle);
                return;
            } catch (RemoteException e) {
                throw new RemoteFailureException(e);
            }
        }
        Bundle bundle4 = fragmentDelegate.savedState;
        if (bundle4 != null) {
            bundle.putAll(bundle4);
        }
    }

    @Override // androidx.fragment.app.Fragment
    public final void c0() {
        this.F = true;
        FragmentDelegate fragmentDelegate = this.delegate;
        fragmentDelegate.dispatch(null, new StartLoadingCallback(fragmentDelegate));
    }

    @Override // androidx.fragment.app.Fragment
    public final void d0() {
        FragmentDelegate fragmentDelegate = this.delegate;
        RemoteLifecycle remoteLifecycle = fragmentDelegate.remote;
        if (remoteLifecycle != null) {
            RemoteDelegate remoteDelegate = (RemoteDelegate) remoteLifecycle;
            try {
                remoteDelegate.delegate.onDestroy();
            } catch (RemoteException e) {
                throw new RemoteFailureException(e);
            }
        } else {
            fragmentDelegate.dispatchEvent(4);
        }
        this.F = true;
    }

    @Override // androidx.fragment.app.Fragment
    public final void onLowMemory() {
        RemoteLifecycle remoteLifecycle = this.delegate.remote;
        if (remoteLifecycle != null) {
            RemoteDelegate remoteDelegate = (RemoteDelegate) remoteLifecycle;
            try {
                remoteDelegate.delegate.onLowMemory();
            } catch (RemoteException e) {
                throw new RemoteFailureException(e);
            }
        }
        this.F = true;
    }

    /**
     * Must run on the main thread, or it throws IllegalStateException. When connected, the
     * callback goes straight to the remote; otherwise it waits in pendingCallbacks. Adding the
     * same callback twice queues it twice.
     */
    public final void getMapAsync(OnMapReadyCallback onMapReadyCallback) {
        if (!(Looper.getMainLooper() == Looper.myLooper())) {
            throw new IllegalStateException("getMapAsync must be called on the main thread.");
        }
        FragmentDelegate fragmentDelegate = this.delegate;
        RemoteLifecycle remoteLifecycle = fragmentDelegate.remote;
        if (remoteLifecycle != null) {
            RemoteDelegate remoteDelegate = (RemoteDelegate) remoteLifecycle;
            try {
                remoteDelegate.delegate.getMapAsync(new MapReadyStub(onMapReadyCallback));
                return;
            } catch (RemoteException e) {
                throw new RemoteFailureException(e);
            }
        }
        // Not connected yet: delivered once the remote delegate is ready.
        fragmentDelegate.pendingCallbacks.add(onMapReadyCallback);
    }
}
