package com.pelnonix.society.societyserviceprovider.BarCodeSample.barcodedetection;

import android.graphics.Rect;
import android.preference.PreferenceManager;

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.pelnonix.society.societyserviceprovider.BarCodeSample.camera.FrameProcessor;
import com.pelnonix.society.societyserviceprovider.BarCodeSample.camera.GraphicOverlay;
import com.pelnonix.society.societyserviceprovider.BarCodeSample.camera.WorkflowModel;
import com.pelnonix.society.societyserviceprovider.BarCodeSample.settings.SettingsActivity;

import java.util.EnumMap;
import java.util.Map;

/**
 * Reads barcodes from the live frames with ZXing and moves the workflow on: DETECTED with the
 * barcode when one is read, CONFIRMING when the size check is on and the code is still too small
 * in the frame, DETECTING otherwise. Runs on the camera's worker thread, so it posts its values.
 */
public class BarcodeProcessor implements FrameProcessor {

    // with the size check on, a code narrower than this share of the frame width is not taken
    private static final float MIN_WIDTH_SHARE = 0.2f;

    private final WorkflowModel workflowModel;
    private final boolean sizeCheck;
    private final MultiFormatReader reader = new MultiFormatReader();
    private volatile boolean stopped = false;

    public BarcodeProcessor(GraphicOverlay graphicOverlay, WorkflowModel workflowModel) {
        this.workflowModel = workflowModel;
        this.sizeCheck = PreferenceManager.getDefaultSharedPreferences(graphicOverlay.getContext())
                .getBoolean(SettingsActivity.KEY_SIZE_CHECK, false);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    @Override
    public void process(byte[] data, int width, int height, GraphicOverlay graphicOverlay) {
        if (stopped || data.length < width * height) {
            return;
        }
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
        } catch (ReaderException e) {
            workflowModel.workflowState.postValue(WorkflowModel.WorkflowState.DETECTING);
            return;
        } finally {
            reader.reset();
        }
        Rect box = boundingBox(result);
        if (sizeCheck && box.width() < width * MIN_WIDTH_SHARE) {
            workflowModel.workflowState.postValue(WorkflowModel.WorkflowState.CONFIRMING);
            return;
        }
        stopped = true;
        workflowModel.workflowState.postValue(WorkflowModel.WorkflowState.DETECTED);
        workflowModel.detectedBarcode.postValue(new FirebaseVisionBarcode(result.getText(), box));
    }

    private static Rect boundingBox(Result result) {
        Rect box = null;
        ResultPoint[] points = result.getResultPoints();
        if (points != null) {
            for (ResultPoint p : points) {
                if (p == null) continue;
                if (box == null) box = new Rect((int) p.getX(), (int) p.getY(), (int) p.getX(), (int) p.getY());
                else box.union((int) p.getX(), (int) p.getY());
            }
        }
        return box == null ? new Rect() : box;
    }

    @Override
    public void stop() {
        stopped = true;
    }
}
