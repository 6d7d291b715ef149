/*
 * Scans a QR code from the camera and checks it either against a local vehicle table or by posting
 * it to a remote validation service. Decoded text arrives through OnDecoded, whose first five
 * characters pick one of three paths: maid pass, vehicle, or guest visit. Each server reply comes
 * back to processFinish, which uses the shared pendingAction and scanTypeCode fields to choose the
 * result screen. After a vehicle check on the server, the whole vehicle list is fetched again and
 * written into the local database by addDataToDatabase. Scan type and scan location come from
 * shared preferences and are sent with every request.
 */
package com.pelnonix.society.societyserviceprovider;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnonix.society.societyserviceprovider.zxing.CameraManager;
import com.pelnonix.society.societyserviceprovider.zxing.CaptureHandler;
import com.pelnonix.society.societyserviceprovider.zxing.PreviewCallback;
import com.pelnonix.society.societyserviceprovider.zxing.view.BoundingView;
import com.pelnonix.society.societyserviceprovider.zxing.view.CameraPreviewView;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each AsyncHttpPost created here sets this activity as its delegate, so every server reply,
 * whether a validation or a list refresh, comes back through processFinish.
 */
public class CaptureActivity extends AppCompatActivity implements AsyncResponse {

    /**
     * Replaced on each initializeCamera call and shared by the handler, the frame callback, the
     * preview view and the bounding view.
     */
    private CameraManager cameraManager;
    private Handler captureHandler;
    private CameraPreviewView cameraPreview;

    /**
     * The first five characters of the last decoded text; processFinish reads it again when
     * pendingAction matches none of its named values.
     */
    String scanTypeCode = null;
    /**
     * Tells processFinish how to handle the next reply: "verify_at_server", "guest_validate" or
     * "list". The maid path sets nothing, so its reply falls through to the scanTypeCode checks.
     */
    String pendingAction = "";
    String societyId = "";
    String qrCode = null;

