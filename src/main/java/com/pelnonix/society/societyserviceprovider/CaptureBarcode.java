/*
 * Runs a back-camera barcode scanner for site access and routes each decoded value by its content:
 * maid passes, vehicle tags, unknown-visitor passes and guest passes. The detector pipeline calls
 * onBarcodeDetected, which checks local SQLite stores, speaks a verdict, opens follow-up screens
 * or posts to the server through AsyncHttpPost. One activity serves several request kinds, so
 * pendingRequest tags the request in flight and processFinish dispatches the reply by that tag.
 * The reply may then be logged offline, refresh the local maid list, or message the resident. Scan
 * mode, location and other settings come from SharedPreferences files, each named after its key.
 */
package com.pelnonix.society.societyserviceprovider;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.snackbar.Snackbar;
import com.pelnonix.society.societyserviceprovider.ui.camera.CameraSource;
import com.pelnonix.society.societyserviceprovider.ui.camera.CameraSourcePreview;
import com.pelnonix.society.societyserviceprovider.ui.camera.GraphicOverlay;

import dmax.dialog.SpotsDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for the multi-tracker app.  This app detects barcodes and displays the value with the
 * rear facing camera. During detection overlay graphics are drawn to indicate the position,
 * size, and ID of each barcode.
 */
public class CaptureBarcode extends AppCompatActivity implements BarcodeGraphicTracker.BarcodeUpdateListener, AsyncResponse, AsyncBitmapResponse
{
    private SpotsDialog progress;

    /**
     * Log tag used by the camera, permission and detector messages in this activity.
     */
    private static final String TAG = "Barcode-reader";

    // intent request code to handle updating play services if needed.
    private static final int RC_HANDLE_GMS = 9001;

    // permission request codes need to be < 256
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    // constants used to pass extra data in the intent
    public static final String AutoFocus = "AutoFocus";
    /**
     * Intent extra key read in onCreate and in onRequestPermissionsResult. When present, its value
     * overrides the torch default, which in onCreate depends on the hour and in the permission
     * callback is always off.
     */
    public static final String UseFlash = "UseFlash";
    /**
     * Extra key under which onTap returns the chosen Barcode to the calling activity through
     * setResult, just before the scanner finishes.
     */
    public static final String BarcodeObject = "Barcode";

    /**
     * Built by createCameraSource only while camera permission is held, so it stays null until
     * then. startCameraSource skips a null source, and on a failed start it releases the source
     * and sets it back to null. onScaleEnd zooms through it.
     */
    private CameraSource mCameraSource;
    private CameraSourcePreview mPreview;
    /**
     * Overlay the tracker factory draws on. onTap reads its graphics, its position on screen and
     * its scale factors to map a screen tap back to a barcode in preview-frame coordinates.
     */
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;

    // helper objects for detecting taps and pinches.
    private ScaleGestureDetector scaleGestureDetector;
    private GestureDetector gestureDetector;
    /**
     * Speech engine that announces scan verdicts on Lollipop and newer; older devices play bundled
     * sounds instead. It is created in onCreate and shut down in onDestroy.
     */
    private TextToSpeech tts;



    /**
     * Society id from the launch intent. It is sent with every server request built here and
     * forwarded to the follow-up screens.
     */
    String societyId = null;
    String maidQr = null;
    /**
     * Display value of the latest detected barcode, kept in a field because it is read after
     * onBarcodeDetected returns. It becomes visit_id for unknown-visitor requests and qr_code for
     * verifyAtAccessPoints.
     */
    String scannedValue = null;
    /**
     * Tag of the server request in flight, set before each AsyncHttpPost is executed and read by
     * processFinish to route the reply. Only one tag is held, so a reply is handled under
     * whichever tag was set last. It starts null.
     */
    String pendingRequest = null;
    /**
     * Timestamp stored with the local maid record when that row was inserted. processFinish
     * compares it with the current time to judge how old the local maid list is.
     */
    String lastUpdateTs = null;


    /**
     * Details of the last maid pass found in the local store, read by MaidScanResultScreen and by
     * the offline log written when the server gives no reply. cardNo is copied only on the
     * automatic granted path. maidAccessStatus holds ACCESS_GRANTED or ACCESS_DENIED.
     */
    String maidName = null;
    String maidAccessStatus = null;
    String cardNo = null;
    String maidPicUrl = null;
    String worksAt = null;
    /**
     * Visit kind, replaced in onCreate by the "type" extra, which is null when absent. It selects
     * which unknown-visitor request onBarcodeDetected posts.
     */
    String visitType ="na";
    /**
     * Visitor details start as a single space. When an unknown-visitor pass is posted,
     * onBarcodeDetected copies them from the intent's data map, and sendEntryAlert builds the
     * resident message from them after the server replies.
     */
    String vehicleTypeLabel = " ";
    String vehicleType =" ";
    String guestType = " ";
    String residentMobile = " ";
    String scanLocation = " ";
    String vendorName = " ";
    String guestMobile = " ";
    String vehicleRegNo = " ";
    String approvalState = " ";
    /**
     * Id of the visitor photo, or "NA" or null when there is none. When it is set, sendWhatsApp
     * downloads the photo before sharing, and AsyncSecurityUpdate includes the id in its JSON.
     */
    String photoUuid = "NA";

    /**
     * Cleared when an unknown-visitor request is posted and set again when its reply, or the lack
     * of one, is handled. While it is clear, repeat detections of a pass are ignored.
     */
    boolean scanEnabled = true;
    // whether the current scan should be processed
    Boolean shouldProcess = true;

    /**
     * Set by sendWhatsApp and read back by getBitmap once the photo download completes. The share
     * intent can only be built after the bitmap arrives, so the target number and the message text
     * wait here.
     */
    PackageManager packageManager = null;
    Intent whatsAppIntent = null;
    String phoneNumber = null;
    Uri imageUri = null;
    String messageText = null;




