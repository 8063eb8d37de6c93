/*
 * Animator listener that has the widget build its circular reveal cache when the animation starts
 * and destroy it when it ends, so the cache exists only while the animation runs.
 */
package ui.reveal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import com.google.android.material.circularreveal.CircularRevealWidget;

public final class RevealAnimatorListener extends AnimatorListenerAdapter {
	public final CircularRevealWidget callback;
	
	public RevealAnimatorListener(CircularRevealWidget callback) {
	  super();
	  this.callback = callback;
	}
	
	@Override
	public final void onAnimationEnd(Animator animator) {
		callback.destroyCircularRevealCache();
	}

	@Override
	public final void onAnimationStart(Animator animator) {
		callback.buildCircularRevealCache();
	}
}
