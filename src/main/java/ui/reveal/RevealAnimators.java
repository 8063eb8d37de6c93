/*
 * Builds one AnimatorSet that moves a CircularRevealWidget's reveal property toward the given
 * circle while a platform circular reveal clip grows from the widget's current radius to the same
 * radius.
 */
package ui.reveal;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewAnimationUtils;
import com.google.android.material.circularreveal.CircularRevealWidget;

public final class RevealAnimators {
	public static AnimatorSet createRevealAnimator(CircularRevealWidget routeListFragment, float centerX, float centerY, float radius) {
		ObjectAnimator firstAnimator = ObjectAnimator.ofObject(routeListFragment, CircularRevealWidget.CircularRevealProperty.CIRCULAR_REVEAL, CircularRevealWidget.CircularRevealEvaluator.CIRCULAR_REVEAL, new CircularRevealWidget.RevealInfo(centerX, centerY, radius));
		// Reading the widget's current reveal info supplies the start radius of the clip, so it
		// must be set before calling.
		CircularRevealWidget.RevealInfo revealInfo = routeListFragment.getRevealInfo();
		if (revealInfo == null) {
			throw new IllegalStateException("Caller must set a non-null RevealInfo before calling this.");
		}
		float offset = revealInfo.radius;
		// Centre coordinates are truncated to int for the platform call; for example 10.7 becomes
		// 10.
		Animator secondAnimator = ViewAnimationUtils.createCircularReveal((View) routeListFragment, (int) centerX, (int) centerY, offset, radius);
		AnimatorSet animatorSet = new AnimatorSet();
		// Running both together keeps the reveal property and the clip in step.
		animatorSet.playTogether(firstAnimator, secondAnimator);
		return animatorSet;
	}
}
