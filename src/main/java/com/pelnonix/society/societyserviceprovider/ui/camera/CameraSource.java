/*
 * A Builder fills in the private fields and ends by creating the frame runnable; start then opens
 * and configures the camera and launches a thread running that runnable, and stop undoes both in
 * reverse. The camera's preview callback only stores each frame as pending; the worker thread
 * takes it, detects it outside the lock and returns the buffer to the camera. mCameraLock
 * serializes the lifecycle and zoom calls, while the runnable's own lock guards the pending frame.
 */
package com.pelnonix.society.societyserviceprovider.ui.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs the camera and hands its preview frames to a Play services vision detector (a barcode
 * detector or text recognizer). Frames are processed on a worker thread, newest first: a frame
 * that arrives while the previous one is still being detected replaces the waiting one.
 */
public class CameraSource {
    private static final String TAG = "OpenCameraSource";

    private Context mContext;
    /**
     * Guards mCamera and mProcessingThread across start, stop, release, setPreviewDisplay and
     * doZoom; the frame thread never takes it, so stop can join that thread while holding it.
     */
    private final Object mCameraLock = new Object();
    private Camera mCamera;
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * The size the camera actually accepted, set by createCamera; null until the first start.
     */
    private Size mPreviewSize;
    private float mRequestedFps = 30.0f;
    private int mRequestedPreviewWidth = 1024;
    private int mRequestedPreviewHeight = 768;
    private String mFocusMode = null;
    private String mFlashMode = null;

    private Thread mProcessingThread;
    private FrameProcessingRunnable mFrameProcessor;

    /** Builds a camera source for a detector. */
    public static class Builder {
        private final Detector<?> mDetector;
        /**
         * The setters write straight into this instance and build returns it, so every build call
         * returns the same source.
         */
        private CameraSource mCameraSource = new CameraSource();

        public Builder(Context context, Detector<?> detector) {
            if (context == null) {
                throw new IllegalArgumentException("No context supplied.");
            }
            if (detector == null) {
                throw new IllegalArgumentException("No detector supplied.");
            }
            mDetector = detector;
            mCameraSource.mContext = context;
        }

        public Builder setFocusMode(String mode) {
            mCameraSource.mFocusMode = mode;
            return this;
        }

        public Builder setFlashMode(String mode) {
            mCameraSource.mFlashMode = mode;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            if (fps <= 0) {
                throw new IllegalArgumentException("Invalid fps: " + fps);
            }
            mCameraSource.mRequestedFps = fps;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            // Bounds each side to 1..1000000; the value is only a target, since createCamera picks
            // the nearest supported size.
            final int MAX = 1000000;
            if ((width <= 0) || (width > MAX) || (height <= 0) || (height > MAX)) {
                throw new IllegalArgumentException("Invalid preview size: " + width + "x" + height);
            }
            mCameraSource.mRequestedPreviewWidth = width;
            mCameraSource.mRequestedPreviewHeight = height;
            return this;
        }

        public Builder setFacing(int facing) {
            if ((facing != Camera.CameraInfo.CAMERA_FACING_BACK) && (facing != Camera.CameraInfo.CAMERA_FACING_FRONT)) {
                throw new IllegalArgumentException("Invalid camera: " + facing);
            }
            mCameraSource.mFacing = facing;
            return this;
        }

        public CameraSource build() {
            // Without build the source has no frame processor, and start, stop and release would
            // fail on it.
            mCameraSource.mFrameProcessor = mCameraSource.new FrameProcessingRunnable(mDetector);
            return mCameraSource;
        }
    }

    private CameraSource() {
    }

    /** Stops the camera and releases the detector. */
    public void release() {
        synchronized (mCameraLock) {
            // stop runs first so the frame thread has ended before the detector it uses is
            // released.
            stop();
            mFrameProcessor.release();
        }
    }

