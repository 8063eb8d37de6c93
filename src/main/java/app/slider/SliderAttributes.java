/*
 * Pairs a Slider with its AttributeSet, both stored as given; styleAttr is always
 * R.attr.sliderStyle, because the constructor never takes a style from the caller.
 */
package app.slider;

import android.util.AttributeSet;

import com.google.android.material.slider.Slider;

import com.pelvador.igotugps.R;

/** Holds a slider together with its attributes and the slider style attribute. */
public final class SliderAttributes {
    public final Slider slider;
    public final AttributeSet attrs;
    public final int styleAttr;

    public SliderAttributes(Slider slider, AttributeSet attrs) {
        this.slider = slider;
        this.attrs = attrs;
        this.styleAttr = R.attr.sliderStyle;
    }
}
