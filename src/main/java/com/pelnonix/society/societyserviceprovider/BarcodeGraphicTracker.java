package com.pelnonix.society.societyserviceprovider;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.pelnonix.society.societyserviceprovider.ui.camera.GraphicOverlay;

/**
 * Follows one barcode across frames: keeps its graphic on the overlay while it is seen, and tells
 * the listener (the scanning screen) once, on the main thread, when the barcode first appears.
 */
public class BarcodeGraphicTracker extends Tracker<Barcode> {

    private final GraphicOverlay<BarcodeGraphic> mOverlay;
    private final BarcodeGraphic mGraphic;
    private final BarcodeUpdateListener mBarcodeUpdateListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /** Implemented by the screen that reacts to a detected barcode. */
    public interface BarcodeUpdateListener {
        void onBarcodeDetected(Barcode barcode);
    }

    BarcodeGraphicTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic,
                          BarcodeUpdateListener listener) {
        mOverlay = overlay;
        mGraphic = graphic;
        mBarcodeUpdateListener = listener;
    }

    @Override
    public void onNewItem(int id, final Barcode item) {
        // detection runs on the camera's worker thread; the screen shows dialogs and starts
        // activities, so it is called on the main thread
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mBarcodeUpdateListener.onBarcodeDetected(item);
            }
        });
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detectionResults, Barcode item) {
        mOverlay.add(mGraphic);
        mGraphic.updateItem(item);
    }

    @Override
    public void onMissing(Detector.Detections<Barcode> detectionResults) {
        mOverlay.remove(mGraphic);
    }

    @Override
    public void onDone() {
        mOverlay.remove(mGraphic);
    }
}
