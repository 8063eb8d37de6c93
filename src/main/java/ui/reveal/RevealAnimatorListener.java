package ui.reveal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class RevealAnimatorListener extends AnimatorListenerAdapter {
	public final RouteListFragment callback;
	
	public RevealAnimatorListener(RouteListFragment callback) {
	  super();
	  this.callback = callback;
	}
	
	@Override
	public final void onAnimationEnd(Animator animator) {
		callback.onRevealEnd();
	}

	@Override
	public final void onAnimationStart(Animator animator) {
		callback.onRevealStart();
	}
}
