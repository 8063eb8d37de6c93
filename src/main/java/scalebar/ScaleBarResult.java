/*
 * Immutable pair returned by calculate: the formatted distance label and the bar length in pixels.
 */
package scalebar;

/**
 * Calculated result for ScaleBar
 */
public final class ScaleBarResult {
    public final String label;
    public final float length;

    public ScaleBarResult(String label, float length) {
        this.label = label;
        this.length = length;
    }
}
