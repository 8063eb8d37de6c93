package app.slider;

/** Listener for drag events of a slider. */
public interface DragListener<S> {

    /** Called when dragging the slider starts. */
    void onStartDrag();

    /** Called when dragging the slider stops. */
    void onStopDrag();
}
