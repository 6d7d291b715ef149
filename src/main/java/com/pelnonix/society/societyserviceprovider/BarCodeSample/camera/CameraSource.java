/*
 * start opens the camera and picks the supported preview size closest to 1280x720. It queues two
 * NV21 buffers and starts a thread running FrameProcessingRunnable. The camera callback hands each
 * filled buffer to setNextFrame, and the thread takes it, runs the current FrameProcessor on it
 * and gives it back to the camera. processorLock guards active, pendingFrame and frameProcessor.
 * stop clears active, wakes and joins the thread, and only then releases the camera. release also
 * stops the processor.
 */
package com.pelnonix.society.societyserviceprovider.BarCodeSample.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Runs the back camera for the live scanning screen and hands every preview frame to the frame
 * processor on a worker thread; a frame arriving while one is processed replaces the waiting one.
 */
public class CameraSource {

    private static final String TAG = "CameraSource";
    private static final int PREVIEW_WIDTH = 1280;
    private static final int PREVIEW_HEIGHT = 720;

    private final GraphicOverlay graphicOverlay;
    private final Object processorLock = new Object();
    private volatile Camera camera;
    private Camera.Size previewSize;
    private FrameProcessor frameProcessor;
    private Thread processingThread;
    private boolean active;
    private byte[] pendingFrame;

    public CameraSource(GraphicOverlay graphicOverlay) {
        this.graphicOverlay = graphicOverlay;
    }

    public synchronized void start(SurfaceHolder surfaceHolder) throws IOException {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            throw new IOException("Could not open the camera", e);
        }
        if (camera == null) {
            throw new IOException("This device has no back camera");
        }
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // The score is the sum of the width and height differences: 1280x960 scores 240
                // and 1280x720 scores 0. On a tie the earlier size in the list is kept.
                int diff = Math.abs(size.width - PREVIEW_WIDTH) + Math.abs(size.height - PREVIEW_HEIGHT);
                if (best == null || diff < Math.abs(best.width - PREVIEW_WIDTH) + Math.abs(best.height - PREVIEW_HEIGHT)) {
                    best = size;
                }
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        camera.setParameters(parameters);
        // The size is read back from the camera, so the processor is given the size the camera
        // reports rather than the one requested.
        previewSize = camera.getParameters().getPreviewSize();
        if (surfaceHolder != null) {
            camera.setPreviewDisplay(surfaceHolder);
        }
        // NV21 takes 12 bits per pixel, so 1280x720 needs 1,382,400 bytes.
        int bufferSize = previewSize.width * previewSize.height * 3 / 2;
        // Two buffers let one be filled while the other waits or is processed. With no buffer
        // queued, the camera delivers no frames.
        camera.addCallbackBuffer(new byte[bufferSize]);
        camera.addCallbackBuffer(new byte[bufferSize]);
        camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                setNextFrame(data);
            }
        });
        // active is set under the lock before the thread starts, so the thread's first wait check
        // sees it.
        synchronized (processorLock) {
            active = true;
        }
        processingThread = new Thread(new FrameProcessingRunnable(), "Live barcode frames");
        processingThread.start();
        camera.startPreview();
    }

    synchronized void setPreviewDisplay(SurfaceHolder holder) {
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                Log.e(TAG, "Preview display could not be set", e);
            }
        }
    }

    public synchronized void stop() {
        // Clearing active and notifying wakes the thread from wait, so the join below returns.
        synchronized (processorLock) {
            active = false;
            pendingFrame = null;
            processorLock.notifyAll();
        }
        if (processingThread != null) {
            try {
                // The thread is joined before the camera is released, so no buffer is handed back
                // to a released camera.
                processingThread.join();
            } catch (InterruptedException e) {
                Log.d(TAG, "Frame processing thread interrupted on stop.");
            }
            processingThread = null;
        }
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Not synchronized itself. stop takes the object's monitor, and the processor is stopped
     * afterwards under processorLock.
     */
    public void release() {
        stop();
        synchronized (processorLock) {
            if (frameProcessor != null) {
                frameProcessor.stop();
                frameProcessor = null;
            }
        }
    }

    public void setFrameProcessor(FrameProcessor processor) {
        synchronized (processorLock) {
            // The old processor is stopped so that it ignores any frame already handed to it.
            if (frameProcessor != null) {
                frameProcessor.stop();
            }
            frameProcessor = processor;
        }
    }

    /** Camera.Parameters.FLASH_MODE_TORCH or FLASH_MODE_OFF, when the camera supports it. */
    public synchronized void updateFlashMode(String flashMode) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes != null && modes.contains(flashMode)) {
            parameters.setFlashMode(flashMode);
            camera.setParameters(parameters);
        }
    }

    private void setNextFrame(byte[] data) {
        synchronized (processorLock) {
            // The frame still waiting is dropped and its buffer returned, so only the newest frame
            // is processed and the camera keeps a free buffer.
            if (pendingFrame != null && camera != null) {
                camera.addCallbackBuffer(pendingFrame);
            }
            pendingFrame = data;
            processorLock.notifyAll();
        }
    }

    private class FrameProcessingRunnable implements Runnable {
        @Override
        public void run() {
            while (true) {
                byte[] data;
                FrameProcessor processor;
                Camera.Size size;
                synchronized (processorLock) {
                    // Waits until a frame arrives or stop clears active.
                    while (active && pendingFrame == null) {
                        try {
                            processorLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    // After stop, the thread exits without processing. stop has also cleared
                    // pendingFrame.
                    if (!active) {
                        return;
                    }
                    data = pendingFrame;
                    pendingFrame = null;
                    // Copied under the lock and used outside it, so a slow decode never blocks
                    // setNextFrame.
                    processor = frameProcessor;
                    size = previewSize;
                }
                try {
                    if (processor != null) {
                        processor.process(data, size.width, size.height, graphicOverlay);
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Frame processor failed", t);
                } finally {
                    // The volatile field is read once, since stop may null it. The buffer goes
                    // back even when processing fails.
                    Camera current = camera;
                    if (current != null) {
                        current.addCallbackBuffer(data);
                    }
                }
            }
        }
    }
}