    /** Opens the camera and starts sending preview frames to the detector. */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (mCameraLock) {
            // Calling start on a running source does nothing, so a surface passed the second time
            // is not applied.
            if (mCamera != null) {
                return this;
            }
            mCamera = createCamera();
            // A null holder opens the camera without a display; setPreviewDisplay can attach one
            // later.
            if (surfaceHolder != null) {
                mCamera.setPreviewDisplay(surfaceHolder);
            }
            mCamera.startPreview();

            // A new Thread each time, since a finished thread cannot be started again; the
            // runnable is marked active before start so run does not return at once.
            mProcessingThread = new Thread(mFrameProcessor, "CameraSource frames");
            mFrameProcessor.setActive(true);
            mProcessingThread.start();
        }
        return this;
    }

    /** Shows the preview of a camera that was started before its surface existed. */
    public void setPreviewDisplay(SurfaceHolder surfaceHolder) {
        synchronized (mCameraLock) {
            if (mCamera != null) {
                try {
                    mCamera.setPreviewDisplay(surfaceHolder);
                } catch (IOException e) {
                    Log.e(TAG, "Preview display could not be set", e);
                }
            }
        }
    }

    /** Closes the camera and stops sending frames; start may be called again later. */
    public void stop() {
        synchronized (mCameraLock) {
            // Wakes the frame thread so it leaves run; join then waits until any detection in
            // progress has finished before the camera is closed.
            mFrameProcessor.setActive(false);
            if (mProcessingThread != null) {
                try {
                    mProcessingThread.join();
                } catch (InterruptedException e) {
                    Log.d(TAG, "Frame processing thread interrupted on release.");
                }
                mProcessingThread = null;
            }
            if (mCamera != null) {
                mCamera.stopPreview();
                // Removes the callback before release so no further frames reach the runnable.
                mCamera.setPreviewCallbackWithBuffer(null);
                try {
                    mCamera.setPreviewDisplay(null);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to clear camera preview: " + e);
                }
                mCamera.release();
                mCamera = null;
            }
        }
    }

    public Size getPreviewSize() {
        return mPreviewSize;
    }

    public int getCameraFacing() {
        return mFacing;
    }

    /** Pinch zoom: scale above 1 zooms in, below 1 zooms out. Returns the new zoom level. */
    public int doZoom(float scale) {
        synchronized (mCameraLock) {
            if (mCamera == null) {
                return 0;
            }
            int currentZoom = 0;
            int maxZoom;
            Camera.Parameters parameters = mCamera.getParameters();
            if (!parameters.isZoomSupported()) {
                Log.w(TAG, "Zoom is not supported on this device");
                return currentZoom;
            }
            maxZoom = parameters.getMaxZoom();
            // Zoom is shifted up by one for the arithmetic and back down after rounding. With
            // maxZoom 30 and zoom 5, scale 1.5 gives 6 + 1.5 × 3 = 10.5, rounded to 11, so zoom
            // 10; scale 0.5 gives 6 × 0.5 = 3, so zoom 2.
            currentZoom = parameters.getZoom() + 1;
            float newZoom;
            if (scale > 1) {
                // maxZoom / 10 is integer division, so with a maxZoom below 10 the step is 0 and
                // zooming in leaves the level unchanged.
                newZoom = currentZoom + scale * (maxZoom / 10);
            } else {
                newZoom = currentZoom * scale;
            }
            currentZoom = Math.round(newZoom) - 1;
            // Clamps to 0..maxZoom, since a large scale can overshoot the maximum.
            if (currentZoom < 0) {
                currentZoom = 0;
            } else if (currentZoom > maxZoom) {
                currentZoom = maxZoom;
            }
            parameters.setZoom(currentZoom);
            mCamera.setParameters(parameters);
            return currentZoom;
        }
    }

    /**
     * Opens the first camera facing mFacing, then sets preview size, NV21 format, and focus and
     * flash mode when supported; throws IOException if no camera matches or it cannot be opened.
     */
    private Camera createCamera() throws IOException {
        int requestedCameraId = -1;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == mFacing) {
                requestedCameraId = i;
                break;
            }
        }
        if (requestedCameraId == -1) {
            throw new IOException("Could not find requested camera.");
        }
        Camera camera;
        try {
            camera = Camera.open(requestedCameraId);
        } catch (RuntimeException e) {
            throw new IOException("Could not open camera " + requestedCameraId, e);
        }

        Camera.Parameters parameters = camera.getParameters();
        // the supported preview size nearest to the requested one
        Camera.Size best = null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // Sum of the width and height gaps; for the default 1024x768, 960x720 scores 64 +
                // 48 = 112 and wins over 1280x720 at 256 + 48 = 304. A tie keeps the earlier size.
                int diff = Math.abs(size.width - mRequestedPreviewWidth) + Math.abs(size.height - mRequestedPreviewHeight);
                if (best == null || diff < Math.abs(best.width - mRequestedPreviewWidth) + Math.abs(best.height - mRequestedPreviewHeight)) {
                    best = size;
                }
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        // NV21 is fixed because the buffer size below and the Frame built in run both assume it.
        parameters.setPreviewFormat(ImageFormat.NV21);
        if (mFocusMode != null && parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(mFocusMode)) {
            parameters.setFocusMode(mFocusMode);
        }
        if (mFlashMode != null && parameters.getSupportedFlashModes() != null
                && parameters.getSupportedFlashModes().contains(mFlashMode)) {
            parameters.setFlashMode(mFlashMode);
        }
        camera.setParameters(parameters);
        // Read back after setParameters so mPreviewSize is the size the driver holds, which is the
        // size the frames have.
        Camera.Size used = camera.getParameters().getPreviewSize();
        mPreviewSize = new Size(used.width, used.height);

        camera.setPreviewCallbackWithBuffer(new CameraPreviewCallback());
        // two buffers: one being filled by the camera while the other is detected
        int bufferSize = mPreviewSize.getWidth() * mPreviewSize.getHeight() * 3 / 2;
        // NV21 takes 1.5 bytes per pixel, e.g. 960x720 gives 1036800 bytes. Frames arrive only in
        // added buffers, so while both are out, frames are skipped until one is returned.
        camera.addCallbackBuffer(new byte[bufferSize]);
        camera.addCallbackBuffer(new byte[bufferSize]);
        return camera;
    }

    private class CameraPreviewCallback implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Runs for each delivered frame and only stores it, so the callback never waits on
            // detection.
            mFrameProcessor.setNextFrame(data, camera);
        }
    }

    /**
     * Hands frames to the detector on its own thread: waits for the next frame, detects it, gives
     * the buffer back to the camera.
     */
    private class FrameProcessingRunnable implements Runnable {
        private Detector<?> mDetector;
        /**
         * Timestamps are milliseconds since this runnable was created, not since start.
         */
        private long mStartTimeMillis = SystemClock.elapsedRealtime();
        private final Object mLock = new Object();
        private boolean mActive = true;
        private long mPendingTimeMillis;
        /**
         * Counts every arriving frame, including ones replaced before detection, so the ids the
         * detector sees can skip.
         */
        private int mPendingFrameId = 0;
        private byte[] mPendingFrameData;
        private Camera mPendingCamera;

        FrameProcessingRunnable(Detector<?> detector) {
            mDetector = detector;
        }

        void release() {
            mDetector.release();
            mDetector = null;
        }

        void setActive(boolean active) {
            synchronized (mLock) {
                mActive = active;
                if (!active) {
                    // a frame still waiting belongs to the camera being closed
                    mPendingFrameData = null;
                    mPendingCamera = null;
                }
                mLock.notifyAll();
            }
        }

        /**
         * Called from the camera callback; keeps only the newest frame as pending and wakes run.
         */
        void setNextFrame(byte[] data, Camera camera) {
            synchronized (mLock) {
                if (mPendingFrameData != null && mPendingCamera != null) {
                    // the waiting frame was never detected: its buffer goes back to the camera
                    mPendingCamera.addCallbackBuffer(mPendingFrameData);
                }
                mPendingTimeMillis = SystemClock.elapsedRealtime() - mStartTimeMillis;
                mPendingFrameId++;
                mPendingFrameData = data;
                mPendingCamera = camera;
                mLock.notifyAll();
            }
        }

        @Override
        public void run() {
            Frame outputFrame;
            byte[] data;
            Camera camera;
            while (true) {
                synchronized (mLock) {
                    // Loops so a wake with no frame, or a spurious one, waits again;
                    // setActive(false) ends the wait.
                    while (mActive && (mPendingFrameData == null)) {
                        try {
                            mLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (!mActive) {
                        return;
                    }
                    // ByteBuffer.wrap shares the camera buffer, so that buffer must not go back to
                    // the camera until receiveFrame returns.
                    outputFrame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(mPendingFrameData), mPreviewSize.getWidth(),
                                    mPreviewSize.getHeight(), ImageFormat.NV21)
                            .setId(mPendingFrameId)
                            .setTimestampMillis(mPendingTimeMillis)
                            .setRotation(Frame.ROTATION_0)
                            .build();
                    data = mPendingFrameData;
                    camera = mPendingCamera;
                    // Clearing the pending slot hands the buffer to this thread, so setNextFrame
                    // will not return it to the camera a second time.
                    mPendingFrameData = null;
                    mPendingCamera = null;
                }
                try {
                    // Detection runs outside mLock so new frames can be queued meanwhile.
                    mDetector.receiveFrame(outputFrame);
                } catch (Throwable t) {
                    // Any error from the detector is logged and the loop carries on with the next
                    // frame.
                    Log.e(TAG, "Exception thrown from receiver.", t);
                } finally {
                    // The buffer is returned even after an error; otherwise the camera would run
                    // out of its two buffers.
                    camera.addCallbackBuffer(data);
                }
            }
        }
    }
}