    private SpotsDialog progress;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the two initialize calls below, because they look up views
        // by the ids given in getCameraPreviewView and getBoundingView.
        setContentView(getContentView());
        Intent intent = getIntent();
        societyId = intent.getStringExtra("society_id");
        // The camera manager is created first because the preview and bounding views receive it.
        initializeCamera();
        initializeCameraPreview();
        initializeBoundingView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released here, so onResume must build a new manager rather than reuse this
        // one.
        cameraManager.stopPreview();
        cameraManager.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the views and creates a fresh CameraManager and CaptureHandler, since onPause
        // released the old camera.
        setContentView(getContentView());
        initializeCamera();
        initializeCameraPreview();
        initializeBoundingView();
    }

    private View getContentView() {
        RelativeLayout relativeLayout = new RelativeLayout(this);
        relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The preview is added first so the bounding view, added second, is drawn on top of it.
        relativeLayout.addView(getCameraPreviewView());
        relativeLayout.addView(getBoundingView());

        return relativeLayout;
    }

    private CameraPreviewView getCameraPreviewView() {
        CameraPreviewView cameraPreviewView = new CameraPreviewView(this);
        cameraPreviewView.setId(R.id.camera_preview);
        cameraPreviewView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        return cameraPreviewView;
    }

    private BoundingView getBoundingView() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        BoundingView boundingView = new BoundingView(this);
        boundingView.setId(R.id.bounding_view);
        boundingView.setLayoutParams(layoutParams);

        return boundingView;
    }

    private void initializeCamera() {
        cameraManager = new CameraManager();
        // Decoded frames are handed to OnDecoded, which starts validation.
        captureHandler = new CaptureHandler(cameraManager, this, new OnDecoded());

        // Asks for the first preview frame; PreviewCallback passes it to captureHandler for
        // decoding.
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
    public void onBackPressed() {
        // If no code was decoded, setResult was never called, so the caller receives the default
        // RESULT_CANCELED.
        finish();
    }


    private class OnDecoded implements CaptureHandler.OnDecodedCallback {

        @Override
        public void onDecoded(String result) {

            Intent resultIntent = new Intent();
            // The raw decoded text goes back to the caller under this key.
            resultIntent.putExtra(PUBLIC_STATIC_STRING_IDENTIFIER, result);

            setResult(Activity.RESULT_OK, resultIntent);

            //check if the qr code was maid type, else check if it's vehicle type
            qrCode = result;
            // Math.min keeps short codes from throwing; for example "abc" gives "abc" and goes the
            // guest path, while "vehicle-42" gives "vehic".
            scanTypeCode = result.substring(0, Math.min(result.length(), 5));
            if (scanTypeCode.equals("[maid")) {

                //maid qr code
                progress = new SpotsDialog(CaptureActivity.this, R.style.BallsDialog);
                progress.show();
                progress.setMessage("Validating....");
                progress.setCancelable(false);
                HashMap<String, String> params = new HashMap<String, String>();
                String webServer = "https://service-host.example/";
                String scriptUrl = "service/maids/pass/validate";
                String url =  webServer+scriptUrl;
                Intent intent = getIntent();
                String society = intent.getStringExtra("society_id");
                params.put("society_id", society);
                params.put("maid_qr_code", result);
                // Both values come from shared preferences and are a single space when never
                // stored.
                params.put("scan_location", readsLocationOfScan());
                params.put("scan_type", readScanType());
                AsyncHttpPost asyncHttpPost = new AsyncHttpPost(params);
                asyncHttpPost.delegate = CaptureActivity.this;
                asyncHttpPost.execute(url);
            } else if (scanTypeCode.equals("vehic")) {
                //vehicle qr code

                //check locally
                DatabaseHandler db = new DatabaseHandler(CaptureActivity.this);
                // A vehicle found in the local table is shown at once, with no network call.
                Visitor contact = db.getContactByQRCode(result);

                if (contact != null) {
                    //start ResultScanVehicle activity and display the result of verification coming from local database
                    Intent intent10 = new Intent(CaptureActivity.this, ResultScanVehicle.class);
                    // sending data to new activity
                    intent10.putExtra("registration_no", contact.getRegisrationNo());
                    intent10.putExtra("qr_code", result);
                    intent10.putExtra("name", contact.getName());
                    intent10.putExtra("address", contact.getAddress());
                    intent10.putExtra("society_id", societyId);
                    intent10.putExtra("scan_location", readsLocationOfScan());
                    // Marks the result as coming from the local table rather than the server.
                    intent10.putExtra("scan_local", "true");
                    intent10.putExtra("scan_type", readScanType());
                    startActivity(intent10);
                    finish();

                } else {
                    //show progress dialog
                    progress = new SpotsDialog(CaptureActivity.this, R.style.BallsDialog);
                    progress.show();
                    progress.setMessage("Validating....");
                    progress.setCancelable(false);
                    HashMap<String, String> params = new HashMap<String, String>();
                    String webServer = "https://service-host.example/";
                    String scriptUrl = "service/resident/vehicle/entry/validate";

                    String url = webServer + scriptUrl;

                    Intent intent = getIntent();
                    String society = intent.getStringExtra("society_id");
                    params.put("society_id", society);
                    params.put("qr_code", result);
                    params.put("scan_location", readsLocationOfScan());
                    params.put("scan_type", readScanType());
                    AsyncHttpPost asyncHttpPost = new AsyncHttpPost(params);
                    asyncHttpPost.delegate = CaptureActivity.this;
                    asyncHttpPost.execute(url);
                    // Set after execute, so processFinish treats the reply as a server vehicle
                    // check.
                    pendingAction = "verify_at_server";
                }
            } else {
                //guest qr code
                progress = new SpotsDialog(CaptureActivity.this, R.style.BallsDialog);
                progress.show();
                progress.setMessage("Validating....");
                progress.setCancelable(false);
                HashMap<String, String> params = new HashMap<>();
                String webServer = "https://service-host.example/";
                String scriptUrl = "service/guest/validate";
                String url =  webServer+scriptUrl;
                Intent intent = getIntent();
                String society = intent.getStringExtra("society_id");
                params.put("society_id", society);
                // For guest codes the whole decoded text is sent as the visit id.
                params.put("visit_id", result);
                params.put("scan_location", readsLocationOfScan());
                params.put("scan_type", readScanType());
                AsyncHttpPost asyncHttpPost = new AsyncHttpPost(params);
                asyncHttpPost.delegate = CaptureActivity.this;
                asyncHttpPost.execute(url);
                pendingAction = "guest_validate";
            }
        }
    }

    /**
     * Key used for the decoded text in the result intent; it is never assigned in this class.
     */
    public static String PUBLIC_STATIC_STRING_IDENTIFIER;


    @Override
    public void processFinish(String output) {
        // The dialog is dismissed for every reply, including background list refreshes.
        progress.dismiss();
        if (output != null) {
            Intent intent2;
            // Server vehicle check: it shows ResultScanVehicle with the reply and also starts a
            // list refresh.
            if (this.pendingAction.equals("verify_at_server")) {
                intent2 = new Intent(this, ResultScanVehicle.class);
                //after the individual vehicle is verified fetch the updated list to local db
                getLatestDataIntoClient(societyId);
                intent2.putExtra("output", output);
            } else if (this.pendingAction.equals("list")) {
                // A list reply only updates the local table; it returns early, so no screen is
                // opened and the activity is not finished.
                addDataToDatabase(output);
                return;
            } else if (this.pendingAction.equals("guest_validate")) {
                intent2 = new Intent(this, ResultScanGuest.class);
                intent2.putExtra("output", output);
            } else {
                // Reached when pendingAction is empty, as after a maid pass check, so the scan
                // prefix decides the screen.
                if (!this.scanTypeCode.equals("[maid")) {
                    if (this.scanTypeCode.equals("vehic")) {
                        //qr code was vehicle qr code
                        Intent intent23 = new Intent(this, ResultScanVehicle.class);
                        intent23.putExtra("output", output);
                        intent23.putExtra("scan_location", readsLocationOfScan());
                        intent23.putExtra("scan_type", readScanType());
                        //refresh the local vehicle list
                        getLatestDataIntoClient(societyId);
                        return;
                    }
                    //not maid qr code and even not vehicle qr code
                    Intent intent24 = new Intent(this, AllowAccess.class);
                    intent24.putExtra("status", "success");
                    intent24.putExtra("society_id", societyId);
                    // For codes that are neither maid nor vehicle, the server reply itself is
                    // passed on as the entry or exit value.
                    intent24.putExtra("entry_or_exit", output);
                    intent24.putExtra("scan_location", readsLocationOfScan());
                    intent24.putExtra("scan_type", readScanType());
                    intent24.putExtra("service_type", "not_maid_not_vehicle");
                    startActivity(intent24);
                    finish();
                    return;
                }
                //qr code was maid qr code (Show maid details)
                intent2 = new Intent(this, ResultScanMaid.class);
                intent2.putExtra("output", output);
                intent2.putExtra("qr_code", this.qrCode);
            }
            // Extras shared by the vehicle, guest and maid result screens.
            intent2.putExtra("society_id", this.societyId);
            intent2.putExtra("scan_location", readsLocationOfScan());
            intent2.putExtra("scan_type", readScanType());
            startActivity(intent2);
        } else {
            // A failed list refresh is ignored and the existing local rows stay as they are.
            if (this.pendingAction.equals("list")) {
                //background list refresh failed, keep the current local data
                return;
            }
            //no data came back from the server
            //start deny access screen
            Intent intent12 = new Intent(this, DenyAccess.class);
            // A null reply on any validation path counts as denied access.
            intent12.putExtra("status", "denied");
            startActivity(intent12);
        }
        // Closes the scanner after a result or deny screen has been started.
        finish();
    }

    /**
     * Posts only the society id and routes the reply to addDataToDatabase through pendingAction.
     */
    public void getLatestDataIntoClient(String publicStr) {
        HashMap<String, String> params = new HashMap<>();
        String webServer = "https://service-host.example/";
        String scriptUrl = "service/resident/get_vehicle_list";

        String url = webServer + scriptUrl;

        params.put("society_id", publicStr);
        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(params);
        asyncHttpPost.delegate = CaptureActivity.this;
        asyncHttpPost.execute(url);
        pendingAction = "list";
    }

    /**
     * Replaces the whole local vehicle table with the server list under data.vehicle_details.
     */
    public void addDataToDatabase(String authData) {
        DatabaseHandler db = new DatabaseHandler(this);

        try {

            //extract elements from json table
            JSONObject jsonObject = null;
            jsonObject = new JSONObject(authData);
            jsonObject = jsonObject.getJSONObject("data");

            // Get the vehicle_details array
            JSONArray result = jsonObject.getJSONArray("vehicle_details");

            // All entries are parsed into this list before anything is deleted, so a malformed
            // reply leaves the old table in place.
            ArrayList<Visitor> visitors = new ArrayList<>();

            //loop through the array and collect each vehicle's info
            for (int i = 0; i < result.length(); ++i) {
                //get a child json object
                JSONObject userData = result.getJSONObject(i);

                //get individual User details into separate variables
                String user_regno = userData.getString("registration_no");
                // A missing key on any entry throws before the old data is deleted.
                String user_qrcode = userData.getString("qr_code");
                String user_name = userData.getString("name");
                String user_mobile = userData.getString("mobile");
                String user_address = userData.getString("address");

                visitors.add(new Visitor(user_qrcode, user_regno, user_name, user_mobile, user_address));

            }

            //delete old data and add new ones
            db.deleteAllContact();
            // The table was cleared just above, so an exception during these inserts leaves only
            // the rows added so far. An empty array leaves the table empty.
            for (Visitor visitor : visitors) {
                // Inserting Contacts
                Log.d("Insert: ", "Inserting ..");
                db.addContact(visitor);
            }

        } catch (Exception e) {
            // Parse and database errors are only logged, and the caller carries on.
            Log.e("dbError", "Error while writing to database");

        }
    }

    public String readScanType() {

        @SuppressLint("Recycle") SharedPreferences sharedPref = getSharedPreferences("scan_type", Context.MODE_PRIVATE);
        String homePortal = sharedPref.getString("scan_type", null);
        String theHomePortal = " ";
        // Returns the stored scan type, or a single space when none has been saved.
        if (homePortal != null) {
            theHomePortal = sharedPref.getString("scan_type", " ");
        }

        return theHomePortal;
    }

    /**
     * Returns the stored scan location, or a single space when none has been saved, in the same
     * way as readScanType.
     */
    public String readsLocationOfScan() {
        //read the location of scan location from shared preferences

        @SuppressLint("Recycle") SharedPreferences sharedPref = getSharedPreferences("location_of_scan", Context.MODE_PRIVATE);
        String locOfScan = sharedPref.getString("location_of_scan", null);
        String theLocOfScan = " ";
        if (locOfScan != null) {
            theLocOfScan = sharedPref.getString("location_of_scan", " ");
        }

        return theLocOfScan;
    }


}
