package com.pelnonix.society.societyserviceprovider.zxing;

import android.hardware.Camera;
import android.os.Handler;

/**
 * Receives one preview frame and hands it, with its size, to the capture handler for decoding.
 */
public class PreviewCallback implements Camera.PreviewCallback {

    private final Handler handler;
    private final CameraManager cameraManager;

    public PreviewCallback(Handler handler, CameraManager cameraManager) {
        this.handler = handler;
        this.cameraManager = cameraManager;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = cameraManager.getPreviewSize();
        if (size == null || data == null) {
            return;
        }
        handler.obtainMessage(CaptureHandler.DECODE, size.width, size.height, data).sendToTarget();
    }
}
