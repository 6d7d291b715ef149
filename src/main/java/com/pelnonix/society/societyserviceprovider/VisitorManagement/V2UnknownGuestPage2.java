/*
 * Lets a guard capture a guest's vehicle registration number in one of three ways: live camera
 * text recognition, a fetch from a plate-reader host whose address is stored in shared
 * preferences, or typing it by hand. Recognised text reaches the screen only through the
 * "detected_number" preference. A 120-second countdown polls that preference every second, and a
 * confirmed tap reads it too. Either path copies the value into the input and resets the
 * preference to a single space, which marks it as consumed. Submitting saves the number and opens
 * V2UnknownGuestPage3. processFinish handles a lookup result: a complete whitelisted record stores
 * visit data and posts a capture request before the success screen, and anything else goes to page
 * 3. onCreate must find the views before setUpCamera builds the camera, the speech engine and the
 * timer, and onDestroy cancels the timer and shuts down the speech engine and the request queue.
 */
package com.pelnonix.society.societyserviceprovider.VisitorManagement;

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
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.text.TextRecognizer;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.pelnonix.society.societyserviceprovider.AsyncResponse;
import com.pelnonix.society.societyserviceprovider.OcrGraphic;
import com.pelnonix.society.societyserviceprovider.R;
import com.pelnonix.society.societyserviceprovider.SendCommandToRelay;
import com.pelnonix.society.societyserviceprovider.ui.camera.CameraSource;
import com.pelnonix.society.societyserviceprovider.ui.camera.CameraSourcePreview;
import com.pelnonix.society.societyserviceprovider.ui.camera.GraphicOverlay;

import dmax.dialog.SpotsDialog;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AsyncResponse so that processFinish can receive a result string and choose the next
 * screen from it.
 */
public class V2UnknownGuestPage2 extends AppCompatActivity implements AsyncResponse {
    EditText vehicleNumberInput=null;
    /**
     * processFinish compares this with "static_anpr" to decide whether to skip parsing;
     * readScanType returns a local variable of the same name and does not assign this field.
     */
    String scanType=" ";
    FloatingActionButton closeButton=null,openButton=null;
    /**
     * Created by startDetectionTimer during onCreate, then cancelled on submit, on back, on a
     * lookup result and in onDestroy, so that polling stops once the screen is left.
     */
    CountDownTimer timer=null;
    TextInputLayout vehicleNumberLayout=null;

    /**
     * Replaced by each call to fetchAnprNumber or capturePhotoAndSubmit; processFinish dismisses
     * whichever dialog it holds at that moment.
     */
    private SpotsDialog progress=null;
    RelativeLayout submitLayout=null,anprLayout=null;
    /**
     * Filled from "customer_email" in processFinish and then sent by capturePhotoAndSubmit wrapped
     * in a one-element list string, so a value x is sent as "[x]".
     */
    String email=null;


    /**
     * Built by createCameraSource only when camera permission is granted; startCameraSource sets
     * it to null if the preview fails to start, so later resumes skip it.
     */
    private CameraSource cameraSource;
    private GraphicOverlay<OcrGraphic> graphicOverlay;
    private CameraSourcePreview preview;

    /**
     * Both detectors receive every touch through onTouchEvent: the scale detector drives zoom and
     * the gesture detector turns a confirmed single tap into onTap.
     */
    private ScaleGestureDetector scaleGestureDetector;
    private GestureDetector gestureDetector;

    // Constants used to pass extra data in the intent
    public static final String AutoFocus = "AutoFocus";
    public static final String UseFlash = "UseFlash";
    public static final String TextBlockObject = "String";
    /**
     * Created in setUpCamera. Its language is set to English (India) only after the engine reports
     * success, and it is shut down in onDestroy.
     */
    private TextToSpeech tts;
    /**
     * Created lazily on the first ANPR fetch and reused for later fetches; it is stopped in
     * onDestroy so pending requests do not call back into a destroyed activity.
     */
    private RequestQueue anprQueue;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the camera permission
     * answer; other codes go to the superclass.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    /**
     * Passed to the Play services error dialog as its request code.
     */
    private static final int RC_HANDLE_GMS = 9001;


    /**
     * Builds the text recognizer and camera source that startCameraSource later attaches to the
     * preview. graphicOverlay must already be found, because the recognizer's processor draws on
     * it. A recognizer that is not operational still gets a camera source; the only extra step is
     * a low-storage toast. The preview asks for 1280x1024 at 10 frames per second, and a null
     * flash or focus mode leaves that setting unrequested.
     */
    @SuppressLint("InlinedApi")

