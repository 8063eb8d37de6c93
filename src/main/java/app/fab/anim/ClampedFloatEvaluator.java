/*
 * Interpolates Float values linearly, then returns 0 for any result under 0.1, negatives included.
 * From 0 to 1, fraction 0.05 gives 0 and 0.5 gives 0.5.
 */
package app.fab.anim;

import android.animation.FloatEvaluator;
import android.animation.TypeEvaluator;

// Values below 0.1 are snapped to 0.
public final class ClampedFloatEvaluator implements TypeEvaluator {
    public final FloatEvaluator floatEvaluator = new FloatEvaluator();

    @Override
    public final Object evaluate(float fraction, Object startValue, Object endValue) {
        // Start and end values must be Float, or the casts throw ClassCastException.
        Float start = (Float) startValue;
        Float end = (Float) endValue;
        float result = this.floatEvaluator.evaluate(fraction, start, end);
        return result < 0.1F ? 0.0F : Float.valueOf(result);
    }
}