    /**
     * Initializes the UI and creates the detector pipeline.
     */
    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.barcode_capture);


        // Views are looked up right after setContentView. The overlay must exist before
        // createCameraSource runs below, because the tracker factory draws on it.
        mPreview = (CameraSourcePreview) findViewById(R.id.preview);
        mGraphicOverlay = (GraphicOverlay<BarcodeGraphic>) findViewById(R.id.graphicOverlay);
        // read parameters from the intent used to launch the activity.
        boolean autoFocus = getIntent().getBooleanExtra(AutoFocus, true);

        // Hour of day in 24-hour form; for example, a time of 18:05 gives "18".
        SimpleDateFormat sdf = new SimpleDateFormat("HH");
        Date currentTime = Calendar.getInstance().getTime();
        String currentHour = sdf.format(currentTime);

        boolean useFlash = true;


        // Hours 7 to 17 inclusive count as daytime, with the torch off by default; 17:45 gives
        // false and 18:05 gives true. In both branches a UseFlash extra, when present, overrides
        // that default.
        if( Integer.parseInt(currentHour) <= 17 && Integer.parseInt(currentHour) >= 7)
        {
            // don't use flash during the day
            useFlash = false;
            useFlash = getIntent().getBooleanExtra(UseFlash, useFlash);
        }
        else
        {
            // use flash
            useFlash = getIntent().getBooleanExtra(UseFlash, useFlash);
        }


        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // The camera source is built now only if permission is already held. Otherwise
        // requestCameraPermission asks for it, and onRequestPermissionsResult builds the source
        // once the user grants it.
        if (rc == PackageManager.PERMISSION_GRANTED) {
            createCameraSource(autoFocus, useFlash);
        } else {
            requestCameraPermission();
        }

        // Both detectors are fed from onTouchEvent: a single tap picks a barcode through onTap,
        // and the end of a pinch zooms the camera through ScaleListener.
        gestureDetector = new GestureDetector(this, new CaptureGestureListener());
        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());


        Intent intent = getIntent();
        this.societyId = intent.getStringExtra("society_id");

        try
        {
            // getStringExtra returns null rather than throwing when the extra is absent, so a
            // missing "type" replaces the "na" default with null.
            visitType = intent.getStringExtra("type");
        }
        catch(Exception ex)
        {

        }

        try
        {
           // A missing "photo_uuid" likewise becomes null. sendEntryAlert and sendWhatsApp test
           // for both null and "NA" before treating the id as a photo.
           photoUuid = intent.getStringExtra("photo_uuid");

        }
        catch(Exception ex)
        {
            // nothing to do
        }

        // The language is set only after the engine reports a successful start. On failure only a
        // log line is written, and later speak calls still go to the engine.
        TextToSpeech.OnInitListener onInitListener = new TextToSpeech.OnInitListener()
        {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    Log.d("OnInitListener", "Text to speech engine started successfully.");
                    tts.setLanguage(new Locale("en", "IN"));
                } else {
                    Log.d("OnInitListener", "Error starting the text to speech engine.");
                }
            }
        };
        // Built on the application context and shut down in onDestroy.
        tts = new TextToSpeech(this.getApplicationContext(), onInitListener);




    }
    /**
     * Local time as "yyyy-MM-dd HH:mm:ss". The two difference helpers parse this same pattern, and
     * these strings are stored in preferences and in local maid rows.
     */
    private String getDateTime()
    {
        // get date time in custom format
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date());
    }
    /**
     * Parses both timestamps with the getDateTime pattern and returns the elapsed time in whole
     * minutes, truncated. For a gap of 200 minutes 30 seconds, diff is 12,030,000 ms. The debug
     * prints then show 30 seconds, 20 minutes and 3 hours, and the method returns 200. An end
     * before the start gives a negative count.
     */
    private long getDateTimeDiffInMins(String startDateTs, String endDateTs)
    {
        String dateStart = startDateTs;
        String dateStop = endDateTs;

        //HH converts hour in 24 hours format (0-23), day calculation
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date d1 = null;
        Date d2 = null;
        long diffSeconds = 0;

        try
        {
            d1 = format.parse(dateStart);
            d2 = format.parse(dateStop);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        //in milliseconds
        long diff = d2.getTime() - d1.getTime();

        // Seconds, minutes and hours here feed only the debug prints. The returned value comes
        // straight from the raw millisecond difference.
        diffSeconds = (diff / 1000) % 60;
        long diffMinutes = (diff / (60 * 1000)) % 60;
        long diffHours = diff / (60 * 60 * 1000);

        System.out.println("Time in seconds: " + diffSeconds + " seconds.");
        System.out.println("Time in minutes: " + diffMinutes + " minutes.");
        System.out.println("Time in hours: " + diffHours + " hours.");

        // total elapsed minutes
        return  diff / (60 * 1000);
    }

    /**
     * Parses like getDateTimeDiffInMins but returns whole elapsed seconds. onBarcodeDetected uses
     * it with the stored scan timestamp as start and the current time as end.
     */
    private long getDateTimeDiffInSecs(String startDateTs, String endDateTs)
    {
        String dateStart = startDateTs;
        String dateStop = endDateTs;

        //HH converts hour in 24 hours format (0-23), day calculation
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date d1 = null;
        Date d2 = null;
        long diffSeconds = 0;

        try
        {
            d1 = format.parse(dateStart);
            d2 = format.parse(dateStop);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        //in milliseconds
        long diff = d2.getTime() - d1.getTime();

        diffSeconds = (diff / 1000) % 60;
        long diffMinutes = (diff / (60 * 1000)) % 60;
        long diffHours = diff / (60 * 60 * 1000);

        System.out.println("Time in seconds: " + diffSeconds + " seconds.");
        System.out.println("Time in minutes: " + diffMinutes + " minutes.");
        System.out.println("Time in hours: " + diffHours + " hours.");

        // Integer division drops the milliseconds, so a gap of 5,900 ms returns 5, which still
        // falls inside the 5-second duplicate window in onBarcodeDetected.
        return  diff / 1000;
    }


    /**
     * Handles the requesting of the camera permission.  This includes
     * showing a "Snackbar" message of why the permission is needed then
     * sending the request.
     */
    private void requestCameraPermission() {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // When the platform says no rationale is needed, the system dialog is shown at once.
        // Otherwise a snackbar explains first, and either its action or a tap on the top layout
        // sends the request.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }

        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions,
                        RC_HANDLE_CAMERA_PERM);
            }
        };

        // The whole top layout gets the same listener, so any tap on the screen starts the
        // permission request, not only the snackbar action.
        findViewById(R.id.topLayout).setOnClickListener(listener);
        Snackbar.make(mGraphicOverlay, R.string.permission_camera_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();
    }

    @SuppressLint("InlinedApi")
    private void createCameraSource(boolean autoFocus, boolean useFlash) {
        Context context = getApplicationContext();

        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // is set to receive the barcode detection results, track the barcodes, and maintain
        // graphics for each barcode on screen.  The factory is used by the multi-processor to
        // create a separate tracker instance for each barcode.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).build();
        // The factory receives this activity as its listener, which is how detections reach
        // onBarcodeDetected. The multi-processor asks the factory for a new tracker for each
        // barcode it starts tracking.
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(mGraphicOverlay, this);
        barcodeDetector.setProcessor(
                new MultiProcessor.Builder<>(barcodeFactory).build());

        if (!barcodeDetector.isOperational()) {
            // Note: The first time that an app using the barcode or face API is installed on a
            // device, GMS will download a native libraries to the device in order to do detection.
            // Usually this completes before the app is run for the first time.  But if that
            // download has not yet completed, then the above call will not detect any barcodes
            // and/or faces.
            //
            // isOperational() can be used to check if the required native libraries are currently
            // available.  The detectors will automatically become operational once the library
            // downloads complete on device.
            Log.w(TAG, "Detector dependencies are not yet available.");

            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver returns the current sticky intent for the filter. A
            // non-null result therefore means the low-storage broadcast is active, and the
            // detector's native library may not be fetched.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
                Log.w(TAG, getString(R.string.low_storage_error));
            }
        }

        // Creates and starts the camera.  Note that this uses a higher resolution in comparison
        // to other detection examples to enable the barcode detector to detect small barcodes
        // at long distances.
        CameraSource.Builder builder = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f);

        // make sure that auto focus is an available option
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder = builder.setFocusMode(
                    autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);
        }

        // Torch mode keeps the light on for the whole preview. It is requested only when useFlash
        // came out true in onCreate or in the permission callback.
        mCameraSource = builder
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .build();
    }

    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Starts the preview with the source built earlier. If there is no source yet,
        // startCameraSource skips the camera start.
        startCameraSource();
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mPreview != null) {
            // Only the preview is stopped; the source is kept, so onResume can start it again
            // without rebuilding the detector.
            mPreview.stop();
        }
    }

    /**
     * Releases the resources associated with the camera source, the associated detectors, and the
     * rest of the processing pipeline.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPreview != null) {
            mPreview.release();
        }
        if (tts != null) {
            tts.shutdown();
        }
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results for any other request code go to the superclass untouched.
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array means the request was interrupted. It falls through to the failure
        // dialog, the same as a denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            // we have permission, so create the camerasource
            boolean autoFocus = getIntent().getBooleanExtra(AutoFocus,true);
            boolean useFlash = getIntent().getBooleanExtra(UseFlash, false);
            createCameraSource(autoFocus, useFlash);
            return;
        }

        Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        // Every permission failure ends in this dialog. Pressing OK finishes the activity, since
        // the scanner has no camera to work with.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Multitracker sample")
                .setMessage(R.string.no_camera_permission)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    //==============================================================================================
    // Camera Source Preview
    //==============================================================================================

    /**
     * Starts or restarts the camera source, if it exists.  If the camera source doesn't exist yet
     * (e.g., because onResume was called before the camera source was created), this will be called
     * again when the camera source is created.
     */
    private void startCameraSource() {

        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // A missing or outdated Play services install shows the platform's resolution dialog. The
        // code still goes on to try starting the camera.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        // The preview is started with both the source and the overlay, so the drawn graphics match
        // the camera frames. On IOException the source is released and dropped, leaving it null
        // for later calls.
        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    //==============================================================================================
    // Touch Event
    //==============================================================================================

    /**
     * onTap returns the tapped barcode, if any, to the calling activity.
     *
     * @param rawX - the raw position of the tap
     * @param rawY - the raw position of the tap.
     * @return true if the tap was on a barcode, false otherwise.
     */
    private boolean onTap(float rawX, float rawY)
    {
        // Find tap point in preview frame coordinates.
        int[] location = new int[2];
        // Raw tap coordinates are relative to the screen. Subtracting the overlay's on-screen
        // position and dividing by its scale factors gives preview-frame pixels. With the overlay
        // at screen x 100 and a width factor of 2, a tap at raw x 700 maps to frame x 300.
        mGraphicOverlay.getLocationOnScreen(location);
        float x = (rawX - location[0]) / mGraphicOverlay.getWidthScaleFactor();
        float y = (rawY - location[1]) / mGraphicOverlay.getHeightScaleFactor();

        // Find the barcode whose center is closest to the tapped point.
        Barcode best = null;
        float bestDistance = Float.MAX_VALUE;
        // A tap inside a bounding box wins at once. Otherwise the barcode whose box centre is
        // nearest to the tap wins.
        for (BarcodeGraphic graphic : mGraphicOverlay.getGraphics())
        {
            Barcode barcode = graphic.getBarcode();
            if (barcode.getBoundingBox().contains((int) x, (int) y)) {
                // Exact hit, no need to keep looking.
                best = barcode;
                break;
            }
            float dx = x - barcode.getBoundingBox().centerX();
            float dy = y - barcode.getBoundingBox().centerY();
            // Squared distances sort in the same order as true distances, so no square root is
            // needed for the comparison.
            float distance = (dx * dx) + (dy * dy);  // actually squared distance
            if (distance < bestDistance) {
                best = barcode;
                bestDistance = distance;
            }
        }

        // Any barcode on the overlay becomes the result, even one far from the tap. Only an empty
        // overlay returns false, which lets the gesture listener fall back to default handling.
        if (best != null)
        {
            Intent data = new Intent();
            data.putExtra(BarcodeObject, best);
            // The chosen barcode goes back to the activity that started this one, and the scanner
            // closes.
            setResult(CommonStatusCodes.SUCCESS, data);
            finish();
            return true;
        }
        return false;
    }

    /**
     * @return the stored automatic scan setting, or " " if none is stored
     */
    public String readIfAutomatic()
    {
        // Holds the scan mode. Throughout the class only the exact value "Automatic" enables
        // automatic behaviour: repeats are filtered, maid scans stay on the scanner, and guest
        // scans keep it open.
        String rVal = " ";
        // The read helpers here all use a preferences file named like the key they read. A missing
        // key leaves the single-space default, which callers treat as "not set".
        SharedPreferences sf = this.getSharedPreferences("button_auto", Context.MODE_PRIVATE);
        if(sf.getString("button_auto", null)!=null)
        {
            rVal = sf.getString("button_auto"," ");
        }
        return rVal;
    }
    public String readLastReadBarcodeInSP()
    {
        String rVal = " ";
        // Last barcode value accepted in automatic mode, written by writeLastReadBarcodeInSP and
        // compared against new detections to drop repeats.
        SharedPreferences sf = this.getSharedPreferences("bcode", Context.MODE_PRIVATE);
        if(sf.getString("bcode", null)!=null)
        {
            rVal = sf.getString("bcode"," ");
        }
        return rVal;
    }
    public String readLastReadBarcodeTSInSP()
    {
        String rVal = " ";
        // Time of the last scan accepted in automatic mode. A single space means no scan has been
        // stored yet, and onBarcodeDetected then accepts the detection outright.
        SharedPreferences sf = this.getSharedPreferences("bcode_dttime", Context.MODE_PRIVATE);
        if(sf.getString("bcode_dttime", null)!=null)
        {
            rVal = sf.getString("bcode_dttime"," ");
        }
        return rVal;
    }
    public String readScanType()
    {
        String rVal = " ";
        // Configured scan type, sent to the server and in security updates. The stored value
        // "Entry_Exit" makes the manual maid path work out Entry or Exit from the pressed button.
        SharedPreferences sf = this.getSharedPreferences("scan_type", Context.MODE_PRIVATE);
        if(sf.getString("scan_type", null)!=null)
        {
            rVal = sf.getString("scan_type"," ");
        }
        return rVal;
    }
    public String readsLocationOfScan()
    {
        String rVal = " ";
        // Scan location, sent to the server with maid, access point and exit requests and passed
        // to the vehicle result screen.
        SharedPreferences sf = this.getSharedPreferences("location_of_scan", Context.MODE_PRIVATE);
        if(sf.getString("location_of_scan", null)!=null)
        {
            rVal = sf.getString("location_of_scan"," ");
        }
        return rVal;
    }
    public String readsMaidPicCaptureEnablement()
    {
        String rVal = " ";
        // Only the exact value "ENABLED" makes the security update ask for a picture; any other
        // value, including the default, sends "no".
        SharedPreferences sf = this.getSharedPreferences("send_maid_pics_to_residents", Context.MODE_PRIVATE);
        if(sf.getString("send_maid_pics_to_residents", null)!=null)
        {
            rVal = sf.getString("send_maid_pics_to_residents"," ");
        }
        return rVal;
    }
    public String readsSelectedSocietyName()
    {
        String rVal = " ";
        // Society name that closes every resident entry message built in sendEntryAlert.
        SharedPreferences sf = this.getSharedPreferences("selected_society_name", Context.MODE_PRIVATE);
        if(sf.getString("selected_society_name", null)!=null)
        {
            rVal = sf.getString("selected_society_name"," ");
        }
        return rVal;
    }
    public void   writeLastReadBarcodeInSP(String qrcode)
    {
        // commit writes synchronously, so the value is saved before the next detection reads it
        // back for the duplicate check.
        SharedPreferences lastScannderBarcode = this.getSharedPreferences("bcode", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = lastScannderBarcode.edit();
        edit.putString("bcode",qrcode);
        edit.commit();
    }
    public void   writeLastReadBarcodeTSInSP()
    {
        // Stored in getDateTime's pattern so that getDateTimeDiffInSecs can parse it later.
        String ts = this.getDateTime();
        SharedPreferences lastScannderBarcodeTS = this.getSharedPreferences("bcode_dttime", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit1 = lastScannderBarcodeTS.edit();
        edit1.putString("bcode_dttime",ts);
        edit1.commit();
    }

    /**
     * refresh status of each qr code that is in the database
     */
    public void refreshStatusofSQLLite(String societyId)
    {


        // Asks the server for the society's full maid list. processFinish, under the "refresh"
        // tag, then replaces all local maid rows with the reply.
        HashMap<String, String> postDataParams = new HashMap<String, String>();
        String URL = "https://gatekeeper.example/" + "service/resident/get_maid_list";
        postDataParams.put("society_id",societyId);

        AsyncHttpPost f = new AsyncHttpPost(postDataParams);
        f.delegate = CaptureBarcode.this;
        // The tag is set before execute so processFinish can tell this reply apart from a scan log
        // reply.
        this.pendingRequest = "refresh";
        f.execute(URL);

    }
    public void MaidScanResultScreen(String status)
    {
        // Sends the fields copied from the local maid record, plus the launch button and the given
        // status, to the result screen, then closes the scanner. Callers must fill those fields
        // before calling.
        String buttonPressed = getIntent().getStringExtra("button");
        Intent i = new Intent(CaptureBarcode.this, MaidResultScreen.class);
        i.putExtra("qr_code",this.maidQr);
        i.putExtra("society_id",this.societyId);
        i.putExtra("button",buttonPressed);
        i.putExtra("works_at",this.worksAt);
        i.putExtra("maid_pic_url",this.maidPicUrl);
        i.putExtra("maid_name",this.maidName);
        i.putExtra("last_update_ts",this.lastUpdateTs);
        i.putExtra("status",status);
        startActivity(i);
        finish();
    }
    void validateMaidPass(String maidQr)
    {

        HashMap<String, String> postDataParams = new HashMap<String, String>();
        String URL = "https://gatekeeper.example/" + "service/maids/pass/validate";
        // automatic_scan_flag tells the server which mode produced the scan: "yes" only for the
        // exact "Automatic" setting, "no" otherwise.
        if(readIfAutomatic().equals("Automatic"))postDataParams.put("automatic_scan_flag", "yes");
        else postDataParams.put("automatic_scan_flag", "no");

        postDataParams.put("society_id",societyId);
        postDataParams.put("maid_qr_code",maidQr);
        postDataParams.put("scan_location",readsLocationOfScan());
        postDataParams.put("scan_type",readScanType());

        AsyncHttpPost f = new AsyncHttpPost(postDataParams);
        f.delegate = CaptureBarcode.this;
        // Under this tag a reply can start a maid list refresh, while a missing reply is written
        // to the offline log store with the maid fields set before this call.
        this.pendingRequest = "log_at_server";
        f.execute(URL);

    }

    void verifyAtAccessPoints()
    {
        // Cleared here and set back to true in processFinish under the guest_enquire tag, both
        // when a reply arrives and when none does.
        this.shouldProcess = false;
        HashMap<String, String> postDataParams = new HashMap<String, String>();
        String URL = "https://gatekeeper.example/" + "services/karyakarta/pedestrian/qr/verify_at_access_points";

        postDataParams.put("society_id",societyId);
        postDataParams.put("qr_code",this.scannedValue);
        postDataParams.put("scan_location",readsLocationOfScan());
        postDataParams.put("scan_type",readScanType());
        // A reply opens the AccessGranted screen; no reply opens DenyAccess. In both cases the
        // scanner then finishes.
        this.pendingRequest = "guest_enquire";
        AsyncHttpPost f = new AsyncHttpPost(postDataParams);
        f.delegate = CaptureBarcode.this;
        f.execute(URL);

    }

    /**
     * Builds the resident's entry message for the given reply kind and hands it to sendWhatsApp
     * with residentMobile. Its fields come from the visitor data copied in onBarcodeDetected. An
     * exception inside each message block is swallowed, so processFinish still goes on to
     * re-enable scanning and finish.
     */
    void sendEntryAlert(String logFrom)
    {

        if(logFrom.equals("vendors"))
        {
            // Entry time uses the device's default date-time format and locale.
            String entryTime = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

            // For vendors the label is written to the vehicleTypeLabel field. An unknown vehicle
            // type shows the literal text "vehicle_type".
            if(this.vehicleType.equals("car")) { this.vehicleTypeLabel = "4 Wheeler";}
            else if (this.vehicleType.equals("motorcycle")) {this.vehicleTypeLabel = "2 Wheeler"; }
            else if(this.vehicleType.equals("walk")) {this.vehicleTypeLabel = "Walking(without any vehicle)";}
            else {this.vehicleTypeLabel = "vehicle_type";}
            // Known guest types get a readable label; any other type is shown as received.
            String guestTypeStr = guestType;
            if(guestType.equals("private")){guestTypeStr = "Private - Visitor";}
            else if(guestType.equals("delivery")) {guestTypeStr = "Home - Delivery";}
            else if(guestType.equals("cabs")) {guestTypeStr = "Cab Service";}

            // Walking vendors get a message without the vehicle number line. Vendor messages
            // always state PRE_APPROVED_VENDOR rather than the approvalState field.
            boolean walking = vehicleType.equals("walk");
            try
            {
                String message = "";
                if(walking)
                {
                    // The text does not depend on the photo id; whether a photo goes with it is
                    // decided later in sendWhatsApp.
                    if(photoUuid != null && !photoUuid.equals("NA"))
                    {
                        message = "  Gatekeeper Entry Alert\n" +
                                "(https://www.gatekeeper.example) \n\n" +
                                "Time of Entry: "+entryTime+"\n"+
                                "Approval State: PRE_APPROVED_VENDOR\n" +
                                "Guest Type: "+guestTypeStr+"\n"+
                                "Vendor: "+vendorName+"\n"+
                                "Location: "+scanLocation+"\n"+
                                "Vehicle Type: "+vehicleTypeLabel+"\n" +
                                "Mobile Number: "+guestMobile+"\n\n"+
                                "If this is not as expected, please call back at this number.\n\n"+
                                "Regards,\n"+
                                "Security Team,\n"+readsSelectedSocietyName();


                    }
                    else
                    {
                        message       = "  Gatekeeper Entry Alert\n" +
                                "(https://www.gatekeeper.example) \n\n" +
                                "Time of Entry: "+entryTime+"\n"+
                                "Approval State: PRE_APPROVED_VENDOR\n" +
                                "Guest Type: "+guestTypeStr+"\n"+
                                "Vendor: "+vendorName+"\n"+
                                "Location: "+scanLocation+"\n"+
                                "Vehicle Type: "+vehicleTypeLabel+"\n" +
                                "Mobile Number: "+guestMobile+"\n\n"+
                                "If this is not as expected, please call back at this number.\n\n"+
                                "Regards,\n"+
                                "Security Team,\n"+readsSelectedSocietyName();

                    }

                }
                else
                {

                    if(photoUuid != null && !photoUuid.equals("NA"))
                    {
                        message = "  Gatekeeper Entry Alert\n" +
                                "(https://www.gatekeeper.example) \n\n" +
                                "Time of Entry: "+entryTime+"\n"+
                                "Guest Type: "+guestTypeStr+"\n"+
                                "Vendor Name: "+vendorName+"\n"+
                                "Location: "+scanLocation+"\n"+
                                "Approval State: PRE_APPROVED_VENDOR\n" +
                                "Vehicle Type: "+vehicleTypeLabel+"\n" +
                                "Mobile Number: "+guestMobile+"\n"+
                                "Vehicle Number(last 4 digits): "+vehicleRegNo+"\n\n"+
                                "If this is not as expected, please call back at this number.\n\n"+
                                "Regards,\n"+
                                "Security Team,\n"+readsSelectedSocietyName();
                    }
                    else
                    {

                        message       = "  Gatekeeper Entry Alert\n" +
                                "(https://www.gatekeeper.example) \n\n" +
                                "Time of Entry: "+entryTime+"\n"+
                                "Guest Type: "+guestTypeStr+"\n"+
                                "Vendor Name: "+vendorName+"\n"+
                                "Location: "+scanLocation+"\n"+
                                "Approval State: PRE_APPROVED_VENDOR\n" +
                                "Vehicle Type: "+vehicleTypeLabel+"\n" +
                                "Mobile Number: "+guestMobile+"\n"+
                                "Vehicle Number(last 4 digits): "+vehicleRegNo+"\n\n"+
                                "If this is not as expected, please call back at this number.\n\n"+
                                "Regards,\n"+
                                "Security Team,\n"+readsSelectedSocietyName();

                    }
                }

                // When a photo id is set, this call only starts the photo download, and the
                // message is shared later from getBitmap.
                sendWhatsApp(this.residentMobile,message);

            }
            catch (Exception ex)
            {

            }

        }
        else if(logFrom.equals("others"))
        {
            // Here a local vehicleTypeLabel hides the field, so the field keeps whatever the
            // vendor path last stored.
            String entryTime = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

            String vehicleTypeLabel = "";
            if(this.vehicleType.equals("car")) { vehicleTypeLabel = "4 Wheeler";}
            else if (this.vehicleType.equals("motorcycle")) {vehicleTypeLabel = "2 Wheeler"; }
            else if(this.vehicleType.equals("walk")) {vehicleTypeLabel = "Walking(without any vehicle)";}
            else {vehicleTypeLabel = "vehicle_type";}
            String guestTypeStr = guestType;
            if(guestType.equals("private")){guestTypeStr = "Private - Visitor";}
            else if(guestType.equals("delivery")) {guestTypeStr = "Home - Delivery";}
            else if(guestType.equals("cabs")) {guestTypeStr = "Cab Service";}

            // private visitors arriving by car or motorcycle get a separate message
            if(!guestType.equals("private") || (!vehicleType.equals("car") && !vehicleType.equals("motorcycle")))
            {
                // Walking visitors get no vehicle number line. The others show the last four
                // digits of the registration, and both show approvalState as received.
                boolean walking = vehicleType.equals("walk");
                try
                {
                    String message = "";
                    if(walking)
                    {
                        if(photoUuid != null && !photoUuid.equals("NA"))
                        {
                            message = "  Gatekeeper Entry Alert\n" +
                                    "(https://www.gatekeeper.example) \n\n" +
                                    "Time of Entry: "+entryTime+"\n"+
                                    "Approval State: "+this.approvalState+"\n" +
                                    "Guest Type: "+guestTypeStr+"\n"+
                                    "Location: "+scanLocation+"\n"+
                                    "Vehicle Type: "+vehicleTypeLabel+"\n" +
                                    "Mobile Number: "+guestMobile+"\n\n"+
                                    "If this is not as expected, please call back at this number.\n\n"+
                                    "Regards,\n"+
                                    "Security Team,\n"+readsSelectedSocietyName();


                        }
                        else
                        {
                            message       = "  Gatekeeper Entry Alert\n" +
                                    "(https://www.gatekeeper.example) \n\n" +
                                    "Time of Entry: "+entryTime+"\n"+
                                    "Approval State: "+this.approvalState+"\n" +
                                    "Guest Type: "+guestTypeStr+"\n"+
                                    "Location: "+scanLocation+"\n"+
                                    "Vehicle Type: "+vehicleTypeLabel+"\n" +
                                    "Mobile Number: "+guestMobile+"\n\n"+
                                    "If this is not as expected, please call back at this number.\n\n"+
                                    "Regards,\n"+
                                    "Security Team,\n"+readsSelectedSocietyName();

                        }

                    }
                    else
                    {

                        if(photoUuid != null && !photoUuid.equals("NA"))
                        {
                            message = "  Gatekeeper Entry Alert\n" +
                                    "(https://www.gatekeeper.example) \n\n" +
                                    "Time of Entry: "+entryTime+"\n"+
                                    "Guest Type: "+guestTypeStr+"\n"+
                                    "Location: "+scanLocation+"\n"+
                                    "Approval State: "+this.approvalState+"\n" +
                                    "Vehicle Type: "+vehicleTypeLabel+"\n" +
                                    "Mobile Number: "+guestMobile+"\n"+
                                    "Vehicle Number(last 4 digits): "+vehicleRegNo+"\n\n"+
                                    "If this is not as expected, please call back at this number.\n\n"+
                                    "Regards,\n"+
                                    "Security Team,\n"+readsSelectedSocietyName();
                        }
                        else
                        {

                            message       = "  Gatekeeper Entry Alert\n" +
                                    "(https://www.gatekeeper.example) \n\n" +
                                    "Time of Entry: "+entryTime+"\n"+
                                    "Guest Type: "+guestTypeStr+"\n"+
                                    "Location: "+scanLocation+"\n"+
                                    "Approval State: "+this.approvalState+"\n" +
                                    "Vehicle Type: "+vehicleTypeLabel+"\n" +
                                    "Mobile Number: "+guestMobile+"\n"+
                                    "Vehicle Number(last 4 digits): "+vehicleRegNo+"\n\n"+
                                    "If this is not as expected, please call back at this number.\n\n"+
                                    "Regards,\n"+
                                    "Security Team,\n"+readsSelectedSocietyName();

                        }
                    }

                    sendWhatsApp(this.residentMobile,message);

                }
                catch (Exception ex)
                {

                }
            }
            else
            {
                // A private visitor approved on call is reported as a completed entry, without the
                // call-back line. Any other approval state is reported as an "Attempt of Entry"
                // and invites the resident to call back.
                boolean approvedOnCall = this.approvalState.equals("APPROVED_ON_CALL");
                try
                {
                    String message = "";
                    if(approvedOnCall)
                    {
                        if(photoUuid != null && !photoUuid.equals("NA"))
                        {
                            message = "  Gatekeeper Entry Alert \n" +
                                    "(https://www.gatekeeper.example) \n\n" +
                                    "Time of Entry: "+entryTime+"\n"+
                                    "Guest Type: "+guestTypeStr+"\n"+
                                    "Location: "+scanLocation+"\n"+
                                    "Approval State: "+this.approvalState+"\n" +
                                    "Vehicle Type: "+vehicleTypeLabel+"\n" +
                                    "Vehicle Number(last 4 digits): "+vehicleRegNo+"\n"+
                                    "Mobile Number: "+guestMobile+"\n\n"+
                                    "Regards,\n"+
                                    "Security Team,\n"+readsSelectedSocietyName();
                        }
                        else
                        {
                            message       = "  Gatekeeper Entry Alert \n" +
                                    "(https://www.gatekeeper.example) \n\n" +
                                    "Time of Entry: "+entryTime+"\n"+
                                    "Guest Type: "+guestTypeStr+"\n"+
                                    "Location: "+scanLocation+"\n"+
                                    "Approval State: "+this.approvalState+"\n" +
                                    "Vehicle Type: "+vehicleTypeLabel+"\n" +
                                    "Vehicle Number(last 4 digits): "+vehicleRegNo+"\n"+
                                    "Mobile Number: "+guestMobile+"\n\n"+
                                    "Regards,\n"+
                                    "Security Team,\n"+readsSelectedSocietyName();
                        }
                    }
                    else
                    {
                        if(photoUuid != null && !photoUuid.equals("NA"))
                        {
                            message = "  Gatekeeper Entry Alert \n" +
                                    "(https://www.gatekeeper.example)\n\n" +
                                    "Attempt of Entry: "+entryTime+"\n"+
                                    "Approval State: "+this.approvalState+"\n" +
                                    "Guest Type: "+guestTypeStr+"\n"+
                                    "Location: "+scanLocation+"\n"+
                                    "Vehicle Type: "+vehicleTypeLabel+"\n" +
                                    "Vehicle Number(last 4 digits): "+vehicleRegNo+"\n"+
                                    "Mobile Number: "+guestMobile+"\n\n"+
                                    "If this is not as expected, please call back at this number.\n\n"+
                                    "Regards,\n"+
                                    "Security Team,\n"+readsSelectedSocietyName();
                        }
                        else
                        {
                            message       = "  Gatekeeper Entry Alert \n" +
                                    "(https://www.gatekeeper.example)\n\n" +
                                    "Attempt of Entry: "+entryTime+"\n"+
                                    "Approval State: "+this.approvalState+"\n" +
                                    "Guest Type: "+guestTypeStr+"\n"+
                                    "Location: "+scanLocation+"\n"+
                                    "Vehicle Type: "+vehicleTypeLabel+"\n" +
                                    "Vehicle Number(last 4 digits): "+vehicleRegNo+"\n"+
                                    "Mobile Number: "+guestMobile+"\n\n"+
                                    "If this is not as expected, please call back at this number.\n\n"+
                                    "Regards,\n"+
                                    "Security Team,\n"+readsSelectedSocietyName();
                        }
                    }

                    sendWhatsApp(this.residentMobile,message);

                }
                catch (Exception ex)
                {

                }
            }



        }
        else if(logFrom.equals("otp_verified"))
        {
            // Unlike the other two kinds, an unknown vehicle type is shown here as its raw value
            // instead of the "vehicle_type" placeholder.
            String entryTime = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

            String vehicleTypeLabel = "";
            if(this.vehicleType.equals("car")) { vehicleTypeLabel = "4 Wheeler";}
            else if (this.vehicleType.equals("motorcycle")) {vehicleTypeLabel = "2 Wheeler"; }
            else if(this.vehicleType.equals("walk")) {vehicleTypeLabel = "Walking(without any vehicle)";}
            else {vehicleTypeLabel = this.vehicleType;}

            String guestTypeStr = guestType;
            if(guestType.equals("private")){guestTypeStr = "Private - Visitor";}
            else if(guestType.equals("delivery")) {guestTypeStr = "Home - Delivery";}
            else if(guestType.equals("cabs")) {guestTypeStr = "Cab Service";}

            boolean walking = vehicleType.equals("walk");
            try
            {
                String message = "";
                if(walking)
                {
                    if(photoUuid != null && !photoUuid.equals("NA"))
                    {
                        // OTP messages open with a paragraph saying the resident could not be
                        // reached and the visitor's mobile number was verified instead.
                        message = "  Gatekeeper Entry Alert\n" +
                                "(https://www.gatekeeper.example) \n\n" +
                                "We tried reaching you to check authorisation of your guest's entry into the campus. However," +
                                " we could not reach you. As per the process, we have verified the visitor's mobile number and " +
                                "are allowing entry. Please check following details and revert back if you are not expecting this visit.\n\n"+
                                "Time of Entry: "+entryTime+"\n"+
                                "Guest Type: "+guestTypeStr+"\n"+
                                "Location: "+scanLocation+"\n"+
                                "Approval State: OTP - Verified\n" +
                                "Vehicle Type: "+vehicleTypeLabel+"\n" +
                                "Mobile Number: "+guestMobile+"\n\n"+
                                "Regards,\n"+
                                "Security Team,\n"+readsSelectedSocietyName();
                    }
                    else
                    {
                        message       = "  Gatekeeper Entry Alert\n" +
                                "(https://www.gatekeeper.example) \n\n" +
                                "We tried reaching you to check authorisation of your guest's entry into the campus. However," +
                                " we could not reach you. As per the process, we have verified the visitor's mobile number and " +
                                "are allowing entry. Please check following details and revert back if you are not expecting this visit.\n\n"+
                                "Time of Entry: "+entryTime+"\n"+
                                "Guest Type: "+guestTypeStr+"\n"+
                                "Location: "+scanLocation+"\n"+
                                "Approval State: OTP - Verified\n" +
                                "Vehicle Type: "+vehicleTypeLabel+"\n" +
                                "Mobile Number: "+guestMobile+"\n\n"+
                                "Regards,\n"+
                                "Security Team,\n"+readsSelectedSocietyName();

                    }

                }
                else
                {
                    // The non-walking OTP message labels the registration as the full vehicle
                    // number, not the last four digits used by the other kinds.
                    if(photoUuid != null && !photoUuid.equals("NA"))
                    {
                        message = "  Gatekeeper Entry Alert\n" +
                                "(https://www.gatekeeper.example) \n\n" +
                                "We tried reaching you to check authorisation of your guest's entry into the campus. However," +
                                " we could not reach you. As per the process, we have verified the visitor's mobile number and " +
                                "are allowing entry. Please check following details and revert back if you are not expecting this visit.\n\n"+
                                "Time of Entry: "+entryTime+"\n"+
                                "Guest Type: "+guestTypeStr+"\n"+
                                "Location: "+scanLocation+"\n"+
                                "Approval State: OTP - Verified\n" +
                                "Mobile Number: "+guestMobile+"\n"+
                                "Vehicle Type: "+vehicleTypeLabel+"\n" +
                                "Vehicle Number: "+vehicleRegNo+"\n\n"+
                                "If this is not as expected, please call back at this number.\n\n"+
                                "Regards,\n"+
                                "Security Team,\n"+readsSelectedSocietyName();
                    }
                    else
                    {


                        message       = "  Gatekeeper Entry Alert\n" +
                                "(https://www.gatekeeper.example) \n\n" +
                                "We tried reaching you to check authorisation of your guest's entry into the campus. However," +
                                " we could not reach you. As per the process, we have verified the visitor's mobile number and " +
                                "are allowing entry. Please check following details and revert back if you are not expecting this visit.\n\n"+
                                "Time of Entry: "+entryTime+"\n"+
                                "Guest Type: "+guestTypeStr+"\n"+
                                "Location: "+scanLocation+"\n"+
                                "Approval State: OTP - Verified\n" +
                                "Mobile Number: "+guestMobile+"\n"+
                                "Vehicle Type: "+vehicleTypeLabel+"\n" +
                                "Vehicle Number: "+vehicleRegNo+"\n\n"+
                                "If this is not as expected, please call back at this number.\n\n"+
                                "Regards,\n"+
                                "Security Team,\n"+readsSelectedSocietyName();

                    }
                }

                sendWhatsApp(this.residentMobile,message);
            }
            catch (Exception ex)
            {

            }

        }

    }

    /**
     * Builds a click-to-chat link from the phone number and the URL-encoded message, aimed at a
     * single messaging app package. Without a photo it launches the link only if some activity
     * resolves it. With a photo it starts a download, and getBitmap shares later. It returns
     * "sent" once these steps finish without an exception, whether or not an activity was
     * launched.
     */
    String sendWhatsApp(String phone, String message)
    {
        String status = "not_sent";
        this.packageManager = this.getPackageManager();
        this.whatsAppIntent = new Intent(Intent.ACTION_VIEW);
        this.messageText = message;
        String url = null;
        try
        {
            this.phoneNumber = phone;
            // URLEncoder turns spaces into "+" and line breaks into "%0A", so the multi-line
            // message survives inside the query string.
            url = "https://api.whatsapp.com/send?phone=" + phone + "&text=" + URLEncoder.encode(message, "UTF-8");
            whatsAppIntent.setPackage("com.whatsapp");
            whatsAppIntent.setData(Uri.parse(url));




            if(this.photoUuid != null && !this.photoUuid.equals("NA"))
            {
                // the photo is downloaded first, the message is shared in getBitmap
                String photoUrl = "https://gatekeeper-photos.example/folder/"+this.photoUuid+".jpg";
                if(photoUrl!=null)
                {
                    // The download reports back to getBitmap through the delegate. getBitmap
                    // reuses phoneNumber and messageText stored above.
                    AsyncGettingBitmapFromUrl task = new AsyncGettingBitmapFromUrl();
                    task.delegate = CaptureBarcode.this;
                    task.execute(photoUrl);
                }
            }
            else
            {
                if (whatsAppIntent.resolveActivity(packageManager) != null)
                {
                    this.startActivity(whatsAppIntent);
                }
            }
            status = "sent";

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return status;
    }

    /**
     * Returns without doing anything when no server address is stored under "ipaddress" in the
     * "CCTV" preferences. Otherwise it passes all values to a new AsyncSecurityUpdate.
     */
    private void sendSecurityEmailUpdate(
            String emailRecipients,
            String accessStatus,
            String scanType,
            String entryName,
            String entryPicSend)
    {
        String serverIP = getSharedPreferences("CCTV", Context.MODE_PRIVATE).getString("ipaddress", null);
        if(serverIP == null)
        {
            return;
        }
        try
        {
            // run only enqueues the request, so the scan flow carries on without waiting for the
            // reply.
            new AsyncSecurityUpdate().run(serverIP, emailRecipients, accessStatus, scanType, entryName, entryPicSend);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Posts one maid scan event as JSON to the configured local server. A new instance, with its
     * own OkHttpClient and logging interceptor, is made for every call from
     * sendSecurityEmailUpdate.
     */
    class AsyncSecurityUpdate {

        private final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new LoggingInterceptor()).build();



        public void run(
                String serverIP,
                String emailRecipients,
                String accessStatus,
                String scanType,
                String entryName,
                String entryPicSend) {
            MediaType JSON = MediaType.parse("application/json");
            JSONObject params = new JSONObject();
            try {
                params.put("email_recipients", emailRecipients);
                params.put("scan_type", scanType);
                params.put("access_status", accessStatus);
                // entry_type is always "maid". photo_uuid is read from the activity field at the
                // moment the request is built.
                params.put("entry_type", "maid");
                params.put("maid_name", entryName);
                params.put("send_pic_flag", entryPicSend);
                params.put("photo_uuid",photoUuid);

            } catch (JSONException e) {
                // A JSON error leaves only the fields added before it, and the request is still
                // sent.
                e.printStackTrace();
            }
            RequestBody body = RequestBody.create(JSON, params.toString());
            // Plain HTTP on port 5000 at the stored address, path capture_auto.
            String qalleURLFiller = "http://"+serverIP+":5000/capture_auto";
            Request request = new Request.Builder()
                    .url(qalleURLFiller)
                    .addHeader("Content-Type", "application/json")
                    .post(body)
                    .build();
            // enqueue runs the call on OkHttp's own threads. Failures and the reply body are only
            // printed; nothing reaches the UI.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // The body is read once with string(), which also consumes it; any error while
                    // reading is ignored.
                    ResponseBody myResponse = response.body();

                    try {
                        System.out.println(myResponse.string());
                    } catch (Exception ex) {

                    }

                }
            });
        }

    }

    /**
     * Callback from the photo download. It shares messageText straight to the stored number
     * through ACTION_SEND, attaching the photo when the bitmap could be saved to the media store.
     * A null bitmap, or any failure while saving or launching, sends text only.
     */
    @Override
    public void getBitmap(Bitmap bmp)
    {
        // Strips "+" and spaces so the jid extra holds digits only; for example "+12 345" becomes
        // "12345".
        String phone = this.phoneNumber.replace("+", "").replace(" ", "");
        // The action string given to the constructor is replaced by ACTION_SEND before every
        // launch below.
        Intent sharingIntent = new Intent("Intent.ACTION_VIEW");


        if(bmp != null) {

            try{
                // The bitmap is saved to the media store first because the share intent carries a
                // content Uri, not the bitmap itself.
                this.imageUri = getImageUri(this, bmp);
                if(this.imageUri != null)
                {
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, this.imageUri);
                    sharingIntent.setType("image/jpg");
                }
                else
                {
                    sharingIntent.setType("text/plain");
                }
                sharingIntent.putExtra("jid", phone + "@s.whatsapp.net");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, this.messageText);

                sharingIntent.setAction(Intent.ACTION_SEND);

                sharingIntent.setPackage("com.whatsapp");
                startActivity(sharingIntent);
            }
            catch(Exception ex)
            {
                // Fallback after a failure while saving or launching: the intent is rebuilt as a
                // text-only share to the same number.
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra("jid", phone + "@s.whatsapp.net");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, this.messageText);
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.setPackage("com.whatsapp");
                startActivity(sharingIntent);
            }



        }
        else
        {
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra("jid", phone + "@s.whatsapp.net");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, this.messageText);
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.setPackage("com.whatsapp");
            startActivity(sharingIntent);


        }
    }
    /**
     * Compresses the bitmap to JPEG at full quality, inserts it into the shared image store under
     * the title "Title", and returns the Uri of the new entry.
     */
    public Uri getImageUri(Context inContext, Bitmap image)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), image, "Title", null);
        return Uri.parse(path);
    }
    /**
     * Called by the barcode tracker for each detection. In automatic mode it first drops repeats,
     * then routes on content in this order: "maid" anywhere, a "vehic" prefix, "unknown_v"
     * anywhere, then "guest". A value containing both "maid" and "guest" therefore takes the maid
     * path. Unrecognised values return and scanning continues; some paths end by finishing.
     */
    @Override
    public void onBarcodeDetected(Barcode barcode)
    {
        boolean shouldBarcodeBeProcessed = true;
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;

        // The value is kept in a field because later requests and processFinish read it after this
        // call returns.
        this.scannedValue = barcode.displayValue;
        try
        {
            String lastScannedBarcodeTS = this.readLastReadBarcodeTSInSP();
            // Duplicate filtering runs only in automatic mode; in every other mode each detection
            // goes on to routing.
            if(this.readIfAutomatic().equals("Automatic"))
            {
                // With no timestamp stored yet, the scan is accepted and both value and time are
                // recorded.
                if(lastScannedBarcodeTS.equals(" "))
                {
                    this.writeLastReadBarcodeInSP(this.scannedValue);
                    this.writeLastReadBarcodeTSInSP();
                }
                else
                {

                    long timeDifferenceInSeconds = getDateTimeDiffInSecs(lastScannedBarcodeTS,this.getDateTime());
                    // A repeat of the same value within 5 seconds is dropped without updating the
                    // timestamp, so the window runs from the last accepted scan. A value accepted
                    // at 0 s and seen again at 3 s is dropped; seen at 6 s, it is accepted again.
                    // A different value is accepted at once and restarts the window.
                    if(timeDifferenceInSeconds<= 5)
                    {
                        // keep ignoring as long as time diff of less than 5 secs
                        String lastScannedBarcode = this.readLastReadBarcodeInSP();
                        if(lastScannedBarcode.equals(this.scannedValue))
                        {
                            // same barcode again, skip it
                            shouldBarcodeBeProcessed = false;
                        }
                        else
                        {
                            // write new barcode and timestamp
                            this.writeLastReadBarcodeInSP(this.scannedValue);
                            this.writeLastReadBarcodeTSInSP();
                        }

                    }
                    else
                    {
                        // write new barcode and timestamp
                        this.writeLastReadBarcodeInSP(this.scannedValue);
                        this.writeLastReadBarcodeTSInSP();
                    }
                }
            }

            this.shouldProcess = shouldBarcodeBeProcessed;

        }
        catch(Exception ex)
        {

            // Any failure while reading or writing the duplicate-check state drops this detection.
            this.shouldProcess = false;
        }

        if(!this.shouldProcess)
        {
            // break out
            return;
        }



        // First five characters, or the whole value when it is shorter; "vehicle-17" gives
        // "vehic".
        String subStr = this.scannedValue.substring(0, Math.min(this.scannedValue.length(), 5));

        if(this.scannedValue.contains("maid"))
        {
            // Automatic maid scans are checked only against the local maid store. The verdict is
            // spoken, and the method returns so the scanner stays open for the next person.
            if(this.readIfAutomatic().equals("Automatic"))
            {

                try
                {
                    MaidSQLStore db = new MaidSQLStore(this);
                    Maid scan = null;

                    try{
                        scan = db.getContactByQRCode(barcode.displayValue);
                        // Direct fetch contact in SQLLite DB.
                        // scan can be null if data not found.

                    }
                    catch(Exception ex)
                    {

                    }
                    // A local record decides the verdict by its access status. A missing record is
                    // treated as a refusal and is neither reported in a security update nor logged
                    // at the server.
                    if(scan != null)
                    {
                        // valid card found.
                        if(scan.getMaidAccessStatus().equals("GRANTED"))
                        {
                            this.lastUpdateTs = scan.getTS();
                            this.maidName     = scan.getMaidName();
                            this.maidPicUrl   = scan.getPicURL();
                            scan.getMailTo();
                            this.worksAt      = scan.getWorksAt();
                            this.maidQr       = scan.getQR();
                            this.cardNo       = scan.getCardNo();


                            // access granted
                            if(currentapiVersion >= Build.VERSION_CODES.LOLLIPOP)
                            {
                                // The four-argument speak call exists from Lollipop; older devices
                                // play a bundled sound instead.
                                tts.speak("OK", TextToSpeech.QUEUE_ADD, null, "DEFAULT");
                            }
                            else
                            {
                                MediaPlayer mp = MediaPlayer.create(this, R.raw.appointed);
                                mp.start();
                            }

                            // The same security update is sent in both branches; they differ only
                            // in whether a picture is requested.
                            if(this.readsMaidPicCaptureEnablement().equals("ENABLED"))
                            {
                                sendSecurityEmailUpdate(
                                        scan._mail_to,
                                        scan.getMaidAccessStatus(),
                                        this.readScanType(),
                                        this.maidName,
                                        "yes");
                            }
                            else
                            {
                                sendSecurityEmailUpdate(
                                        scan._mail_to,
                                        scan.getMaidAccessStatus(),
                                        this.readScanType(),
                                        this.maidName,
                                        "no");
                            }

                        }
                        else
                        {
                            // access denied, red door.
                            // need to email.

                            this.lastUpdateTs = scan.getTS();
                            this.maidName     = scan.getMaidName();
                            this.maidPicUrl   = scan.getPicURL();
                            scan.getMailTo();
                            this.worksAt      = scan.getWorksAt();
                            this.maidQr       = scan.getQR();

                            if(currentapiVersion >= Build.VERSION_CODES.LOLLIPOP)
                            {
                                tts.speak("No", TextToSpeech.QUEUE_ADD, null, "DEFAULT");
                            }
                            else
                            {

                                MediaPlayer mp = MediaPlayer.create(this, R.raw.to_the_point);
                                mp.start();
                            }
                            if(this.readsMaidPicCaptureEnablement().equals("ENABLED"))
                            {
                                sendSecurityEmailUpdate(
                                        scan._mail_to,
                                        scan.getMaidAccessStatus(),
                                        this.readScanType(),
                                        this.maidName,
                                        "yes");
                            }
                            else
                            {
                                sendSecurityEmailUpdate(
                                        scan._mail_to,
                                        scan.getMaidAccessStatus(),
                                        this.readScanType(),
                                        this.maidName,
                                        "no");
                            }



                        }

                        // log the scan at the server
                        this.maidAccessStatus = scan.getMaidAccessStatus().equals("GRANTED") ? "ACCESS_GRANTED" : "ACCESS_DENIED";
                        // maidAccessStatus is set just before this call so that processFinish can
                        // write it to the offline log if the server gives no reply.
                        validateMaidPass(scan.getQR());

                    }
                    else
                    {
                        // red door.
                        if(currentapiVersion >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            tts.speak("No", TextToSpeech.QUEUE_ADD, null, "DEFAULT");
                        }
                        else
                        {
                            MediaPlayer mp = MediaPlayer.create(this, R.raw.to_the_point);
                            mp.start();
                        }


                    }
                }
                catch(Exception s)
                {
                    // Red door here.
                    if(currentapiVersion >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        // Any failure in the lookup or the feedback is reported to the guard as a
                        // refusal.
                        tts.speak("No", TextToSpeech.QUEUE_ADD, null, "DEFAULT");
                    }
                    else
                    {
                        MediaPlayer mp = MediaPlayer.create(this, R.raw.to_the_point);
                        mp.start();
                    }
                }
                // stay on the scanner in automatic mode
                return;

            }
            else
            {
                // not automatic. goto landing screen
                String buttonPressed = (getIntent().getStringExtra("button"));

                // this will be maid or luggage. because there is only one vehicle button and also this is the maid qr code
                if(buttonPressed != null && buttonPressed.equals("luggage"))
                {
                    // Luggage scans go to the landing screen. No return follows, so the activity
                    // then finishes at the end of this method.
                    Intent i = new Intent(CaptureBarcode.this, LandingScreen.class);
                    i.putExtra("decoded_data",barcode.displayValue);
                    i.putExtra("category","luggage");
                    i.putExtra("society_id",societyId);
                    i.putExtra("button",buttonPressed);
                    startActivity(i);

                }
                else
                {
                    MaidSQLStore db = new MaidSQLStore(this);
                    // Unlike the automatic path, this lookup is not wrapped in a try, so an
                    // exception from the store leaves this callback.
                    Maid scan = db.getContactByQRCode(barcode.displayValue);

                    // An unknown maid card hands the raw value to the landing screen and keeps
                    // this scanner open.
                    if(scan == null)
                    {
                        Intent i = new Intent(CaptureBarcode.this, LandingScreen.class);
                        i.putExtra("decoded_data",barcode.displayValue);
                        i.putExtra("category","maid");
                        i.putExtra("society_id",societyId);
                        i.putExtra("button",buttonPressed);
                        startActivity(i);
                        return;

                    }
                    else
                    {
                        if(scan.getMaidAccessStatus().equals("GRANTED"))
                        {
                            // fill all variables here for the display
                            this.lastUpdateTs = scan.getTS();
                            this.maidName     = scan.getMaidName();
                            this.maidPicUrl   = scan.getPicURL();
                            scan.getMailTo();
                            this.worksAt      = scan.getWorksAt();
                            this.maidQr       = scan.getQR();

                            if(currentapiVersion >= Build.VERSION_CODES.LOLLIPOP)
                            {
                                // Unlike the automatic path, the manual path reaches the result
                                // screen and is not logged at the server through validateMaidPass.
                                tts.speak("Successful Scan", TextToSpeech.QUEUE_ADD, null, "DEFAULT");
                            }
                            else
                            {
                                MediaPlayer mp = MediaPlayer.create(this, R.raw.scan_success);
                                mp.start();
                            }

                            String buttonx = getIntent().getStringExtra("button");
                            String scanType = "Entry_Exit";

                            // With the stored type "Entry_Exit", the button "entry_scan" gives
                            // "Entry" and "exit_scan" gives "Exit", and any other button keeps
                            // "Entry_Exit". Any other stored type is used as it is.
                            if( this.readScanType().equals("Entry_Exit"))
                            {
                                if(buttonx.equals("entry_scan"))
                                {
                                    scanType = "Entry";
                                }
                                else if(buttonx.equals("exit_scan"))
                                {
                                    scanType = "Exit";
                                }
                            }
                            else
                            {
                                scanType = this.readScanType();
                            }


                            if(this.readsMaidPicCaptureEnablement().equals("ENABLED"))
                            {
                                // send pic
                                sendSecurityEmailUpdate(
                                        scan._mail_to,
                                        scan.getMaidAccessStatus(),
                                        scanType,
                                        this.maidName,
                                        "yes");
                            }
                            else
                            {
                                // no pic
                                sendSecurityEmailUpdate(
                                        scan._mail_to,
                                        scan.getMaidAccessStatus(),
                                        scanType,
                                        this.maidName,
                                        "no");
                            }

                            // Opens the result screen and finishes this activity; the return below
                            // keeps the method from reaching its own finish.
                            MaidScanResultScreen("success");

                        }
                        else
                        {
                            this.maidName     = scan.getMaidName();
                            this.maidPicUrl   = scan.getPicURL();
                            scan.getMailTo();
                            this.worksAt      = scan.getWorksAt();
                            this.maidQr       = scan.getQR();
                            this.lastUpdateTs = scan.getTS();
                            if(currentapiVersion >= Build.VERSION_CODES.LOLLIPOP)
                            {
                                tts.speak("Access Denied", TextToSpeech.QUEUE_ADD, null, "DEFAULT");
                            }
                            else
                            {
                                MediaPlayer mp = MediaPlayer.create(this, R.raw.scan_fail);
                                mp.start();
                            }

                            String buttonx = getIntent().getStringExtra("button");
                            String scanType = "Entry_Exit";

                            if( this.readScanType().equals("Entry_Exit"))
                            {
                                if(buttonx.equals("entry_scan"))
                                {
                                    scanType = "Entry";
                                }
                                else if(buttonx.equals("exit_scan"))
                                {
                                    scanType = "Exit";
                                }
                            }
                            else
                            {
                                scanType = this.readScanType();
                            }


                            if(this.readsMaidPicCaptureEnablement().equals("ENABLED"))
                            {
                                // send pic
                                sendSecurityEmailUpdate(
                                        scan._mail_to,
                                        scan.getMaidAccessStatus(),
                                        scanType,
                                        this.maidName,
                                        "yes");
                            }
                            else
                            {
                                // no pic
                                sendSecurityEmailUpdate(
                                        scan._mail_to,
                                        scan.getMaidAccessStatus(),
                                        scanType,
                                        this.maidName,
                                        "no");
                            }

                            // A denied card also reaches the result screen, with status "fail",
                            // after the same security update as a granted one.
                            MaidScanResultScreen("fail");
                        }
                        return;

                    }
                }



            }
        }
        else if (subStr.equals("vehic"))
        {



            // Vehicle tags are looked up in the visitor store. Both outcomes fall through to
            // finish at the end of this method.
            String buttonPressed = (getIntent().getStringExtra("button"));

                DatabaseHandler db = new DatabaseHandler(this);
                Visitor scan = db.getContactByQRCode(barcode.displayValue);


                if(scan == null)
                {
                    Intent i = new Intent(CaptureBarcode.this, LandingScreen.class);
                    i.putExtra("decoded_data",barcode.displayValue);
                    i.putExtra("category","vehicle");
                    i.putExtra("society_id",societyId);
                    // The landing screen receives the button under the key "button_pressed" here,
                    // while the other paths use "button".
                    i.putExtra("button_pressed",buttonPressed);
                    startActivity(i);

                }
                else
                {

                    Intent i = new Intent(CaptureBarcode.this, ResultScanVehicle.class);
                    i.putExtra("registration_no",scan.getRegisrationNo());
                    i.putExtra("qr_code",barcode.displayValue);
                    i.putExtra("name",scan.getName());
                    i.putExtra("address",scan.getAddress());
                    i.putExtra("society_id",this.societyId);
                    i.putExtra("scan_location",this.readsLocationOfScan());

                    // Marks the vehicle result as coming from the local store rather than from a
                    // server lookup.
                    i.putExtra("scan_local","true");


                    // scan type follows the pressed button
                    if(buttonPressed.equals("entry_scan"))
                    {
                        i.putExtra("scan_type","Entry");
                    }
                    else if(buttonPressed.equals("exit_scan"))
                    {
                        i.putExtra("scan_type","Exit");
                    }
                    else
                    {
                        i.putExtra("scan_type",this.readScanType());
                    }
                    startActivity(i);

                }


        }
        else if(scannedValue.contains("unknown_v"))
        {
            Intent intent = getIntent();
            String buttonPressed = null;
            try
            {
                buttonPressed = intent.getStringExtra("button");
            }
            catch(Exception ex){}

            // With an entry or exit button, the pass is checked at the access point instead.
            // Scanning pauses until that reply is handled.
            if(buttonPressed != null && (buttonPressed.equals("exit_scan") || buttonPressed.equals("entry_scan")) )
            {
                // send verify at access points
                verifyAtAccessPoints();
                this.scanEnabled = false;
                return;

            }

            // An earlier request for an unknown-visitor pass is still in flight, so this detection
            // is ignored.
            if(!this.scanEnabled) return;

            String URL = "https://gatekeeper.example/" + "services/karyakarta/visitor_entry_new";
            // The launch intent's visit type selects the request. Vendor, others and otp_verified
            // all post the intent's "data" map, with visit_id added, to the same visitor entry
            // endpoint. exit_scan uses its own endpoint.
            if(visitType.equals("vendor"))
            {
                // get params here and fire here.

                HashMap<String, String> params = (HashMap<String, String>) intent.getSerializableExtra("data");
                 // Fields are copied now so sendEntryAlert can build the message after the reply.
                 // Keys missing from the map become null.
                 this.vehicleType          =  params.get("vehicle_type");
                 this.guestType            =  params.get("guest_type");
                 this.residentMobile       =  params.get("resident_mobile");
                 this.scanLocation         =  params.get("scan_location");

                try{this.vendorName           =  params.get("vendor_name");}catch(Exception ex){}
                try{this.guestMobile          = params.get("guest_mobile");}catch(Exception ex){}
                try{this.vehicleRegNo         =  params.get("vehicle_registration_number");}catch(Exception ex){}


                this.pendingRequest = "vendor_visit_log";
                // The intent's own map is sent, with visit_id set to the scanned value.
                params.put("visit_id",this.scannedValue);
                this.scanEnabled = false;
                AsyncHttpPost f = new AsyncHttpPost(params);
                f.delegate = CaptureBarcode.this;
                f.execute(URL);
            }
            else if(visitType.equals("others"))
            {
                // get params here and fire here.

                HashMap<String, String> params = (HashMap<String, String>) intent.getSerializableExtra("data");
                this.vehicleType          =  params.get("vehicle_type");
                this.guestType            =  params.get("guest_type");
                this.approvalState        =  params.get("approval_state");
                this.residentMobile       =  params.get("resident_mobile");
                this.scanLocation         =  params.get("scan_location");
                try{this.guestMobile          = params.get("guest_mobile");}catch(Exception ex){}
                try{this.vehicleRegNo         =  params.get("vehicle_registration_number");}catch(Exception ex){}
                this.pendingRequest = "other_visit_log";
                params.put("visit_id",this.scannedValue);
                this.scanEnabled = false;
                AsyncHttpPost f = new AsyncHttpPost(params);
                f.delegate = CaptureBarcode.this;
                f.execute(URL);
            }
            else if(visitType.equals("otp_verified"))
            {
                // get params here and fire here.

                HashMap<String, String> params = (HashMap<String, String>) intent.getSerializableExtra("data");
                this.vehicleType          =  params.get("vehicle_type");
                this.guestType            =  params.get("guest_type");
                this.approvalState        =  params.get("approval_state");
                this.residentMobile       =  params.get("resident_mobile");
                this.scanLocation         =  params.get("scan_location");
                try{this.guestMobile          =  params.get("guest_mobile");}catch(Exception ex){}
                try{this.vehicleRegNo         =  params.get("vehicle_registration_number");}catch(Exception ex){}
                params.put("visit_id",this.scannedValue);
                this.scanEnabled = false;
                this.pendingRequest = "otp_verified";
                AsyncHttpPost f = new AsyncHttpPost(params);
                f.delegate = CaptureBarcode.this;
                f.execute(URL);
            }
            else if(visitType.equals("exit_scan"))
            {
                // Exit sends only the society id, the visit id and the scan location.
                HashMap<String, String> postDataParams = new HashMap<String, String>();
                String URL1 = "https://gatekeeper.example/" + "services/karyakarta/unknown_visitor/exit";
                postDataParams.put("society_id",this.societyId);
                postDataParams.put("visit_id",this.scannedValue);
                postDataParams.put("scan_location",this.readsLocationOfScan());
                AsyncHttpPost h = new AsyncHttpPost(postDataParams);
                h.delegate = CaptureBarcode.this;
                this.scanEnabled = false;
                this.pendingRequest = "exit_scan";
                h.execute(URL1);
            }
            // the server response is handled in processFinish
            return;
        }
        else if(this.scannedValue.contains("guest"))
        {
            // check if guest entry exists in DB. here its the vehicle entry.
            String buttonPressed = (getIntent().getStringExtra("button"));

            // Guest passes go to the landing screen, with the value as both the decoded data and
            // the visit id.
            Intent i = new Intent(CaptureBarcode.this, LandingScreen.class);
            i.putExtra("decoded_data",barcode.displayValue);
            i.putExtra("category","guest");
            i.putExtra("visit_id",barcode.displayValue);
            i.putExtra("society_id",societyId);
            i.putExtra("button",buttonPressed);
            startActivity(i);

            // In automatic mode the scanner stays open; otherwise the method falls through to
            // finish.
            if(this.readIfAutomatic().equals("Automatic"))
            {
                // dont want to break out
                return;
            }

            // break out here


        }
        else
        {
            // unrecognised barcode, keep scanning
            return;
        }
        // Reached after the luggage, vehicle and non-automatic guest paths; every other path
        // returns earlier.
        this.finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        // Both detectors run before their results are combined, so the gesture detector still sees
        // the event when the scale detector consumes it. A short-circuit || here would skip it.
        boolean b = scaleGestureDetector.onTouchEvent(e);

        boolean c = gestureDetector.onTouchEvent(e);


        return b || c || super.onTouchEvent(e);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * Reply handler for AsyncHttpPost; output is null when no reply came. The branch is chosen by
     * pendingRequest. Branches that do not return fall through to finish: a successful
     * guest_enquire, visitor log or exit scan, and a missing guest_enquire reply.
     */
    @Override
    public void processFinish(String output)
    {
        if(output!=null)
        {
            if(this.pendingRequest.equals("log_at_server"))
            {
                // reload the local list when it is too old

                if(this.readIfAutomatic().equals("Automatic"))
                {
                    // lastUpdateTs is when the local maid row was written during the last refresh,
                    // so this gives the age of the local list in minutes. At 181 minutes a refresh
                    // starts; at 180 it does not.
                    long timeDifferenceInMinutes = getDateTimeDiffInMins(this.lastUpdateTs, this.getDateTime());
                    if(timeDifferenceInMinutes > 180)
                    {

                        // get fresh info from server.

                        this.lastUpdateTs = this.getDateTime();
                        this.pendingRequest = "";
                        this.refreshStatusofSQLLite(this.societyId);
                    }
                }
                return;


            }
            else if(this.pendingRequest.equals("guest_enquire"))
            {

                // Processing is allowed again before the granted screen opens. The sound player
                // releases itself when playback ends.
                this.shouldProcess = true;
                MediaPlayer mp = MediaPlayer.create(this, R.raw.filling_inbox);
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });
                mp.start();
                Intent i = new Intent(CaptureBarcode.this, AccessGranted.class);
                i.putExtra("status","granted");
                startActivity(i);
            }
            else if(this.pendingRequest.equals("refresh"))
            {
                MaidSQLStore db = new MaidSQLStore(this);

                String maid_qr = null; // maid qr.
                String status  = null; // entry-allowed / entry-denied.
                long card_no   = 0;
                String maid_name = null; // maid name
                String mail_to = null;   // mail_to field
                String works_at = null; // location
                String maid_pic_url = null; // pic URL
                String dose1 = "-";
                String dose2 = "-";
                try
                {

                    // The reply must be an object with a "data" array. A parse error before the
                    // delete leaves the local list untouched. A bad row skips only that row, with
                    // a toast naming its QR value.
                    JSONObject obj = new JSONObject(output);
                    JSONArray list = obj.getJSONArray("data");
                    try{
                        // The whole local list is cleared before reinserting, so maids missing
                        // from the reply are no longer found locally.
                        db.deleteAllContact();
                    }
                    catch(Exception ex){}
                    for(int i=0;i<list.length();i++)
                    {
                        dose1 = "-";
                        dose2 = "-";
                        maid_qr = null;
                        JSONObject singleObj = list.getJSONObject(i);
                        try {

                            maid_qr   = singleObj.getString("maid_qr");
                            card_no = singleObj.getLong("card_no");
                            maid_name   = singleObj.getString("maid_name");
                            status = singleObj.getString("entry_status");
                            mail_to = singleObj.getString("mail_to");
                            works_at= singleObj.getString("works_at");
                            maid_pic_url = singleObj.getString("maid_pic_url");
                            // An empty mail_to is replaced with a fixed fallback address before
                            // the row is stored.
                            if(mail_to.equals(""))
                            {
                                mail_to = "test@gatekeeper.example";
                            }
                            // The dose fields are optional; a missing one stays "-".
                            try
                            {
                                dose1 = singleObj.getString("dose_1");
                                dose2 = singleObj.getString("dose_2");
                            }
                            catch(Exception ex)
                            {

                            }

                            // Each row is stamped with its insert time, which later becomes
                            // lastUpdateTs for the age check above.
                            String TS = this.getDateTime();

                            Log.d("Insert: ", "Inserting ..");
                            db.addMaidVerified(new Maid(maid_qr,String.valueOf(card_no),maid_name,status,mail_to,works_at,maid_pic_url,TS,dose1,dose2));




                        }
                        catch(Exception ex)
                        {

                            Toast.makeText(CaptureBarcode.this, maid_qr+"  <-- QR", Toast.LENGTH_SHORT).show();
                        }


                    }

                }
                catch(Exception ex)
                {
                    Log.e("dbError","Error while writing to sqllite");
                }
                return;

            }
            else if(this.pendingRequest.equals("vendor_visit_log"))
            {
                // The resident is messaged and scanning is re-enabled. For deliveries, a
                // "delivery" result is set for the launching activity before the finish below.
                sendEntryAlert("vendors");
                this.scanEnabled = true;
                if(this.guestType.equals("delivery"))
                {
                    Intent mIntent = new Intent();
                    mIntent.putExtra("result", "delivery");
                    setResult(Activity.RESULT_OK, mIntent);
                }

            }
            else if(this.pendingRequest.equals("other_visit_log"))
            {
                sendEntryAlert("others");
                this.scanEnabled = true;
                if(this.guestType.equals("delivery"))
                {
                    Intent mIntent = new Intent();
                    mIntent.putExtra("result", "delivery");
                    setResult(Activity.RESULT_OK, mIntent);
                }
            }
            else if(this.pendingRequest.equals("otp_verified"))
            {
                sendEntryAlert("otp_verified");
                this.scanEnabled = true;
                if(this.guestType.equals("delivery"))
                {
                    Intent mIntent = new Intent();
                    mIntent.putExtra("result", "delivery");
                    setResult(Activity.RESULT_OK, mIntent);
                }

            }
            else if(this.pendingRequest.equals("exit_scan"))
            {
                // The exit succeeded. Scanning is re-enabled, and the scanner then finishes below.
                Toast.makeText(CaptureBarcode.this, "Exit Success", Toast.LENGTH_SHORT).show();
                this.scanEnabled = true;
            }
            else if (this.pendingRequest.equals("luggage"))
            {
                Toast.makeText(CaptureBarcode.this, output, Toast.LENGTH_SHORT).show();
                return;
            }
            else
            {
                return;
            }


        }
        else // no response from the server.
        {


            // A missing reply for a visitor log or an exit is shown as an invalid pass. Scanning
            // is re-enabled and the scanner stays open.
            if(this.pendingRequest.equals("vendor_visit_log")|| this.pendingRequest.equals("other_visit_log") || this.pendingRequest.equals("otp_verified") || this.pendingRequest.equals("exit_scan"))
            {
                Toast.makeText(this, "INVALID QR PASS", Toast.LENGTH_SHORT).show();
                this.scanEnabled = true;
                return;
            }
            else if(this.pendingRequest.equals("guest_enquire"))
            {

                this.shouldProcess = true;
                // No reply to the access point check is treated as a refusal.
                Intent i = new Intent(CaptureBarcode.this, DenyAccess.class);
                i.putExtra("status","denied");
                startActivity(i);
            }
            else if(this.pendingRequest.equals("log_at_server"))
            {
                // record in sqlite here.
                OfflineSQLStore db = new OfflineSQLStore(this);

                // _qr_code,_scan_type,_scan_location,_scan_result,_scan_ts,_maid_name,_card_no,_alert_logs;
                db.addOfflineLogEntry(new OfflineLogs(this.maidQr,
                        this.readScanType(),
                        this.readsLocationOfScan(),
                        this.maidAccessStatus,
                        this.getDateTime(), // scan ts
                        this.maidName,
                        this.cardNo,
                        "NA"));
                return;


            }
            else
            {
                return;
            }
        }
        // Reached only by the branches that did not return above.
        this.finish();

    }


    /**
     * gesture listeners
     */

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        /**
         * Responds to scaling events for a gesture in progress.
         * Reported by pointer motion.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Whether or not the detector should consider this event
         * as handled. If an event was not handled, the detector
         * will continue to accumulate movement until an event is
         * handled. This can be useful if an application, for example,
         * only wants to update scaling factors if the change is
         * greater than 0.01.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning false lets the detector keep accumulating, so the factor read in
            // onScaleEnd covers the whole pinch.
            return false;
        }

        /**
         * Responds to the beginning of a scaling gesture. Reported by
         * new pointers going down.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Whether or not the detector should continue recognizing
         * this gesture. For example, if a gesture is beginning
         * with a focal point outside of a region where it makes
         * sense, onScaleBegin() may return false to ignore the
         * rest of the gesture.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        /**
         * Responds to the end of a scale gesture. Reported by existing
         * pointers going up.
         * <p/>
         * Once a scale has ended, {@link ScaleGestureDetector#getFocusX()}
         * and {@link ScaleGestureDetector#getFocusY()} will return focal point
         * of the pointers remaining on the screen.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Zoom is applied once per pinch, when it ends, using the factor accumulated since it
            // began.
            mCameraSource.doZoom(detector.getScaleFactor());
        }
    }

    private class CaptureGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Notified when a tap occurs with the up {@link MotionEvent}
         * that triggered it. This will be triggered immediately for
         * every up event received, which allows you to distinguish
         * between a single tap and a double tap.
         *
         * @param e The up motion event that completed the first tap
         * @return true if the event is consumed, else false
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A tap that matches no barcode falls back to the default handling.
            return onTap(e.getRawX(), e.getRawY()) || super.onSingleTapConfirmed(e);
        }
    }
}
