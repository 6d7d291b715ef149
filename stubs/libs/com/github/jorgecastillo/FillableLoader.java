/*
 * Stand-in for the FillableLoader library (not served by any registry here): a view that traces an
 * SVG path, then fills it, over time, and reports its states to the listener: 1 when tracing starts,
 * 2 when filling starts, 3 when finished.
 */
package com.github.jorgecastillo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.graphics.PathParser;

import com.github.jorgecastillo.listener.OnStateChangeListener;

public class FillableLoader extends View {
    public static final int STATE_NOT_STARTED = 0, STATE_TRACE_STARTED = 1, STATE_FILL_STARTED = 2, STATE_FINISHED = 3;
    private static final long TRACE_MS = 1200, FILL_MS = 800;

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path path;
    private OnStateChangeListener listener;
    private int state = STATE_NOT_STARTED;
    private long startTime;

    public FillableLoader(Context context) { this(context, null); }

    /**
     * The stroke and fill colours, the stroke width and both durations are fixed here and the
     * attributes are ignored; the library reads these from XML attributes and setters.
     */
    public FillableLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2f);
        strokePaint.setColor(0xFF1A237E);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xFF1A237E);
        setMinimumHeight(240);
    }

    public void setSvgPath(String svgPath) {
        path = PathParser.createPathFromPathData(svgPath);
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    public void start() {
        startTime = SystemClock.uptimeMillis();
        post(() -> changeState(STATE_TRACE_STARTED));
        postDelayed(() -> changeState(STATE_FILL_STARTED), TRACE_MS);
        postDelayed(() -> changeState(STATE_FINISHED), TRACE_MS + FILL_MS);
    }

    private void changeState(int newState) {
        state = newState;
        invalidate();
        if (listener != null) listener.onStateChange(newState);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (path == null || state == STATE_NOT_STARTED) return;
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        // Scaling here follows the path's own bounds; the library scales from an original width
        // and height that it is given.
        float scale = Math.min(getWidth() / Math.max(bounds.right, 1f), getHeight() / Math.max(bounds.bottom, 1f));
        canvas.save();
        canvas.scale(scale, scale);
        float elapsed = SystemClock.uptimeMillis() - startTime;
        Path traced = new Path();
        PathMeasure measure = new PathMeasure(path, false);
        float part = Math.min(1f, elapsed / TRACE_MS);
        do {
            measure.getSegment(0, measure.getLength() * part, traced, true);
        } while (measure.nextContour());
        canvas.drawPath(traced, strokePaint);
        if (state >= STATE_FILL_STARTED) {
            // The fill fades in by alpha over FILL_MS, whereas the library reveals it through a
            // clipping transform.
            fillPaint.setAlpha((int) (255 * Math.min(1f, Math.max(0f, (elapsed - TRACE_MS) / FILL_MS))));
            canvas.drawPath(path, fillPaint);
        }
        canvas.restore();
        if (state != STATE_FINISHED) postInvalidateOnAnimation();
    }
}
