/*
 * Handles a FloatingActionButton's elevation through the platform elevation and translationZ
 * properties. h builds one StateListAnimator mapping the state sets x, y, z, A, B and C to
 * animators and installs it on the button, so the platform plays the matching one on each state
 * change. d fills a padding rect, deferring to the superclass only when the enclosing button's k
 * flag is set. Several hooks are empty.
 */
package app.fab.anim;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.floatingactionbutton.d_2;

import java.util.ArrayList;

// StateListAnimator 기반으로 elevation 을 처리하는 FAB 구현.
public final class LollipopFabImpl extends d_2 {

	public LollipopFabImpl(FloatingActionButton button, FloatingActionButton.b_2 shadowDelegate) {
		super(button, shadowDelegate);
	}

	@Override
	public final void d(Rect rect) {
		if (((FloatingActionButton.b_2) this.s).this$0.k) {
			super.d(rect);
		} else {
			int inset;
			// Net effect: b true with a negative size dimension gives an inset of minus half the
			// size, anything else 0. A size of -40 gives (0 - -40) / 2 = 20 on all four sides.
			if (this.b && this.r.getSizeDimension() < 0) {
				inset = 0;
			} else {
				inset = 1;
			}

			if (inset != 0) {
				inset = 0;
			} else {
				inset = (0 - this.r.getSizeDimension()) / 2;
			}

			rect.set(inset, inset, inset, inset);
		}

	}

	@Override
	public final void e() {
	}

	@Override
	public final void f() {
		l();
		throw null;
	}

	@Override
	public final void g(int[] state) {
	}

	@Override
	public final void h(float elevation, float hoveredFocusedTranslationZ, float pressedTranslationZ) {
		int sdkInt = Build.VERSION.SDK_INT;
		StateListAnimator stateListAnimator = new StateListAnimator();
		// x gets pressedTranslationZ, and y, z and A get the hovered/focused value, each with a
		// freshly built AnimatorSet.
		AnimatorSet set = this.createElevationAnimator(elevation, pressedTranslationZ);
		stateListAnimator.addState(d_2.x, set);
		set = this.createElevationAnimator(elevation, hoveredFocusedTranslationZ);
		stateListAnimator.addState(d_2.y, set);
		set = this.createElevationAnimator(elevation, hoveredFocusedTranslationZ);
		stateListAnimator.addState(d_2.z, set);
		set = this.createElevationAnimator(elevation, hoveredFocusedTranslationZ);
		stateListAnimator.addState(d_2.A, set);
		// For B the steps run in sequence: elevation jumps at once, on API 24 and below
		// translationZ animates for 100 ms to its current value, then to 0 over 100 ms.
		AnimatorSet enabledSet = new AnimatorSet();
		ArrayList<Animator> animators = new ArrayList<>();
		float[] elevationValues = new float[] { elevation };
		View view = this.r;
		animators.add(ObjectAnimator.ofFloat(view, "elevation", elevationValues).setDuration(0));
		if (sdkInt <= 24) {
			ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Z, new float[]{view.getTranslationZ()});
			animators.add(animator.setDuration(100));
		}

		ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Z, new float[]{0.0F});
		animators.add(animator.setDuration(100));
		enabledSet.playSequentially((Animator[]) animators.toArray(new Animator[0]));
		enabledSet.setInterpolator(d_2.w);
		stateListAnimator.addState(d_2.B, enabledSet);
		set = this.createElevationAnimator(0.0F, 0.0F);
		stateListAnimator.addState(d_2.C, set);
		view.setStateListAnimator(stateListAnimator);
		if (this.shouldAddPadding()) {
			l();
			throw null;
		}
	}

	@Override
	public final void j() {
	}

	/**
	 * FabPreDrawListener calls this on a rotation change; since it is empty, rotation changes have
	 * no effect for this subclass.
	 */
	@Override
	public final void k() {
	}

	/**
	 * Elevation is set at once (duration 0) while translationZ animates over 100 ms alongside it,
	 * using interpolator w.
	 */
	public final AnimatorSet createElevationAnimator(float elevation, float translationZ) {
		AnimatorSet set = new AnimatorSet();
		float[] elevationValues = new float[]{elevation};
		View view = this.r;
		AnimatorSet.Builder builder = set.play(ObjectAnimator.ofFloat(view, "elevation", elevationValues).setDuration(0));
		float[] translationValues = new float[]{translationZ};
		ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Z, translationValues);
		builder.with(translationAnimator.setDuration(100));
		set.setInterpolator(d_2.w);
		return set;
	}

	@Override
	public final float c() {
		return this.r.getElevation();
	}

	/**
	 * True when the enclosing button's k flag is set, or else when b is true and the size
	 * dimension is negative. This is the test d uses to pick its non-zero inset.
	 */
	public final boolean shouldAddPadding() {
		boolean result;
		if (((FloatingActionButton.b_2) this.s).this$0.k) {
			result = true;
		} else {
			result = false;
		}

		if (!result) {
			result = this.b && this.r.getSizeDimension() < 0;
		}

		return result;
	}
}
