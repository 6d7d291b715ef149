/*
 * Passes its surface lifecycle to a CameraManager. Creation hands the holder over as the preview
 * display, and destruction stops the preview; both are skipped while no manager is set.
 */
package com.pelnonix.society.societyserviceprovider.zxing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelnonix.society.societyserviceprovider.zxing.CameraManager;

/**
 * Shows the camera preview; the camera draws into this view's surface once it exists.
 */
public class CameraPreviewView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * If the surface is created before this is set, that holder is never passed to the manager.
     */
    private CameraManager cameraManager;

    public CameraPreviewView(Context context) {
        this(context, null);
    }

    // used when the view comes from a layout (BarCodeGeneric)
    public CameraPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Listens to its own surface's events.
        getHolder().addCallback(this);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (cameraManager != null) {
            cameraManager.setPreviewDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (cameraManager != null) {
            // Stops the preview only; the camera stays open until the manager's release().
            cameraManager.stopPreview();
        }
    }
}
