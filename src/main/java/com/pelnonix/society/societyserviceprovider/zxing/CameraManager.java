package com.pelnonix.society.societyserviceprovider.zxing;

import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Drives the back camera for the QR scanners (CaptureActivity, MaidScanner, BarCodeGeneric). The
 * phone has one camera: a manager opens it on its first frame request, taking it over from an
 * earlier manager of the app that still holds it (a screen rebuilt on resume), and release()
 * gives it back to the system.
 */
public class CameraManager {

    private static final String TAG = "CameraManager";

    // Preview size asked for; the nearest size the camera supports is used.
    private static final int WANTED_WIDTH = 640;
    private static final int WANTED_HEIGHT = 480;

    // the manager now holding the phone's one camera
    private static CameraManager owner;

    private Camera camera;
    private Camera.Size previewSize;
    private boolean previewing;
    private SurfaceHolder previewHolder;

    public CameraManager() {
    }

    /**
     * Opens the back camera once. Returns false when there is none or another app holds it; the
     * scanner then simply gets no frames.
     */
    private boolean openCamera() {
        // the caller holds the class lock
        if (camera != null) {
            return true;
        }
        if (owner != null && owner != this) {
            owner.release();
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "Camera could not be opened", e);
            camera = null;
        }
        if (camera == null) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (best == null || Math.abs(size.width * size.height - WANTED_WIDTH * WANTED_HEIGHT)
                        < Math.abs(best.width * best.height - WANTED_WIDTH * WANTED_HEIGHT)) {
                    best = size;
                }
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
        owner = this;
        previewSize = camera.getParameters().getPreviewSize();
        if (previewHolder != null) {
            setPreviewDisplay(previewHolder);
        }
        return true;
    }

    /** Called by CameraPreviewView once its surface exists. */
    public void setPreviewDisplay(SurfaceHolder holder) {
        previewHolder = holder;
        synchronized (CameraManager.class) {
            if (camera == null) {
                return;
            }
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                Log.e(TAG, "Preview display could not be set", e);
            }
        }
    }

    /** Asks the camera for its next preview frame; the callback gets it once. */
    public void requestNextFrame(Camera.PreviewCallback callback) {
        synchronized (CameraManager.class) {
            if (!openCamera()) {
                return;
            }
            camera.setOneShotPreviewCallback(callback);
            if (!previewing) {
                camera.startPreview();
                previewing = true;
            }
        }
    }

    public void stopPreview() {
        synchronized (CameraManager.class) {
            if (camera != null && previewing) {
                camera.setOneShotPreviewCallback(null);
                camera.stopPreview();
                previewing = false;
            }
        }
    }

    public void release() {
        synchronized (CameraManager.class) {
            if (camera != null) {
                camera.release();
                camera = null;
                previewing = false;
            }
            if (owner == this) {
                owner = null;
            }
        }
    }

    /** Width and height of the frames, null before the camera is open. */
    public Camera.Size getPreviewSize() {
        synchronized (CameraManager.class) {
            return previewSize;
        }
    }

    /** The square of a view of the given size inside which the code should be held. */
    public Rect getFramingRect(int viewWidth, int viewHeight) {
        int side = Math.min(viewWidth, viewHeight) * 5 / 8;
        int left = (viewWidth - side) / 2;
        int top = (viewHeight - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }
}
