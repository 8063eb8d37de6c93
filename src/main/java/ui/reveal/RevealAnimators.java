package ui.reveal;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewAnimationUtils;

public final class RevealAnimators {
	public static AnimatorSet createRevealAnimator(RouteListFragment routeListFragment, float centerX, float centerY, float radius) {
		ObjectAnimator firstAnimator = ObjectAnimator.ofObject(routeListFragment, RouteListFragment.RevealProperty.INSTANCE, RouteListFragment.RevealEvaluator.INSTANCE, new RouteListFragment.RevealInfo(centerX, centerY, radius));
		RouteListFragment.RevealInfo revealInfo = routeListFragment.getRevealInfo();
		if (revealInfo == null) {
			throw new IllegalStateException("Caller must set a non-null RevealInfo before calling this.");
		}
		float offset = revealInfo.radius;
		Animator secondAnimator = ViewAnimationUtils.createCircularReveal((View) routeListFragment, (int) centerX, (int) centerY, offset, radius);
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(firstAnimator, secondAnimator);
		return animatorSet;
	}
}
