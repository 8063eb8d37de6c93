/*
 * Holds the paints, paths and sizes a scale bar is drawn with. The constructor sets up the text
 * and line paints from one color, copies the line paint into a white outline paint, and scales the
 * stroke-based sizes. It then calls measure, which caches textHeight and labelOffset from the
 * current text size, barHeight and useOutline, so measure must be run again after any of those
 * change.
 */
package scalebar;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

/**
 * Style configuration for ScaleBar.
 * Contains styling information for paints, paths and dimensional values.
 */
public final class ScaleBarStyle {
    public final Paint textPaint = new Paint();
    public final Paint linePaint = new Paint();
    public final Path tickPath = new Path();

    public final Paint outlinePaint = new Paint();
    public final Path outlinePath = new Path();

    public float tickWidth = 2f;
    /**
     * Only a starting value, 0.5 while tickWidth is 2; the constructor always replaces both from
     * strokeWidth.
     */
    public float tickSpacing = tickWidth / 2f / 2f;
    public float barHeight = 3f;
    public float textHeight;
    public float labelOffset;
    public int width;
    public boolean useOutline = true;
    public boolean enabled;

    /**
     * @param color The ScaleBar color
     * @param textSize The text size
     * @param strokeWidth The stroke width
     * @param barHeight Half of the outline stroke width
     * @param showTicks Measure the text with the outline paint
     */
    public ScaleBarStyle(int color, float textSize, float strokeWidth, float barHeight, boolean showTicks, boolean enabled) {
        //textPaint
        textPaint.setAntiAlias(true);
        textPaint.setColor(color);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(textSize);

        //linePaint
        linePaint.setAntiAlias(true);
        linePaint.setColor(color);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(strokeWidth);

        //outlinePaint
        outlinePaint.set(linePaint);
        // The copy above brings linePaint's anti-aliasing, stroke style and width, so it has to
        // follow the linePaint setup, and this color is set after it because the copy overwrites
        // the color too.
        outlinePaint.setARGB(255, 255, 255, 255);

        // For strokeWidth 1.5 this gives tickWidth 3 and tickSpacing 0.75; a barHeight argument of
        // 2 is stored as 4, which measure then uses as the outline stroke width.
        this.tickWidth = strokeWidth * 2;
        this.tickSpacing = strokeWidth / 2;
        this.barHeight = barHeight * 2;
        this.useOutline = showTicks;
        this.enabled = enabled;

        measure();
    }

    /**
     * Measure text height
     */
    public final void measure() {
        Paint textPaint = this.textPaint;
        float textSize = textPaint.getTextSize();

        Paint outlinePaint = this.outlinePaint;
        outlinePaint.setTextSize(textSize);
        outlinePaint.setStrokeWidth(this.barHeight);

        Rect textBounds = new Rect();
        Paint paint = useOutline ? outlinePaint : textPaint;
        paint.getTextBounds("1234567890kmift", 0, 15, textBounds);
        this.textHeight = textBounds.height();
        // The offset is one and a half text heights, so a 20 px text height gives 30.
        this.labelOffset = this.textHeight + textHeight / 2;
    }
}
