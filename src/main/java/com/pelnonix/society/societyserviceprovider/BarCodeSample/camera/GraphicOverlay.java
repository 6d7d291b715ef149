/*
 * Draws one stroked, rounded white square centred in the view, recomputed from the view's current
 * size on every draw.
 */
package com.pelnonix.society.societyserviceprovider.BarCodeSample.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawn over the live preview: the reticle in the middle of the screen inside which a code is
 * read.
 */
public class GraphicOverlay extends View {

    private final Paint reticlePaint = new Paint();

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        reticlePaint.setColor(Color.WHITE);
        reticlePaint.setStyle(Paint.Style.STROKE);
        reticlePaint.setStrokeWidth(6f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The side is 70% of the shorter dimension. On a 1080x1920 view the square is 756 px wide
        // and runs from x=162 to x=918.
        float side = Math.min(getWidth(), getHeight()) * 0.7f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawRoundRect(new RectF(cx - side / 2, cy - side / 2, cx + side / 2, cy + side / 2),
                24f, 24f, reticlePaint);
    }
}
