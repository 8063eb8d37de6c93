package app.slider;

/** Listener for value changes of a slider. */
public interface SliderChangeListener<S> {
    /** Called when the value of the slider changes. */
    void onValueChanged(S slider, float value, boolean fromUser);
}
