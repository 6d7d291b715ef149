/*
 * Draws nothing until a CameraManager is set. After that, each draw asks the manager for the
 * framing square of the view's current size, shades the four bands around it and strokes its
 * outline.
 */
package com.pelnonix.society.societyserviceprovider.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.pelnonix.society.societyserviceprovider.zxing.CameraManager;

/**
 * Darkens the preview outside the square in which the code should be held, and outlines it.
 */
public class BoundingView extends View {

    /**
     * Null until setCameraManager; onDraw skips drawing while it is null.
     */
    private CameraManager cameraManager;
    private final Paint shade = new Paint();
    private final Paint border = new Paint();

    public BoundingView(Context context) {
        this(context, null);
    }

    // used when the view comes from a layout (BarCodeGeneric)
    public BoundingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Black at alpha 96 of 255, about 38% opaque, so the preview shows through.
        shade.setColor(Color.argb(96, 0, 0, 0));
        border.setColor(Color.GREEN);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(4f);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cameraManager == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        Rect frame = cameraManager.getFramingRect(width, height);
        // The top and bottom bands span the full width and the side bands only the square's
        // height, so no area is shaded twice. For a 1080x1920 view the side is 675 and the square
        // runs from 202,622 to 877,1297.
        canvas.drawRect(0, 0, width, frame.top, shade);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, shade);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, shade);
        canvas.drawRect(0, frame.bottom, width, height, shade);
        canvas.drawRect(frame, border);
    }
}
