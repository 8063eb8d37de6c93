/*
 * Dismisses a view at once, with no animation, when the swipe behavior allows it. It moves the
 * view one full width off-screen in the swipe direction, makes it fully transparent, notifies the
 * behavior's listener if one is set and returns true. Otherwise it returns false and leaves the
 * view as it is.
 */
package app.ui.behavior;

import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;

import f0.d_2;

public final class SwipeDismissOffset implements d_2 {

    public final SwipeDismissBehavior swipeBehavior;

    public SwipeDismissOffset(SwipeDismissBehavior swipeBehavior){
        this.swipeBehavior = swipeBehavior;
    }

    @Override
    public boolean a(View view) {
        if(swipeBehavior.canSwipeDismissView(view)){
            boolean isRtoL = view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            int swipeDirection = swipeBehavior.swipeDirection;
            // Direction is resolved against layout direction. Start-to-end in RTL, or end-to-start
            // in LTR, moves left, so a view 300 wide shifts by -300; every other case moves right
            // by 300.
            boolean swipeDirRtoL = swipeDirection == SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END && isRtoL
                || swipeDirection == SwipeDismissBehavior.SWIPE_DIRECTION_END_TO_START && !isRtoL;
            int viewWidth = view.getWidth();
            view.offsetLeftAndRight(swipeDirRtoL? -viewWidth: viewWidth);
            view.setAlpha(0);
            if(swipeBehavior.getListener() != null){
                swipeBehavior.getListener().onDismiss(view);
            }
            return true;
        }
        return false;
    }
}
