/*
 * EdgeTreatment subclass carrying three public mutable float coordinates, declared Cloneable.
 */
package app.bottombar;

import com.google.android.material.shape.EdgeTreatment;

public final class BehaviorState extends EdgeTreatment implements Cloneable {
    public float positionX;
    public float positionY;
    public float positionZ;
}
