/*
 * For each barcode that the multiprocessor starts tracking, builds a new BarcodeGraphic on the
 * shared overlay and a BarcodeGraphicTracker that moves the graphic and reports the barcode to the
 * listener.
 */
package com.pelnonix.society.societyserviceprovider;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.pelnonix.society.societyserviceprovider.ui.camera.GraphicOverlay;

/**
 * Makes a tracker, with its own graphic, for each new barcode the detector finds.
 */
class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private final GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    private final BarcodeGraphicTracker.BarcodeUpdateListener mListener;

    BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> graphicOverlay,
                          BarcodeGraphicTracker.BarcodeUpdateListener listener) {
        mGraphicOverlay = graphicOverlay;
        mListener = listener;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        // Each tracker gets its own graphic, so each barcode is added to and removed from the
        // overlay independently.
        BarcodeGraphic graphic = new BarcodeGraphic(mGraphicOverlay);
        return new BarcodeGraphicTracker(mGraphicOverlay, graphic, mListener);
    }
}
