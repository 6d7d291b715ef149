package com.pelnonix.society.societyserviceprovider;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.text.TextBlock;
import com.pelnonix.society.societyserviceprovider.ui.camera.GraphicOverlay;

/**
 * One block of recognised text drawn on the camera preview: a white frame around the block and its
 * text at the frame's lower left corner, scaled from camera frame to view coordinates.
 */
public class OcrGraphic extends GraphicOverlay.Graphic {
    private final TextBlock textBlock;
    private final Paint framePaint = new Paint();
    private final Paint textPaint = new Paint();

    OcrGraphic(GraphicOverlay overlay, TextBlock text) {
        super(overlay);
        textBlock = text;
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4.0f);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(54.0f);
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        if (textBlock == null) {
            return;
        }
        RectF rect = new RectF(textBlock.getBoundingBox());
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, framePaint);
        canvas.drawText(textBlock.getValue(), rect.left, rect.bottom, textPaint);
    }
}
