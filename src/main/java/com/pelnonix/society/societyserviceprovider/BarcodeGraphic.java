/*
 * Draws one barcode's box and value on the camera overlay. The barcode is kept in a volatile
 * field, so the detector thread can replace it while the overlay reads it to draw. updateItem
 * stores the newest detection and asks for a redraw.
 */
package com.pelnonix.society.societyserviceprovider;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;
import com.pelnonix.society.societyserviceprovider.ui.camera.GraphicOverlay;

/**
 * Draws one detected barcode on the overlay: its box and its value.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {

    private final Paint mRectPaint;
    private final Paint mTextPaint;
    /**
     * Written by updateItem on the detection thread and read by draw. It stays null until the
     * first update, and draw paints nothing until then.
     */
    private volatile Barcode mBarcode;

    BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);
        mRectPaint = new Paint();
        mRectPaint.setColor(Color.GREEN);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setStrokeWidth(4.0f);
        mTextPaint = new Paint();
        mTextPaint.setColor(Color.GREEN);
        mTextPaint.setTextSize(36.0f);
    }

    public Barcode getBarcode() {
        return mBarcode;
    }

    /** Takes the barcode's latest position and redraws it. */
    void updateItem(Barcode barcode) {
        mBarcode = barcode;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // Read once into a local, so the box and the text come from the same detection even if
        // updateItem replaces the field during drawing.
        Barcode barcode = mBarcode;
        if (barcode == null) {
            return;
        }
        RectF rect = new RectF(barcode.getBoundingBox());
        // The box is in camera-frame pixels, so each of the four edges is mapped to overlay
        // coordinates before drawing.
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, mRectPaint);
        // drawText puts the text's baseline at the box's bottom-left corner, so the value sits
        // inside the box along its lower edge.
        canvas.drawText(barcode.rawValue, rect.left, rect.bottom, mTextPaint);
    }
}
