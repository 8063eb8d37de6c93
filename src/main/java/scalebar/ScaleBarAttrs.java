/*
 * Reads scale bar appearance from XML attributes, falling back to density-scaled defaults, so 12
 * dp text becomes 24 px at density 2.
 */
package scalebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import geo.GeoMath;

/**
 * ScaleBar attributes
 */
public final class ScaleBarAttrs {
    public final boolean showTicks;
    public final boolean showText;
    public final boolean autoHide;
    public final float strokeWidth;
    public final float textSize;
    public final int textColor;
    public final int defaultWidth;

    public ScaleBarAttrs(Context context, AttributeSet attrs) {
        final float scale = context.getResources().getDisplayMetrics().density;
        defaultWidth = (int)(100 * scale);

        // Indices are positions in GeoMath.SCALE_BAR_ATTRS: 0 color, 1 autoHide, 2 showText, 3
        // showTicks, 4 strokeWidth, 5 textSize; reordering that array changes what each read
        // returns.
        TypedArray values = context.getTheme().obtainStyledAttributes(attrs, GeoMath.SCALE_BAR_ATTRS, 0, 0);
        try {
            textColor = values.getColor(0, Color.parseColor("#333333"));
            textSize = values.getDimension(5, 12 * scale);
            strokeWidth = values.getDimension(4, 1.5f * scale);
            showText = values.getBoolean(2, false);
            showTicks = values.getBoolean(3, true);
            autoHide = values.getBoolean(1, false);
        } finally {
            // Runs in finally so the TypedArray is recycled even if a read throws.
            values.recycle();
        }
    }
}
