package com.pelnonix.society.societyserviceprovider;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnonix.society.societyserviceprovider.zxing.CameraManager;
import com.pelnonix.society.societyserviceprovider.zxing.CaptureHandler;
import com.pelnonix.society.societyserviceprovider.zxing.PreviewCallback;
import com.pelnonix.society.societyserviceprovider.zxing.view.BoundingView;
import com.pelnonix.society.societyserviceprovider.zxing.view.CameraPreviewView;

/**
 * The scanner that other screens start for a result (request code 1): it reads one QR code and
 * returns it under "qr_code" with result code -2222 (SCAN_RESULT_CODE). Back returns
 * RESULT_CANCELED with no data.
 */
public class BarCodeGeneric extends AppCompatActivity {

    // the result code every caller checks for
    public static final int SCAN_RESULT_CODE = -2222;

    private CameraManager cameraManager;
    private Handler captureHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bar_code_generic);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // a fresh camera on every resume, as the other scanners do; onPause gives it back
        cameraManager = new CameraManager();
        captureHandler = new CaptureHandler(cameraManager, this, new OnDecoded());

        CameraPreviewView cameraPreview = (CameraPreviewView) findViewById(R.id.camera_preview);
        cameraPreview.setCameraManager(cameraManager);
        BoundingView boundingView = (BoundingView) findViewById(R.id.bounding_view);
        boundingView.setCameraManager(cameraManager);

        cameraManager.requestNextFrame(new PreviewCallback(captureHandler, cameraManager));
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraManager.stopPreview();
        cameraManager.release();
    }

    private class OnDecoded implements CaptureHandler.OnDecodedCallback {
        @Override
        public void onDecoded(String result) {
            Intent data = new Intent();
            data.putExtra("qr_code", result);
            setResult(SCAN_RESULT_CODE, data);
            finish();
        }
    }
}
