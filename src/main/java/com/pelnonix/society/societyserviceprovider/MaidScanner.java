/*
 * Runs a live barcode scanner for tagging a maid to a resident. The screen is built in code as a
 * camera preview with a bounding overlay, both tied to one shared CameraManager that decodes one
 * requested frame at a time and reports through OnDecoded. A code containing "maid" is posted
 * along with the resident details from the launching intent, and AsyncHttpPost then calls
 * processFinish, which opens TagHelper with the server reply and closes the scanner. Any other
 * code shows a toast and requests another frame.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnonix.society.societyserviceprovider.zxing.CameraManager;
import com.pelnonix.society.societyserviceprovider.zxing.CaptureHandler;
import com.pelnonix.society.societyserviceprovider.zxing.PreviewCallback;
import com.pelnonix.society.societyserviceprovider.zxing.view.BoundingView;
import com.pelnonix.society.societyserviceprovider.zxing.view.CameraPreviewView;

import dmax.dialog.SpotsDialog;

import java.util.HashMap;

public class MaidScanner extends AppCompatActivity implements AsyncResponse {
    private CameraPreviewView cameraPreview;
    /**
     * Static, so it is shared by every instance of this screen, and it is replaced each time
     * initializeCamera runs.
     */
    private static CameraManager cameraManager;
    private Handler captureHandler;
    public static String PUBLIC_STATIC_STRING_IDENTIFIER;
    private SpotsDialog progress;

    /**
     * These copies of the request fields outlive the decode callback so that processFinish can
     * forward them to TagHelper.
     */
    String societyId=null;
    String residentEmail=null;
    String societyName=null;
    String customerAddress=null;
    String customerName=null;

    String maidQrCode=null;



    private View getContentView() {
        RelativeLayout layout = new RelativeLayout(this);
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        // The bounding view is added second so that it is drawn over the preview.
        layout.addView(getCameraPreviewView());
        layout.addView(getBoundingView());

        return layout;
    }

    private CameraPreviewView getCameraPreviewView() {
        CameraPreviewView cameraPreviewView = new CameraPreviewView(this);
        // The id lets initializeCameraPreview find this view again after setContentView.
        cameraPreviewView.setId(R.id.camera_preview);
        cameraPreviewView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT));

        return cameraPreviewView;
    }

    private BoundingView getBoundingView() {
        RelativeLayout.LayoutParams boundingViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        boundingViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);


        BoundingView boundingView = new BoundingView(this);
        boundingView.setId(R.id.bounding_view);
        boundingView.setLayoutParams(boundingViewParams);
        return boundingView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());

        // These three steps must follow setContentView, because the later two look up views by id
        // and attach the camera manager to them.
        initializeCamera();
        initializeCameraPreview();
        initializeBoundingView();
    }

    private void initializeCamera() {
        cameraManager = new CameraManager();
        captureHandler = new CaptureHandler(cameraManager, this,
                new OnDecoded());
        // Asks for a single frame; only frames requested this way are decoded, so each new scan
        // needs another call.
        cameraManager.requestNextFrame(new PreviewCallback(captureHandler, cameraManager));
    }

    private void initializeCameraPreview() {
        cameraPreview = (CameraPreviewView) findViewById(R.id.camera_preview);
        cameraPreview.setCameraManager(cameraManager);
    }

    private void initializeBoundingView() {
        BoundingView boundingView = (BoundingView) findViewById(R.id.bounding_view);
        boundingView.setCameraManager(cameraManager);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Android calls onResume right after onCreate as well, so on first start the layout and
        // camera are built twice; after a pause, this rebuild replaces the manager released in
        // onPause.
        setContentView(getContentView());

        initializeCamera();
        initializeCameraPreview();
        initializeBoundingView();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the preview before releasing the camera so that it can be opened again on resume.
        cameraManager.stopPreview();
        cameraManager.release();
    }

    private class OnDecoded implements CaptureHandler.OnDecodedCallback {
        @Override
        public void onDecoded(String code) {
            Intent intent = new Intent();
            intent.putExtra(PUBLIC_STATIC_STRING_IDENTIFIER,code);

            setResult(RESULT_OK,intent);
            String decodeValue=code;

            // This is a case-sensitive substring test: any code containing "maid" anywhere is
            // sent, and all others show a toast while the scanner reads on.
            if(decodeValue.contains("maid"))
            {


                progress = new SpotsDialog(MaidScanner.this, R.style.BallsDialog);
                progress.show();
                // Not cancelable, so the dialog stays up until processFinish dismisses it.
                progress.setCancelable(false);

                HashMap<String, String> postDataParams = new HashMap<String, String>();
                String url = "https://society-service.example/" + "service/maids/pass/tag_with_resident";

                Intent intentService=getIntent();
                // An absent extra yields null, which goes into the map as is; the incoming keys
                // email, address and name differ from the posted keys.
                societyId=intentService.getStringExtra("society_id");
                residentEmail=intentService.getStringExtra("email");
                societyName=intentService.getStringExtra("society_name");
                customerAddress=intentService.getStringExtra("address");
                customerName=intentService.getStringExtra("name");

                postDataParams.put("society_id",societyId);
                postDataParams.put("resident_email",residentEmail);
                postDataParams.put("society_name",societyName);
                postDataParams.put("customer_address",customerAddress);
                postDataParams.put("customer_name",customerName);
                maidQrCode=code;
                postDataParams.put("maid_qr_code", maidQrCode);

                AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postDataParams);
                asyncHttpPost.delegate = MaidScanner.this;
                // No new frame is requested on this path, so scanning stops until the activity
                // ends.
                asyncHttpPost.execute(url);

            }
            else {


                Toast.makeText(MaidScanner.this, "Incorrect tagging attempted", Toast.LENGTH_SHORT).show();
                // Requesting another frame keeps the scanner running after a rejected code.
                cameraManager.requestNextFrame(new PreviewCallback(captureHandler, cameraManager));
            }
        }


    }

    @Override
    public void processFinish(String output) {
        // Dismisses the dialog created in OnDecoded, which is the only path that starts a request.
        progress.dismiss();
        // A null output is treated as a failed request.
        if (output!=null)
        {
            Intent trial=new Intent(MaidScanner.this,TagHelper.class);

            trial.putExtra("society_id",societyId);
            trial.putExtra("society_name",societyName);
            trial.putExtra("resident_email",residentEmail);
            trial.putExtra("maid_qr_code",maidQrCode);
            trial.putExtra("customer_address",customerAddress);
            trial.putExtra("customer_name",customerName);
            trial.putExtra("output",output);


            startActivity(trial);
        }
        else
        {
            Intent trial=new Intent(MaidScanner.this,TagHelper.class);
            // Only the error marker is sent on failure; none of the society or maid fields are
            // passed on.
            trial.putExtra("output","error");
            startActivity(trial);
        }
        // The scanner closes in both cases, so Back from TagHelper does not return here.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Finishes without starting a request or opening TagHelper.
        finish();
    }
}
