/*
 * Animator listener that acts only when an animation ends without being cancelled. If the bar's W
 * is non-zero, it clears the bar's menu and calls bar.k with W. It then calls bar.v with the
 * stored view, id and animate flag.
 */
package app.bottombar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import androidx.appcompat.widget.ActionMenuView;

import com.google.android.material.bottomappbar.BottomAppBar;

public final class MenuRestoreListener extends AnimatorListenerAdapter {
    @Override
    public final void onAnimationCancel(Animator animation) {
        // Animator calls onAnimationEnd after onAnimationCancel, so this flag is what keeps the
        // end work from running after a cancel.
        this.cancelled = true;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        if (!this.cancelled) {
            BottomAppBar bAB = this.bar;
            int oldMenu = bAB.W;
            boolean oldMenuNonZero = oldMenu != 0;
            if (oldMenu != 0) {
                // W is zeroed before use, so a later end callback sees 0 and skips this branch.
                // Whether W was set still reaches v as its last argument.
                bAB.W = 0;
                bAB.getMenu().clear();
                bAB.k(oldMenu);
            }
            ActionMenuView actionMenuView = this.menuView;
            bAB.v(actionMenuView, this.menuResId, this.animate, oldMenuNonZero);
        }
    }

    public MenuRestoreListener(BottomAppBar bar, ActionMenuView menuView, int newMenu, boolean animate) {
        this.bar = bar;
        this.menuView = menuView;
        this.menuResId = newMenu;
        this.animate = animate;
    }

    public final BottomAppBar bar;
    public boolean cancelled;
    public final int menuResId;
    public final ActionMenuView menuView;
    public final boolean animate;
}
