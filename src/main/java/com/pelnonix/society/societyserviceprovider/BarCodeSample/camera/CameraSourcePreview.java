/*
 * start passes the surface holder only if the surface already exists. If the camera starts first,
 * surfaceCreated attaches the surface later through setPreviewDisplay. stop stops the source and
 * forgets it, so a later surfaceCreated does nothing.
 */
package com.pelnonix.society.societyserviceprovider.BarCodeSample.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

/** Holds the surface of the live preview and starts or stops the camera source on it. */
public class CameraSourcePreview extends FrameLayout {

    private final SurfaceView surfaceView;
    /**
     * Follows the surface's lifecycle, which can lag behind start.
     */
    private boolean surfaceAvailable = false;
    private CameraSource cameraSource;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource) throws IOException {
        this.cameraSource = cameraSource;
        // The holder is null when the surface is not ready yet, and surfaceCreated supplies it
        // afterwards.
        cameraSource.start(surfaceAvailable ? surfaceView.getHolder() : null);
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
            cameraSource = null;
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            surfaceAvailable = true;
            if (cameraSource != null) {
                cameraSource.setPreviewDisplay(surface);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // Only the flag changes. The camera keeps running until stop is called.
            surfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }
}
