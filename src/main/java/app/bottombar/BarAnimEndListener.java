/*
 * Animator listener tied to one BottomAppBar that nulls the bar's R field when an animation ends,
 * which also happens after a cancel because Animator calls onAnimationEnd after onAnimationCancel.
 */
package app.bottombar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.bottomappbar.BottomAppBar;

public final class BarAnimEndListener extends AnimatorListenerAdapter {
    @Override
    public final void onAnimationEnd(Animator animation) {
        BottomAppBar bottomAppBar = this.bar;
        bottomAppBar.getClass();
        bottomAppBar.R = null;
    }

    @Override
    public final void onAnimationStart(Animator animation) {
        // Only dereferences the bar, so a null bar fails as soon as the animation starts.
        this.bar.getClass();
    }

    public BarAnimEndListener(BottomAppBar bar) {
        this.bar = bar;
    }

    public final BottomAppBar bar;
}
