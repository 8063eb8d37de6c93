package app.bottombar;

import app.shape.ShapeBase;

/**
 * Plain holder of three coordinates on top of ShapeBase.
 */
public final class BehaviorState extends ShapeBase implements Cloneable {
    public float positionX;
    public float positionY;
    public float positionZ;
}
