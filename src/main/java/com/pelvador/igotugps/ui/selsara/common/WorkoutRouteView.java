/*
 * Route overlay of the route viewer, laid over the map. RouteDrawTask hands it the route's screen
 * points and the segments to join them by; each segment is drawn in its colour, or blending from its
 * start colour to its end colour, and a segment closing at an end point (flag 2) gets a dot there.
 * The screen empties it while the map moves (points and segments null, stroke width 0) and the
 * draw task fills it again once the camera stops. routePath, when set, is drawn over the route.
 */
package com.pelvador.igotugps.ui.selsara.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class WorkoutRouteView extends View {
    public Point[] points;
    public ArrayList<RouteSegment> segments;
    /** One dp in pixels while a route is shown; lines are 4 of it wide. */
    public float strokeWidth;
    public Path routePath;
    public Point[] routeData;
    public float progress;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public static final class RouteSegment {
        public final int start;
        public final int end;
        public final int startColor;
        public final int endColor;
        public final boolean gradient;
        public final boolean last;

        public RouteSegment(int start, int end, int startColor, int endColor, boolean gradient, boolean last) {
            this.start = start;
            this.end = end;
            this.startColor = startColor;
            this.endColor = endColor;
            this.gradient = gradient;
            this.last = last;
        }
    }

    public WorkoutRouteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Point[] pts;
        ArrayList<RouteSegment> segs;
        Path highlight;
        synchronized (this) {
            pts = points;
            segs = segments;
            highlight = routePath;
        }
        paint.setStrokeWidth(4 * strokeWidth);
        if (pts != null && segs != null) {
            for (RouteSegment segment : segs) {
                if (segment.start < 0 || segment.end >= pts.length) {
                    continue;
                }
                Point first = pts[segment.start];
                Point end = pts[segment.end];
                Path path = new Path();
                path.moveTo(first.x, first.y);
                for (int i = segment.start + 1; i <= segment.end; i++) {
                    path.lineTo(pts[i].x, pts[i].y);
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(segment.startColor);
                paint.setShader(segment.gradient ? new LinearGradient(first.x, first.y, end.x, end.y,
                        segment.startColor, segment.endColor, Shader.TileMode.CLAMP) : null);
                canvas.drawPath(path, paint);
                paint.setShader(null);
                if (segment.last) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(segment.endColor);
                    canvas.drawCircle(end.x, end.y, 4 * strokeWidth, paint);
                }
            }
        }
        if (highlight != null) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFFFF5722);
            canvas.drawPath(highlight, paint);
        }
    }
}
