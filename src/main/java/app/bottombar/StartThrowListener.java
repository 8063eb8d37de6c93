/*
 * Animator listener bound to one BottomAppBar that acts only when an animation starts; the end,
 * cancel and repeat callbacks keep the adapter's empty defaults.
 */
package app.bottombar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.bottomappbar.BottomAppBar;

public final class StartThrowListener extends AnimatorListenerAdapter {
    @Override
    public final void onAnimationStart(Animator animation) {
        this.bar.getClass();
        throw null;
    }

    public StartThrowListener(BottomAppBar bar) {
        this.bar = bar;
    }

    public final BottomAppBar bar;
}