    private void createCameraSource(boolean autoFocus, boolean useFlash) {
        Context context = getApplicationContext();

        // A text recognizer is created to find text.  An associated processor instance
        // is set to receive the text recognition results and display graphics for each text block
        // on screen.
        TextRecognizer textRecognizer = new TextRecognizer.Builder(context).build();
        textRecognizer.setProcessor(new OcrDetectorProcessor(graphicOverlay, this));

        if (!textRecognizer.isOperational()) {
            // Check for low storage and warn the user.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // registerReceiver with a null receiver just returns the current sticky broadcast for
            // the filter, so a non-null result means the device is currently flagged as low on
            // storage.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
            }
        }

        // Creates the camera with the back facing lens and optional flash and focus modes.
        cameraSource =
                new CameraSource.Builder(getApplicationContext(), textRecognizer)
                        .setFacing(0)
                        .setRequestedPreviewSize(1280, 1024)
                        .setRequestedFps(10.0f)
                        .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                        .setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO : null)
                        .build();
    }
    /**
     * Handles the requesting of the camera permission.  This includes
     * showing a "Snackbar" message of why the permission is needed then
     * sending the request.
     */
    private void requestCameraPermission() {
        // When Android says no rationale is needed, the request goes out at once; otherwise an
        // indefinite Snackbar explains why, and its OK action sends the same request. The answer
        // arrives in onRequestPermissionsResult under RC_HANDLE_CAMERA_PERM.
        final String[] permissions = new String[]{Manifest.permission.CAMERA};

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

        // The Snackbar is anchored to graphicOverlay, so setUpCamera must have found that view
        // before this method runs.
        Snackbar.make(graphicOverlay, R.string.permission_camera_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();
    }

    /**
     * Applies pinch zoom once per gesture instead of continuously. Because onScale never reports
     * the event as handled, the detector keeps measuring from the start of the gesture, so the
     * factor read in onScaleEnd covers the whole pinch. For example, a span growing from 200 to
     * 300 pixels gives 1.5.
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
            // Returning false here makes the scale factor accumulate across the gesture; returning
            // true would reset it on each event and leave onScaleEnd with only the last step.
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
            // The camera source can be null when permission was refused or the preview failed to
            // start, so zoom is skipped then.
            if (cameraSource != null) {
                cameraSource.doZoom(detector.getScaleFactor());
            }
        }
    }
    /**
     * Restarts the preview on every resume, because onPause stops it; it does nothing while no
     * camera source exists.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startCameraSource();
    }
    @Override
    protected void onPause() {
        // Stops the preview but keeps the camera source, so onResume can start it again; it is
        // released only in onDestroy.
        super.onPause();
        if (preview != null) {
            preview.stop();
        }
    }
    @Override
    protected void onDestroy() {
        // Releases the camera, stops the polling timer, shuts down the speech engine and stops the
        // Volley queue, so that no callback touches the activity afterwards.
        super.onDestroy();
        if (preview != null) {
            preview.release();
        }
        if (timer != null) {
            timer.cancel();
        }
        if (tts != null) {
            tts.shutdown();
        }
        if (anprQueue != null) {
            anprQueue.stop();
        }
    }

    /**
     * A Play services problem only shows the platform's error dialog; the method still tries to
     * start the preview. If start throws IOException, the source is released and set to null, so
     * later resumes skip it until it is built again.
     */
    private void startCameraSource() {

        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        if (cameraSource != null) {
            try {
                preview.start(cameraSource, graphicOverlay);
            } catch (IOException e) {
                cameraSource.release();
                cameraSource = null;
            }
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
        // Only the camera request is handled here; any other request code goes to the superclass
        // unchanged.
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty grantResults array, which comes back when the request is interrupted, is
        // treated as a denial and leads to the dialog below.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // we have permission, so create the camerasource
            boolean autoFocus = getIntent().getBooleanExtra(AutoFocus, true);
            Date c = Calendar.getInstance().getTime();
            DateFormat df = new SimpleDateFormat("HH");
            boolean useFlash;
            String currTime = df.format(c);
            // The torch is used from 18:00 to 06:59, read as a 24-hour "HH" hour. For example,
            // "19" is greater than 17 and turns it on, "06" is less than 7 and turns it on, and
            // "07" leaves it off.
            if(Integer.parseInt(currTime)>17 || Integer.parseInt(currTime)<7)
            {
                useFlash=true;
            }
            else
            {
                useFlash=false;
            }
            createCameraSource(autoFocus, useFlash);
            return;
        }

        // On denial the dialog's only button closes the activity, because this screen cannot scan
        // without the camera.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        };

        new AlertDialog.Builder(this)
                .setTitle("Multitracker sample")
                .setMessage(R.string.no_camera_permission)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    /**
     * Asks the plate-reader host at the stored ANPR address for a number with a GET to port 5000.
     * The reply body is taken as the whole number: it goes into the input, where the text watcher
     * uppercases it, and is then spoken. A missing address, "NA" or an address shorter than 5
     * characters shows a toast and sends nothing.
     */
    void fetchAnprNumber()
    {
        String url=null;
        String anprip=readAnprIp();
        if (anprip == null || anprip.equals("NA") || anprip.length()<5) {
            Toast.makeText(this,"ANPR IP not visible. Please check device.",Toast.LENGTH_SHORT).show();
            return;
        }
        url="http://"+anprip+":5000/anpr_fetch";
        //Volley Request Queue
        if (anprQueue == null) {
            anprQueue = Volley.newRequestQueue(getApplicationContext());
        }
        RequestQueue queue = anprQueue;

        // The toast after the catch is reached only when building this JSONObject throws; a
        // request that is queued returns before it.
        JSONObject params = new JSONObject();
        try {
            params.put("Title", "my title");
            params.put("Message", "my message");
            // The non-cancelable progress dialog stays up until one of the two listeners dismisses
            // it, so the guard cannot act on the screen while the fetch is pending.
            progress=new SpotsDialog(this,R.style.BallsDialog);
            progress.show();
            progress.setMessage("Authenticating....");
            progress.setCancelable(false);
            StringRequest postRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response) {

                            progress.dismiss();

                            vehicleNumberInput.setText(response);
                            // QUEUE_ADD plays the number after any speech already queued instead
                            // of interrupting it.
                            tts.speak(response , TextToSpeech.QUEUE_ADD, null, "DEFAULT");


                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            progress.dismiss();
                            // On error the dialog closes and the input keeps whatever it already
                            // held.
                            Log.d("RESPONSE","That didn't work!");
                        }

                    }
            );
            // Each attempt waits 10 seconds, with Volley's default retry count. Volley adds
            // timeout times the multiplier on each retry, so 1.0 doubles the wait: 10 seconds,
            // then 20.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(
                    10000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    1.0f));
            // add it to the RequestQueue
            queue.add(postRequest);

            return;
        }catch (JSONException e){

        }
        Toast.makeText(this,"Please check controller connection",Toast.LENGTH_SHORT).show();
    }

    void updateAnprVisibility()
    {
        // The layout is shown only when the stored value is exactly "ENABLED"; a missing
        // preference reads as " " and hides it.
        String anpr=readsStaticANPR();
        if (anpr.equals("ENABLED")) {
            anprLayout.setVisibility(View.VISIBLE);
        } else {
            anprLayout.setVisibility(View.GONE);
        }
        // The listener is attached even when the layout is hidden; a GONE view receives no clicks,
        // so it has no effect until the layout is shown.
        anprLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchAnprNumber();
            }
        });
    }

    void setUpCamera()
    {

        // The two views are looked up first, because createCameraSource, requestCameraPermission
        // and the hint Snackbar all use graphicOverlay.
        preview = (CameraSourcePreview) findViewById(R.id.preview);
        graphicOverlay = (GraphicOverlay<OcrGraphic>) findViewById(R.id.graphicOverlay);

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            boolean autoFocus = true;
            boolean useFlash = false;

            // Uses the same rule as the permission callback: the torch is on when the hour is
            // above 17 or below 7.
            Date c = Calendar.getInstance().getTime();
            DateFormat df = new SimpleDateFormat("HH");

            String currTime = df.format(c);
            if(Integer.parseInt(currTime)>17 || Integer.parseInt(currTime)<7)
            {
                useFlash=true;
            }
            createCameraSource(autoFocus, useFlash);
        } else {
            requestCameraPermission();
        }

        gestureDetector = new GestureDetector(this, new CaptureGestureListener());
        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());

        Snackbar.make(graphicOverlay, "Tap to Speak. Pinch/Stretch to zoom",
                Snackbar.LENGTH_LONG)
                .show();


        // The language is set only after the engine reports success, so speech requested before
        // then uses the engine's default setup.
        TextToSpeech.OnInitListener listener =
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(final int status) {
                        if (status == TextToSpeech.SUCCESS) {
                            Log.d("OnInitListener", "Text to speech engine started successfully.");
                            tts.setLanguage(new Locale("en", "IN"));
                        } else {
                            Log.d("OnInitListener", "Error starting the text to speech engine.");
                        }
                    }
                };
        tts = new TextToSpeech(getApplicationContext(), listener);

        // The timer starts here, after the input and speech engine exist, because its ticks write
        // to the input and speak.
        startDetectionTimer();
    }

    /**
     * Sends only confirmed single taps, not the first tap of a double tap, to onTap using screen
     * coordinates. An unhandled tap falls back to the default behaviour.
     */
    private class CaptureGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            return onTap(event.getRawX(), event.getRawY()) || super.onSingleTapConfirmed(event);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors are called before the results are combined, so a handled scale event
        // cannot skip the gesture detector and each one sees the complete event stream.
        boolean scaleHandled = scaleGestureDetector.onTouchEvent(event);
        boolean gestureHandled = gestureDetector.onTouchEvent(event);
        return scaleHandled || gestureHandled || super.onTouchEvent(event);
    }

    void setBarrierButtonListeners()
    {
        // A single relay helper serves both barrier buttons; each button passes its own command
        // word.
        final SendCommandToRelay sendCommand = new SendCommandToRelay();

        closeButton.setOnClickListener((view) -> closeBarrier(sendCommand, view));
        openButton.setOnClickListener((view)->openBarrier(sendCommand,view));
    }

    void setSubmitListener()
    {
        submitLayout.setOnClickListener((view)->submitVehicleNumber(view));
    }

    void setupVehicleNumberInput()
    {
        // Keeps the input uppercase, so "mh12" becomes "MH12". The setText inside afterTextChanged
        // runs this watcher once more, but the text is then already uppercase, so no further
        // setText follows and the loop ends. The cursor is moved to the end because setText places
        // it at the start.
        vehicleNumberInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String originalString = s.toString();
                if(!originalString.equals(originalString.toUpperCase()))
                {
                    String upperCaseString = originalString.toUpperCase();
                    vehicleNumberInput.setText(upperCaseString);
                }
                vehicleNumberInput.setSelection(vehicleNumberInput.getText().length());
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears an error shown by submit or by focus loss, so the message stays
                // only until the guard starts correcting the text.
                vehicleNumberLayout.setError(null);
            }
        });
        vehicleNumberInput.setOnFocusChangeListener((view,hasFocus)->{
            validateOnFocusLost(view,hasFocus);
        });
    }

    void startDetectionTimer()
    {
        // Checks every 1000 ms for up to 120000 ms, about 120 ticks. A stored value other than " "
        // or "" stops the timer, is spoken, replaces the input text in uppercase and is reset to "
        // ", so it is used only once. After a match or timeout, only taps read the preference.
        timer = new CountDownTimer(120000, 1000) {

            public void onTick(long millisUntilFinished) {
                if(!readDetectedNumber().equals(null) && !readDetectedNumber().equals(" ") && !readDetectedNumber().equals(""))
                {
                    timer.cancel();
                    tts.speak(readDetectedNumber(), TextToSpeech.QUEUE_ADD, null, "DEFAULT");
                    Intent result = new Intent();
                    result.putExtra("vno", readDetectedNumber());
                    vehicleNumberInput.setText(null);
                    vehicleNumberInput.setText( readDetectedNumber().toUpperCase());
                    writeDetectedNumber(" ");
                }
            }

            public void onFinish() {
                // At timeout it speaks a prompt to tap; from then on only onTap picks up new
                // detections.
                timer.cancel();
                tts.speak("Try tapping the screen after few seconds", TextToSpeech.QUEUE_ADD, null, "DEFAULT");
            }
        }.start();
    }

    @Override
    public void onBackPressed()
    {
        // Returns " " as the number to the caller with RESULT_OK and clears the shared detected
        // number, so a later visit to this screen does not start with a stale value.
        timer.cancel();
        Intent result = new Intent();
        result.putExtra("vno", " ");
        setResult(Activity.RESULT_OK, result);
        writeDetectedNumber(" ");
        finish();
    }

    /**
     * Returns true when a detected number was present and was copied into the input, and false
     * otherwise, which lets the gesture listener fall back to default handling. The four-argument
     * speak method exists only from API 21, so older devices fill the input silently and say
     * nothing while detection is still running.
     */
    private boolean onTap(float rawX, float rawY) {
        boolean speaking=false;
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        if(!readDetectedNumber().equals(null) && !readDetectedNumber().equals(" ") && !readDetectedNumber().equals(""))
        {
            if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP){
                tts.speak(readDetectedNumber(), TextToSpeech.QUEUE_ADD, null, "DEFAULT");
                Intent result = new Intent();
                result.putExtra("vno", readDetectedNumber());
                // The input takes the uppercase form, and the preference is reset to " " straight
                // after, so a second tap without a new detection counts as still processing.
                vehicleNumberInput.setText( readDetectedNumber().toUpperCase());
                writeDetectedNumber(" ");
                speaking=true;
            }
            else{
                Intent result = new Intent();
                result.putExtra("vno", readDetectedNumber());
                vehicleNumberInput.setText( readDetectedNumber().toUpperCase());
                writeDetectedNumber(" ");
                speaking=true;
            }
        }
        else{
            if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
                tts.speak("I am still processing", TextToSpeech.QUEUE_ADD, null, "DEFAULT");
                speaking=false;
            }
        }

        return speaking;
    }

    /**
     * Activity method for initializing relevant fields
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are found before the helper methods that use them. The detected number is reset to
        // " " before setUpCamera starts the timer, so its first tick cannot pick up a number left
        // by an earlier scan.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v2_unknown_guest_page2);

        closeButton = (FloatingActionButton)findViewById(R.id.fab_close);
        openButton = (FloatingActionButton)findViewById(R.id.fab_open);

        vehicleNumberInput = (EditText)findViewById(R.id.input_vehicle_number);
        vehicleNumberInput.setText(null);

        vehicleNumberLayout = (TextInputLayout)findViewById(R.id.text_input_vehicle_number);

        submitLayout = (RelativeLayout)findViewById(R.id.submit_layout);
        anprLayout = (RelativeLayout)findViewById(R.id.anpr_main);

        TextView manualanpr=(TextView)findViewById(R.id.manual_anpr);
        final LinearLayout cameraLayout=(LinearLayout)findViewById(R.id.camera_layout);
        // The manual link only reveals the camera section; the camera source and timer were
        // already set up by setUpCamera regardless.
        manualanpr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraLayout.setVisibility(View.VISIBLE);

            }
        });

        updateAnprVisibility();
        setupVehicleNumberInput();
        writeDetectedNumber(" ");
        setBarrierButtonListeners();
        setUpCamera();
        setSubmitListener();

    }
    /**
     * To read the scan type from shared preferences
     * */
    public String readScanType() {
        // Each preference lives in its own file named the same as its key. The first read with a
        // null default only tests whether the key is present, and the result is the stored string
        // or " ", never null.
        String scanType;
        final SharedPreferences preferences = getSharedPreferences("scan_type", Context.MODE_PRIVATE);
        String scanT = preferences.getString("scan_type", null);
        if(scanT !=null) {
            scanType = preferences.getString("scan_type", " ");
        }
        else{
            scanType = " ";
        }
        return scanType;
    }
    /**
     * With no CCTV address stored it goes straight to VMSSuccessScreen. Otherwise it posts email,
     * scan_type "unknown_guest" and the stored photo id to port 5000, waiting up to 20 seconds to
     * connect or write and 30 seconds to read. Every outcome, whether failure, a reply that is not
     * JSON, or success, ends on VMSSuccessScreen.
     */
    void capturePhotoAndSubmit()
    {
        String cctvip=null;
        final SharedPreferences preferencescctv = getSharedPreferences("CCTV", Context.MODE_PRIVATE);
        String cctv_ip = preferencescctv.getString("ipaddress", null);
        if(cctv_ip==null)
        {

            Intent nextwindow=new Intent(this, VMSSuccessScreen.class);
            startActivity(nextwindow);
            finish();
            return;
        }

        cctvip="http://"+cctv_ip+":5000/capture";

        MediaType mediaType = MediaType.parse("application/json");
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        JSONObject postdata = new JSONObject();
        try {
            List<String> emailstring=new ArrayList<String>();
            emailstring.add(email);
            postdata.put("email",emailstring.toString() );
            postdata.put("scan_type", "unknown_guest");
            // readsVMSPhotoId yields " " when no id is stored, so the request is sent with that
            // value rather than failing.
            postdata.put("photo_uuid", readsVMSPhotoId());
        } catch(JSONException e){
            e.printStackTrace();
        }

        RequestBody body = RequestBody.create(postdata.toString(), mediaType);
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(cctvip)
                .post(body)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .build();

        progress=new SpotsDialog(this,R.style.BallsDialog);
            progress.show();
            progress.setMessage("Authenticating....");
            progress.setCancelable(false);

        // OkHttp runs these callbacks on its own worker thread, not on the main thread.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                progress.dismiss();
                Intent nextwindow=new Intent(V2UnknownGuestPage2.this, VMSSuccessScreen.class);
                startActivity(nextwindow);
                finish();
            }

            @Override
            public void onResponse(Call call, final okhttp3.Response response) throws IOException {

                progress.dismiss();
                JSONObject obj= null;
                try {
                    // The whole reply body is read as one string. When the "data" field is
                    // missing, the inner catch skips storing the picture and the flow still
                    // reaches the success screen.
                    obj = new JSONObject(response.body().string());
                    String photob=null;
                    try{
                        photob=obj.getString("data");
                        writePicBase64(photob);
                    }
                    catch (Exception e){

                    }
                    Intent nextwindow=new Intent(V2UnknownGuestPage2.this, VMSSuccessScreen.class);
                    startActivity(nextwindow);
                    finish();

                } catch (JSONException e) {
                    Intent nextwindow=new Intent(V2UnknownGuestPage2.this, VMSSuccessScreen.class);
                    startActivity(nextwindow);
                    finish();
                    e.printStackTrace();
                }

                return;
            }

        });
    }
    /**
     * Saves the string from the reply's "data" field under its own preference file; apply writes
     * to disk in the background.
     */
    public void writePicBase64(String detv) {
        SharedPreferences prefs = getSharedPreferences("vms_pic_base_64", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("vms_pic_base_64", detv);
        editor.apply();
    }
    /**
     * The single-space value written here is the shared "nothing detected" marker; commit writes
     * to disk synchronously on the calling thread, unlike the apply used by the other writers.
     */
    public void writeDetectedNumber(String detv) {
        final SharedPreferences preferences = getSharedPreferences("detected_number", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("detected_number", detv);
        editor.commit();
    }
    /**
     * Returns the stored value or " ", never null. The timer and onTap treat both " " and "" as no
     * detection.
     */
    public String readDetectedNumber() {
        String detectedVehicleNumber;
        final SharedPreferences preferences = getSharedPreferences("detected_number", Context.MODE_PRIVATE);
        String detectedVehicleNumberString = preferences.getString("detected_number", null);
        if(detectedVehicleNumberString!=null) {
            detectedVehicleNumber = preferences.getString("detected_number", " ");
        }
        else{
            detectedVehicleNumber = " ";
        }
        return detectedVehicleNumber;
    }
    public String readsGuestType() {
        String guestType;
        // submitVehicleNumber compares this with "private".
        final SharedPreferences preferences = getSharedPreferences("vms_guest_type", Context.MODE_PRIVATE);
        String guestTypeString = preferences.getString("vms_guest_type", null);
        if(guestTypeString!=null) {
            guestType = preferences.getString("vms_guest_type", " ");
        }
        else{
            guestType = " ";
        }
        return guestType;
    }
    public void writeVMSAuthorisationType(String detv) {
        // processFinish stores "PRIVATE_WHITELISTED" here when a complete matching record comes
        // back.
        SharedPreferences prefs = getSharedPreferences("vms_auth_type", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("vms_auth_type", detv);
        editor.apply();
    }
    public String readsVMSAuthorisationType() {
        String authorisationType;
        final SharedPreferences preferences = getSharedPreferences("vms_auth_type", Context.MODE_PRIVATE);
        String authorisationTypeString = preferences.getString("vms_auth_type", null);
        if(authorisationTypeString!=null) {
            authorisationType = preferences.getString("vms_auth_type", " ");
        }
        else{
            authorisationType = " ";
        }
        return authorisationType;
    }
    public void writeVMSCustomerMobile(String detv) {
        // Holds the "customer_mobile" value from a whitelisted lookup record.
        SharedPreferences prefs = getSharedPreferences("vms_customer_mobile", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("vms_customer_mobile", detv);
        editor.apply();
    }
    public String readsVMSCustomerMobile() {
        String customerMobile;
        final SharedPreferences preferences = getSharedPreferences("vms_customer_mobile", Context.MODE_PRIVATE);
        String customerMobileString = preferences.getString("vms_customer_mobile", null);
        if(customerMobileString!=null) {
            customerMobile = preferences.getString("vms_customer_mobile", " ");
        }
        else{
            customerMobile = " ";
        }
        return customerMobile;
    }
    public void writeVMSVisitId(String detv) {
        // Holds the "visit_id" value from a whitelisted lookup record.
        SharedPreferences prefs = getSharedPreferences("vms_visit_id", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("vms_visit_id", detv);
        editor.apply();
    }
    public String readsVMSPhotoId() {
        String vmsPhotoId;
        // capturePhotoAndSubmit reads this to fill "photo_uuid"; a missing key yields " ".
        final SharedPreferences preferences = getSharedPreferences("vms_photo_id", Context.MODE_PRIVATE);
        String vmsPhotoIdString = preferences.getString("vms_photo_id", null);
        if(vmsPhotoIdString!=null) {
            vmsPhotoId = preferences.getString("vms_photo_id", " ");
        }
        else{
            vmsPhotoId = " ";
        }
        return vmsPhotoId;
    }
    public String readsStaticANPR() {
        String staticANPR;
        // updateAnprVisibility shows the plate-reader button only when this reads exactly
        // "ENABLED".
        final SharedPreferences preferences = getSharedPreferences("static_anpr", Context.MODE_PRIVATE);
        String staticANPRString = preferences.getString("static_anpr", null);
        if(staticANPRString!=null) {
            staticANPR = preferences.getString("static_anpr", " ");
        }
        else{
            staticANPR = " ";
        }
        return staticANPR;
    }
    /*
     * The processFinish method is called when a time consuming process such as network transactions etc are completed. The method is inherited from the
     * AsyncResponse Interface
     * */
    @Override
    public void processFinish(String output){
        // With scanType equal to "static_anpr", the result is ignored apart from closing the
        // dialog.
        if(scanType.equals("static_anpr"))
        {

            progress.dismiss();
            return;
        }

        progress.dismiss();

        if (output != null) {
            try {
                // Any parse failure, including a missing "data" object, lands in the outer catch
                // and opens page 3.
                JSONObject obj = new JSONObject(output);
                JSONObject obj2 = obj.getJSONObject("data");
                String phoneno = null;


                // getString throws for a missing key, so all nine fields must be present to reach
                // capturePhotoAndSubmit. The writes happen in order, so a record without
                // "visit_id" has already set email but stores nothing and falls through to page 3.
                try {
                    obj2.getString("vehicle_number");
                    obj2.getString("updated_on");
                    obj2.getString("is_whitelisted");
                    obj2.getString("date_whitelisted");
                    phoneno = obj2.getString("customer_mobile");
                    obj2.getString("customer_name");
                    email = obj2.getString("customer_email");
                    obj2.getString("customer_address");
                    writeVMSVisitId(obj2.getString("visit_id"));

                    writeVMSAuthorisationType("PRIVATE_WHITELISTED");
                    writeVMSCustomerMobile(phoneno);

                    // The try blocks around cancel absorb a null timer, so navigation goes ahead
                    // either way.
                    try {
                        timer.cancel();
                    }catch (Exception e){
                    }
                    capturePhotoAndSubmit();
                    return;


                } catch (Exception ex) {

                }


                Intent intent = new Intent(this ,V2UnknownGuestPage3.class);
                try {
                    timer.cancel();
                }catch (Exception e){
                }
                startActivity(intent);
                finish();
            } catch (Exception ex) {

                Intent intent = new Intent(this ,V2UnknownGuestPage3.class);
                try {
                    timer.cancel();
                }catch (Exception e){
                }
                startActivity(intent);
                finish();
            }

        }else{

            // A null result also leads to page 3, where the guest is handled as unmatched.
            Intent intent = new Intent(this ,V2UnknownGuestPage3.class);
            try {
                timer.cancel();
            }catch (Exception e){
            }
            startActivity(intent);
            finish();

        }





    }
    private void closeBarrier(SendCommandToRelay sendCommand, View view)
    {
        // Sends "close" through the shared relay helper, with this activity as the context.
        sendCommand.OpenBarrier(this,"close");
    }

    private void openBarrier(SendCommandToRelay sendCommand, View view)
    {
        // Sends "open" through the same helper, so the two buttons differ only in that command
        // word.
        sendCommand.OpenBarrier(this,"open");
    }

    /**
     * To read the selected society id from shared preferences
     * */
    public String readsSelectedSocietyId() {
        String selectedSocietyId;
        final SharedPreferences preferences = getSharedPreferences("selected_society_id", Context.MODE_PRIVATE);
        // Same presence test as the other readers: the stored id or " ".
        String selectedSocietyIdString = preferences.getString("selected_society_id", null);
        if(selectedSocietyIdString !=null) {
            selectedSocietyId = preferences.getString("selected_society_id", " ");
        }
        else{
            selectedSocietyId = " ";
        }
        return selectedSocietyId;
    }
    /**
     * To read the vehicle number from shared preferences
     * */
    public String readsVehicleNumber() {
        String vehicleNumber;
        final SharedPreferences preferences = getSharedPreferences("vms_vehicle_no", Context.MODE_PRIVATE);
        // Read back with the same presence check; submitVehicleNumber writes this key before
        // leaving for page 3.
        String vehicleNumberString = preferences.getString("vms_vehicle_no", null);
        if(vehicleNumberString!=null) {
            vehicleNumber = preferences.getString("vms_vehicle_no", " ");
        }
        else{
            vehicleNumber = " ";
        }
        return vehicleNumber;
    }
    /**
     * To write the updated vehicle number to shared preferences
     * */
    public void writeVehicleNumber(String detv) {
        // Saves the number exactly as shown in the input, which the text watcher keeps uppercase.
        SharedPreferences prefs = getSharedPreferences("vms_vehicle_no", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("vms_vehicle_no", detv);
        editor.apply();
    }

    /**
     * To read the location_of_scan from shared preferences
     * */
    public String readsLocationOfScan() {
        String locationOfScan;
        final SharedPreferences preferences = getSharedPreferences("location_of_scan", Context.MODE_PRIVATE);
        // Returns the stored scan location or " ".
        String locationOfScanString = preferences.getString("location_of_scan", null);
        if(locationOfScanString !=null) {
            locationOfScan = preferences.getString("location_of_scan", " ");
        }
        else{
            locationOfScan = " ";
        }
        return locationOfScan;
    }
    String readAnprIp()
    {
        // Unlike the other readers, this returns null when the key is absent, and fetchAnprNumber
        // checks for that.
        final SharedPreferences preferences = getSharedPreferences("ANPR", Context.MODE_PRIVATE);
        String ipsSaved= preferences.getString("ipaddress_anpr", null);
        return ipsSaved;
    }
    /**
     * Saves the entered vehicle number and moves to the next page
     * @param view
     */
    private void submitVehicleNumber(View view) {
        // A number needs at least 7 characters, so "MH12AB" (6) shows the error and "MH12AB1" is
        // saved. The error clears on the next edit through onTextChanged.
        if(vehicleNumberInput.getText().toString().isEmpty() || vehicleNumberInput.getText().toString().length() < 7) {
            vehicleNumberLayout.setError("Enter Valid Registration Number");
        }
        else {
            writeVehicleNumber(vehicleNumberInput.getText().toString());

            // Both branches cancel the timer and open V2UnknownGuestPage3 after the number has
            // been saved.
            if(readsGuestType().equals("private"))
            {
                Intent intent = new Intent(this, V2UnknownGuestPage3.class);
                try {
                    timer.cancel();
                } catch (Exception e) {
                }
                startActivity(intent);
                finish();
            }
            else {
                Intent intent = new Intent(this, V2UnknownGuestPage3.class);
                try {
                    timer.cancel();
                } catch (Exception e) {
                }
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * To validate the Vehicle Number when entered in the input
     * @param view
     * @param hasFocus
     * */
    private void validateOnFocusLost(View view, boolean hasFocus) {
        // Reads the field's own focus state rather than the hasFocus argument; the error appears
        // only once focus has left and the text is shorter than 7 characters.
        if (!vehicleNumberInput.hasFocus()) {
            if(vehicleNumberInput.getText().toString().isEmpty() || vehicleNumberInput.getText().toString().length() < 7) {
                vehicleNumberLayout.setError("Enter Valid Registration Number");
            }
        }
    }


}
