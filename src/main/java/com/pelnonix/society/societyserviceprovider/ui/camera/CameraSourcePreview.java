/*
 * Keeps a pending start request and carries it out in startIfReady(), both from start() and from
 * each layout pass. The camera gets the surface holder only if the surface callback has already
 * marked it available; otherwise it starts with null and surfaceCreated hands the surface over
 * later. After each successful start, the overlay learns the preview size and is emptied. stop()
 * halts the source but keeps it, while release() frees it and drops the reference.
 */
package com.pelnonix.society.societyserviceprovider.ui.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;

import java.io.IOException;

/**
 * Holds the surface the camera preview is drawn on, and starts the camera source once that
 * surface exists (or at once when the surface is not needed to run it, handing the camera the
 * surface when it comes).
 */
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = "CameraSourcePreview";

    /**
     * The only child added here; onLayout stretches it over the whole view.
     */
    private final SurfaceView mSurfaceView;
    /**
     * Set by start(). It is cleared only after a start that did not throw, so a failed start is
     * retried on the next onLayout.
     */
    private boolean mStartRequested;
    /**
     * True between surfaceCreated and surfaceDestroyed; while false, the camera is started with a
     * null holder.
     */
    private boolean mSurfaceAvailable;
    private CameraSource mCameraSource;
    private GraphicOverlay mOverlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(mSurfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        mOverlay = overlay;
        // A null source stops the one held before the field is overwritten, but does not release
        // it.
        if (cameraSource == null) {
            stop();
        }
        mCameraSource = cameraSource;
        if (mCameraSource != null) {
            mStartRequested = true;
            startIfReady();
        }
    }

    public void stop() {
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    public void release() {
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    /**
     * Does nothing unless a start is pending. The holder is passed only if the surface exists
     * already; otherwise surfaceCreated supplies it later.
     */
    private void startIfReady() throws IOException {
        if (mStartRequested) {
            mCameraSource.start(mSurfaceAvailable ? mSurfaceView.getHolder() : null);
            if (mOverlay != null) {
                // When the size is null, the overlay keeps whatever frame size it had, but is
                // still cleared.
                Size size = mCameraSource.getPreviewSize();
                if (size != null) {
                    mOverlay.setCameraInfo(size.getWidth(), size.getHeight());
                }
                mOverlay.clear();
            }
            mStartRequested = false;
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            mSurfaceAvailable = true;
            if (mCameraSource != null) {
                // A camera started before the surface existed is given the surface here.
                mCameraSource.setPreviewDisplay(surface);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // Only the flag changes; the camera source keeps running.
            mSurfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Each child is laid out at the view's full size from the origin: a layout of left 0, top
        // 0, right 1080, bottom 1920 gives 0,0,1080,1920.
        for (int i = 0; i < getChildCount(); ++i) {
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
        // onLayout cannot throw IOException, so a failed start is logged and the request stays
        // pending for the next layout.
        try {
            startIfReady();
        } catch (IOException e) {
            Log.e(TAG, "Could not start camera source.", e);
        }
    }
}
