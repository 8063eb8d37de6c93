/*
 * Animator listener tied to one BottomAppBar that nulls the bar's S field when an animation ends.
 */
package app.bottombar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.bottomappbar.BottomAppBar;

public final class AnimEndClearListener extends AnimatorListenerAdapter {
    @Override
    public final void onAnimationEnd(Animator animation) {
        BottomAppBar bottomBar = this.bar;
        // getClass() throws NullPointerException here if the listener was built with a null bar.
        bottomBar.getClass();
        bottomBar.S = null;
    }

    @Override
    public final void onAnimationStart(Animator animation) {
        bar.getClass();
    }

    public AnimEndClearListener(BottomAppBar bar) {
        this.bar = bar;
    }

    public final BottomAppBar bar;
}
