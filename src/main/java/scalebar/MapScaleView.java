/*
 * Scale bar drawn over the map screens: after each camera change the screen calls update(zoom,
 * latitude), and the bar is redrawn as long as the longest round metric distance that fits in its
 * width (100 dp unless the layout gives another), with a tick at each end and the distance above
 * it. Its look comes from the ScaleBar attributes read by ScaleBarAttrs.
 */
package scalebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class MapScaleView extends View {
    public final ScaleBarCalculator calculator;
    public final ScaleBarStyle style;
    public final ScaleBarAttrs attributes;
    public ScaleBarResult result;

    public MapScaleView(Context context) {
        this(context, null);
    }

    public MapScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        attributes = new ScaleBarAttrs(context, attrs);
        calculator = new ScaleBarCalculator(context.getResources().getDisplayMetrics().density);
        calculator.minIndex = attributes.defaultWidth;
        style = new ScaleBarStyle(attributes.textColor, attributes.textSize, attributes.strokeWidth,
                attributes.strokeWidth, attributes.showTicks, attributes.showText);
    }

    /** Recomputes the bar for the camera's zoom level and the latitude of its target. */
    public void update(float zoom, double latitude) {
        calculator.zoom = zoom;
        calculator.latitude = latitude;
        result = calculator.calculate(true);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = attributes.defaultWidth + (int) (2 * style.tickWidth) + getPaddingLeft() + getPaddingRight();
        int height = (int) (style.labelOffset + style.tickWidth + style.barHeight) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        ScaleBarResult bar = result;
        if (bar == null) {
            return;
        }
        float left = getPaddingLeft() + style.tickWidth;
        float baseline = getPaddingTop() + style.labelOffset;
        if (style.enabled) {
            if (style.useOutline) {
                canvas.drawText(bar.label, left, getPaddingTop() + style.textHeight, style.outlinePaint);
            }
            canvas.drawText(bar.label, left, getPaddingTop() + style.textHeight, style.textPaint);
        }
        Path path = style.tickPath;
        path.reset();
        path.moveTo(left, baseline - style.tickWidth);
        path.lineTo(left, baseline);
        path.lineTo(left + bar.length, baseline);
        path.lineTo(left + bar.length, baseline - style.tickWidth);
        if (style.useOutline) {
            style.outlinePath.set(path);
            canvas.drawPath(style.outlinePath, style.outlinePaint);
        }
        canvas.drawPath(path, style.linePaint);
    }
}
