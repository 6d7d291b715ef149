package com.pelnonix.society.societyserviceprovider.BarCodeSample.camera;

/** Gets each camera frame (NV21, width x height) on the camera source's worker thread. */
public interface FrameProcessor {

    void process(byte[] data, int width, int height, GraphicOverlay graphicOverlay);

    void stop();
}
