/*
 * Picks a round scale-bar length for the current zoom and latitude and formats its label. Ground
 * units per pixel are derived from zoom, latitude and density, then the metric or imperial step
 * table is walked from its longest step down until one fits within minIndex pixels.
 */
package scalebar;

public final class ScaleBarCalculator {
    /**
     * These start values make calculate return null until zoom is 0 or more and latitude is within
     * plus or minus 90.
     */
    public float zoom = -1f;
    public double latitude = -100;
    public final float resolution;

    // preferable step lengths in meters
    public static final float[] METRIC_STEPS =     {0.2f, 0.5f, 1f, 2f, 5f, 10f, 20f, 50f, 100f, 200f, 500f,
            1000f, 2000f, 5000f, 10000f, 20000f, 50000f, 100000f, 200000f, 500000f, 1000000f, 2000000f};

    // preferable step lengths in feet
    public static final float[] IMPERIAL_STEPS =   {  1f, 2f, 5f, 10f, 20f, 50f, 100f, 200f, 500f,
            1000f, 2000f, 5280f, 2*5280f, 5*5280f, 10*5280f, 20*5280f, 50*5280f,
            100*5280f, 200*5280f, 500*5280f, 1000*5280f, 2000*5280f};

    // maximum scale length in pixels
    public int minIndex;

    /**
     * Create a new ScaleBarCalculator with screen density
     * @param density Display density(dpi)
     */
    public ScaleBarCalculator(float density) {
        resolution = density;
    }

    public final ScaleBarResult calculate(boolean isMetric) {
        final float zoom = this.zoom;
        final double latitude = this.latitude;
        if (zoom < 0 || Math.abs(latitude) > 90) return null;

        // ground resolution at zoom level 0, in meters or feet per pixel
        final double mult_numerator = isMetric ? 156543.03 : 513592.62;
        final float[] steps = isMetric ? METRIC_STEPS : IMPERIAL_STEPS;

        // meters or feet per pixel for current resolution
        final double meters_per_screen_px = Math.cos(Math.PI * latitude / 180.0) * (mult_numerator / resolution) / Math.pow(2, zoom);

        // scale length in pixels
        double scale_length_min = minIndex + 1;

        // At latitude 0, zoom 0 and density 1 in metric there are 156543.03 m per pixel, halving
        // with each zoom level. With 10 m per pixel and minIndex 100, 2000 m gives 200 px and the
        // walk goes on, while 1000 m gives 100 px and it stops; if no step fits, the smallest step
        // is kept.
        int i = steps.length; float len = 0;
        // determine appropriate scale length
        while (scale_length_min > minIndex && i > 0) {
            // we take next smaller scale length (starting from the end)
            --i; len = steps[i];
            // adjust smallest scale to current step
            scale_length_min = Math.abs(len / meters_per_screen_px);
        }

        // store used values
        this.zoom = zoom;
        this.latitude = latitude;

        String label;
        if (isMetric) {
            // The int cast binds before the division, so 5000 gives 5 km, and 0.5 gives 50 cm.
            label = len < 1 ? (int) (len * 100) + " cm"
                    : len < 1000 ? (int) len + " m"
                    : (int) len / 1000 + " km";
        } else {
            label = len < 5280 ? (int) len + " ft" : (int) len / 5280 + " mi";
        }

        return new ScaleBarResult(label, (float)scale_length_min);
    }
}
