/*
 * Runs a live camera preview that decodes barcodes and routes each decoded value by its content.
 * Maid passes are checked against a local SQLite store, vehicle codes are looked up in another
 * local store, visitor passes are posted to a backend, and guest and luggage codes are handed to a
 * landing screen. A WorkflowModel's LiveData drives the flow: its state changes start or stop the
 * preview and update a prompt chip, and each detected barcode reaches onBarcodeDetected. The
 * AsyncHttpPost replies all arrive in processFinish, which tells them apart by the shared
 * requestType field. Settings come from several single-key SharedPreferences files.
 */
package com.pelnonix.society.societyserviceprovider.BarCodeSample;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.chip.Chip;
import com.google.common.base.Objects;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.pelnonix.society.societyserviceprovider.AccessGranted;
import com.pelnonix.society.societyserviceprovider.AsyncBitmapResponse;
import com.pelnonix.society.societyserviceprovider.AsyncGettingBitmapFromUrl;
import com.pelnonix.society.societyserviceprovider.AsyncHttpPost;
import com.pelnonix.society.societyserviceprovider.AsyncResponse;
import com.pelnonix.society.societyserviceprovider.BarCodeSample.barcodedetection.BarcodeProcessor;
import com.pelnonix.society.societyserviceprovider.BarCodeSample.barcodedetection.BarcodeResultFragment;
import com.pelnonix.society.societyserviceprovider.BarCodeSample.camera.CameraSource;
import com.pelnonix.society.societyserviceprovider.BarCodeSample.camera.CameraSourcePreview;
import com.pelnonix.society.societyserviceprovider.BarCodeSample.camera.GraphicOverlay;
import com.pelnonix.society.societyserviceprovider.BarCodeSample.camera.WorkflowModel;
import com.pelnonix.society.societyserviceprovider.BarCodeSample.settings.SettingsActivity;
import com.pelnonix.society.societyserviceprovider.DatabaseHandler;
import com.pelnonix.society.societyserviceprovider.DenyAccess;
import com.pelnonix.society.societyserviceprovider.LandingScreen;
import com.pelnonix.society.societyserviceprovider.LoggingInterceptor;
import com.pelnonix.society.societyserviceprovider.Maid;
import com.pelnonix.society.societyserviceprovider.MaidResultScreen;
import com.pelnonix.society.societyserviceprovider.MaidSQLStore;
import com.pelnonix.society.societyserviceprovider.OfflineLogs;
import com.pelnonix.society.societyserviceprovider.OfflineSQLStore;
import com.pelnonix.society.societyserviceprovider.R;
import com.pelnonix.society.societyserviceprovider.ResultScanVehicle;
import com.pelnonix.society.societyserviceprovider.Visitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

/** Demonstrates the barcode scanning workflow using camera preview. */
public class LiveBarcodeScanningActivity extends AppCompatActivity
    implements View.OnClickListener,AsyncResponse,AsyncBitmapResponse {

  /**
   * Log tag used when the camera preview fails to start.
   */
  private static final String TAG = "LiveBarcodeActivity";

  /**
   * Created in onCreate on top of the graphic overlay. It is released and set to null in onDestroy
   * or when the preview fails to start, so startCameraPreview checks for null before using it.
   */
  private CameraSource cameraSource;
  private CameraSourcePreview preview;
  private GraphicOverlay graphicOverlay;
  private Chip promptChip;
  private AnimatorSet promptChipAnimator;
  private View settingsButton;
  private View flashButton;
  /**
   * Obtained through ViewModelProviders, so it survives configuration changes. It holds the
   * camera-live flag that startCameraPreview and stopCameraPreview consult, and it publishes the
   * state and detected-barcode LiveData this activity observes.
   */
  private WorkflowModel workflowModel;
  /**
   * Last workflow state acted on. onWorkflowStateChanged ignores a state equal to this one. It is
   * reset to NOT_STARTED in onResume and onPause so that the next DETECTING is treated as a change
   * and restarts the preview.
   */
  private WorkflowModel.WorkflowState currentWorkflowState;
  /**
   * Speech engine for scan feedback on API 21 and above. It is stopped and shut down in onDestroy.
   */
  private TextToSpeech tts;

  /**
   * Society id from the launching intent. It is sent with every backend request and forwarded to
   * each screen this activity starts.
   */
  String societyId=null;
  /**
   * Details copied from the matched local maid record in onBarcodeDetected. MaidScanResultScreen
   * forwards them, and processFinish uses them for the offline log entry and the staleness check.
   */
  String maidQrCode=null;
  /**
   * Set to "ACCESS_GRANTED" only when the stored status is exactly "GRANTED", and to
   * "ACCESS_DENIED" otherwise. It is written into the offline log when the validation request gets
   * no reply.
   */
  String maidAccessStatus=null;
  /**
   * Raw value of the barcode being processed. It is shared with requestGuestVerification and the
   * visit-log branches, which send it as the qr_code or visit_id.
   */
  String lastBarcode=null;
  /**
   * Tag of the request whose reply processFinish is waiting for. Each request starter sets it, and
   * processFinish branches on it.
   */
  String requestType=null;
  /**
   * Timestamp stored on the matched maid record. In automatic mode processFinish compares it with
   * the current time to decide whether the local maid list is stale.
   */
  String lastUpdateTs=null;
  String maidName=null;
  String maidPicUrl=null;
  String worksAt=null;
  /**
   * Taken from the "type" intent extra. For unknown-visitor codes it selects the payload and
   * request tag: vendor, others, otp_verified or exit_scan.
   */
  String visitorType="na";
  /**
   * Human-readable vehicle label that sendEntryAlert builds for vendor alerts.
   */
  String vehicleTypeLabel=" ";
  /**
   * The fields from here down to approvalState start as a single space. They are filled from the
   * intent's "data" map when a visit log is posted, then read by sendEntryAlert once the reply
   * arrives.
   */
  String vehicleType=" ";
  String guestType=" ";
  String residentMobile=" ";
  String scanLocation=" ";
  String vendorName=" ";
  String guestMobile=" ";
  String vehicleRegistrationNumber=" ";
  String approvalState=" ";
  /**
   * Id of a visitor photo. "NA" or null means there is no photo. Any other value makes
   * sendWhatsAppMessage download the image and share it along with the alert text.
   */
  String photoUuid="NA";
  /**
   * Gate for unknown-visitor requests. It is cleared while a visit-log or exit request is pending
   * and set back when processFinish handles the reply, so a second scan of the same pass does not
   * post twice.
   */
  boolean canProceed=true;
  /**
   * Result of the duplicate-scan check in onBarcodeDetected. requestGuestVerification also clears
   * it, and the guest_enquire reply sets it again.
   */
  Boolean scanAllowed=true;



  /**
   * Reads the extras, starts the speech engine, inflates the layout, wires the buttons and builds
   * the camera source. The preview itself is not started here: it starts when the workflow model
   * reaches DETECTING in onResume.
   */
  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);

    Intent intent=getIntent();
    societyId=intent.getStringExtra("society_id");
    // A missing extra leaves null here rather than the "na" default, because getStringExtra
    // returns null for absent keys.
    try{
      visitorType=intent.getStringExtra("type");
    } catch (Exception e){}

    try{
      photoUuid=intent.getStringExtra("photo_uuid");
    } catch (Exception e){}


    // On successful init, the engine's language is set to English (India). A failed init is only
    // logged, and later speak calls still go to the engine.
    TextToSpeech.OnInitListener onInitListener =new TextToSpeech.OnInitListener(){
      @Override
      public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
          Log.d("OnInitListener", "Text to speech engine started successfully.");
          tts.setLanguage(new Locale("en", "IN"));
        }else {
          Log.d("OnInitListener", "Error starting the text to speech engine.");
        }
      }
    };

    // The engine is built with the application context. It is owned by this activity and shut down
    // in onDestroy.
    tts= new TextToSpeech(getApplicationContext(), onInitListener);


    // The layout must be set before the findViewById calls below. The observers registered in
    // setUpWorkflowModel also touch these views.
    setContentView(R.layout.activity_live_barcode);

    preview = findViewById(R.id.camera_preview);
    graphicOverlay = findViewById(R.id.camera_preview_graphic_overlay);

    graphicOverlay.setOnClickListener(this);
    // The camera source draws detection graphics onto the overlay that was just looked up.
    cameraSource = new CameraSource(graphicOverlay);

    promptChip = findViewById(R.id.bottom_prompt_chip);
    // Entry animation that plays when the prompt chip changes from gone to visible.
    promptChipAnimator =
        (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.bottom_prompt_chip_enter);
    promptChipAnimator.setTarget(promptChip);

    findViewById(R.id.close_button).setOnClickListener(this);
    flashButton = findViewById(R.id.flash_button);
    flashButton.setOnClickListener(this);
    settingsButton = findViewById(R.id.settings_button);
    settingsButton.setOnClickListener(this);

    // Called last because the observers immediately use promptChip, preview and flashButton, which
    // must already be assigned.
    setUpWorkflowModel();
  }


  @Override
  protected void onResume() {
    // Marks the camera as frozen first so that the guard in startCameraPreview lets the preview
    // start. The state is reset to NOT_STARTED so that the DETECTING set below counts as a change.
    // A new BarcodeProcessor is attached on every resume.
    super.onResume();

    workflowModel.markCameraFrozen();
    settingsButton.setEnabled(true);
    currentWorkflowState = WorkflowModel.WorkflowState.NOT_STARTED;
    cameraSource.setFrameProcessor(new BarcodeProcessor(graphicOverlay, workflowModel));
    // Setting DETECTING fires the state observer. It calls onWorkflowStateChanged, which shows the
    // prompt and starts the camera preview.
    workflowModel.setWorkflowState(WorkflowModel.WorkflowState.DETECTING);
  }

  @Override
  protected void onPostResume() {
    super.onPostResume();
    // Dismisses any barcode result sheet that was left open when the activity paused.
    BarcodeResultFragment.dismiss(getSupportFragmentManager());
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The reset lets the next onResume restart detection even if the model still reports
    // DETECTING.
    currentWorkflowState = WorkflowModel.WorkflowState.NOT_STARTED;
    stopCameraPreview();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stops pending speech before shutting down the engine, then releases the camera. cameraSource
    // is set to null so that later preview calls skip it.
    if (tts != null) {
      tts.stop();
      tts.shutdown();
    }
    if (cameraSource != null) {
      cameraSource.release();
      cameraSource = null;
    }
  }

  @Override
  public void onClick(View view) {
    // Dispatches clicks on the close, flash and settings buttons. Clicks on the overlay reach this
    // method too but match none of these ids.
    int id = view.getId();
    if (id == R.id.close_button) {
      onBackPressed();
    } else if (id == R.id.flash_button) {
      // The button's selected state doubles as the torch flag. Toggling it switches the camera
      // between the torch and off modes. stopCameraPreview also deselects it.
      if (flashButton.isSelected()) {
        flashButton.setSelected(false);
        cameraSource.updateFlashMode(Camera.Parameters.FLASH_MODE_OFF);
      } else {
        flashButton.setSelected(true);
        cameraSource.updateFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
      }
    } else if (id == R.id.settings_button) {
      // The settings button is disabled so that a second tap cannot launch settings twice.
      // onResume enables it again.
      settingsButton.setEnabled(false);
      startActivity(new Intent(this, SettingsActivity.class));
    }
  }

  /**
   * Left empty. The lint warning about not calling super is suppressed on purpose.
   */
  @SuppressLint("MissingSuperCall")
  @Override
  public void onPointerCaptureChanged(boolean hasCapture) {
  }

  /**
   * Reacts to workflow model state changes. It ignores null and repeated states. Otherwise it
   * shows or hides the prompt chip with a matching message and starts or stops the camera preview.
   */
  private void onWorkflowStateChanged(WorkflowModel.WorkflowState workflowState) {
    if (workflowState == null || Objects.equal(currentWorkflowState, workflowState)) {
      return;
    }

    currentWorkflowState = workflowState;
    Log.d("LiveBarcodeActivity", "Current workflow state: " + currentWorkflowState.name());

    // The chip's visibility is captured before the switch so the method can detect a change from
    // gone to visible.
    boolean wasPromptChipGone = (promptChip.getVisibility() == View.GONE);

    // DETECTING and CONFIRMING keep the camera running with a prompt. SEARCHING shows a prompt but
    // freezes the camera. The remaining states hide the chip.
    switch (workflowState) {
      case DETECTING:
        promptChip.setVisibility(View.VISIBLE);
        promptChip.setText(R.string.prompt_point_at_a_barcode);
        startCameraPreview();
        break;
      case CONFIRMING:
        promptChip.setVisibility(View.VISIBLE);
        promptChip.setText(R.string.prompt_move_camera_closer);
        startCameraPreview();
        break;
      case SEARCHING:
        promptChip.setVisibility(View.VISIBLE);
        promptChip.setText(R.string.prompt_searching);
        stopCameraPreview();
        break;
      // A detected or searched result hides the chip and freezes the preview, so the frame stays
      // still while the barcode is handled.
      case DETECTED:
      case SEARCHED:
        promptChip.setVisibility(View.GONE);
        stopCameraPreview();
        break;
      default:
        promptChip.setVisibility(View.GONE);
        break;
    }

    // The entry animation plays only on a change from gone to visible, and it is not restarted
    // while it is still running.
    boolean shouldPlayPromptChipEnteringAnimation =
        wasPromptChipGone && (promptChip.getVisibility() == View.VISIBLE);
    if (shouldPlayPromptChipEnteringAnimation && !promptChipAnimator.isRunning()) {
      promptChipAnimator.start();
    }
  }

  /**
   * Passes the barcode's raw value to onBarcodeDetected. A null barcode from the LiveData is
   * ignored.
   */
  private void handleDetectedBarcode(FirebaseVisionBarcode barcode) {

    if (barcode != null) {
      ArrayList<FirebaseVisionBarcode> barcodeList = new ArrayList<>();
      onBarcodeDetected(barcode.getRawValue().toString());
    }
  }

  private void setUpWorkflowModel() {
    // Both observers are tied to this activity's lifecycle, so they only receive values while it
    // is started and are removed when it is destroyed.
    workflowModel = ViewModelProviders.of(this).get(WorkflowModel.class);

    // Observes the workflow state changes, if happens, update the overlay view indicators and
    // camera preview state.
    workflowModel.workflowState.observe(
        this,
        workflowState -> {
          onWorkflowStateChanged(workflowState);
        });

    // Observes changes on the detected barcodes and handles a detected barcode.
    workflowModel.detectedBarcode.observe(
        this,
        barcode -> {
          handleDetectedBarcode(barcode);
        });

  }

  /**
   * The camera is marked live before preview.start. If the start throws IOException, the camera
   * source is released and set to null, so later calls here do nothing until the activity is
   * recreated.
   */
  private void startCameraPreview() {
    if (!workflowModel.isCameraLive() && cameraSource != null) {
      try {
        workflowModel.markCameraLive();
        preview.start(cameraSource);
      } catch (IOException e) {
        Log.e(TAG, "Failed to start camera preview!", e);
        cameraSource.release();
        cameraSource = null;
      }
    }
  }

  /**
   * Only acts when the camera is live. It freezes the camera, deselects the flash button and stops
   * the preview.
   */
  private void stopCameraPreview() {
    if (workflowModel.isCameraLive()) {
      workflowModel.markCameraFrozen();
      flashButton.setSelected(false);
      preview.stop();
    }
  }

  /**
   * Current local time in the "yyyy-MM-dd HH:mm:ss" pattern. The two difference methods parse this
   * same pattern, and it is the format stored as the last-scan timestamp and on each maid record.
   */
  private String getDateTime() {
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    Date date = new Date();
    return dateFormat.format(date);
  }

  /**
   * Parses both timestamps with the shared pattern and returns the total whole minutes between
   * them. Example on one day: 10:00:00 to 13:05:30 is 11,130,000 ms, so it returns 185. The
   * printed components for the same input are 30 seconds, 5 minutes and 3 hours.
   */
  private long getDateTimeDiffInMins(String start_dt,String end_dt){
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date date1 = null;
    Date date2 = null;

    try {
      date1 = simpleDateFormat.parse(start_dt);
      date2 = simpleDateFormat.parse(end_dt);
    } catch (ParseException e) {
      e.printStackTrace();
    }

    // Calculate time difference
    // in milliseconds
    long difference_In_Time
        = date2.getTime() - date1.getTime();

    // Calculate time difference in
    // seconds, minutes and hours
    long difference_In_Seconds
        = (difference_In_Time
        / 1000)
        % 60;

    // The seconds and minutes values are remainders used only by the debug prints. The returned
    // total is computed separately from the full millisecond difference.
    long difference_In_Minutes
        = (difference_In_Time
        / (1000 * 60))
        % 60;

    long difference_In_Hours
        = (difference_In_Time
        / (1000 * 60 * 60));

    System.out.println(
        "Time in seconds: "
            + difference_In_Seconds
            + " seconds.");

    System.out.println(
        "Time in minutes: "
            + difference_In_Minutes
            + " minutes.");

    System.out.println(
        "Time in hours: "
            + difference_In_Hours
            + " hours.");

    // Total elapsed minutes
    return difference_In_Time / (1000 * 60);
  }

  /**
   * Same parsing as getDateTimeDiffInMins, but returns total whole seconds. Example: 10:00:00 to
   * 10:00:04 gives 4,000 ms, so it returns 4, which falls inside the five-second duplicate window.
   */
  private long getDateTimeDiffInSecs(String start_dt,String end_dt){
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date date1 = null;
    Date date2 = null;

    try {
      date1 = simpleDateFormat.parse(start_dt);
      date2 = simpleDateFormat.parse(end_dt);
    } catch (ParseException e) {
      e.printStackTrace();
    }

    // Calculate time difference
    // in milliseconds
    long difference_In_Time
        = date2.getTime() - date1.getTime();

    // Calculate time difference in
    // seconds, minutes and hours
    long difference_In_Seconds
        = (difference_In_Time
        / 1000)
        % 60;

    long difference_In_Minutes
        = (difference_In_Time
        / (1000 * 60))
        % 60;

    long difference_In_Hours
        = (difference_In_Time
        / (1000 * 60 * 60));

    // Debug output only. The prints do not affect the returned value.
    System.out.println(
        "Time in seconds: "
            + difference_In_Seconds
            + " seconds.");

    System.out.println(
        "Time in minutes: "
            + difference_In_Minutes
            + " minutes.");

    System.out.println(
        "Time in hours: "
            + difference_In_Hours
            + " hours.");

    // Total elapsed seconds
    return difference_In_Time / 1000;
  }

  /**
   * Central routing for a decoded value. It first applies duplicate suppression, then chooses a
   * branch by content: "maid" anywhere, the prefix "vehic", "unknown_v" anywhere, then "guest"
   * anywhere. Any other value is ignored and scanning continues. The branches either handle the
   * scan in place and keep scanning, hand off to another screen, or post a request and wait for
   * processFinish.
   */
  public void onBarcodeDetected(String barcode) {

    Boolean scanAllowedForBackend;

    // The API level chooses the feedback path. The four-argument TextToSpeech.speak exists from
    // API 21 (Lollipop). Older devices play bundled sound clips instead.
    int version = Build.VERSION.SDK_INT;

    lastBarcode=barcode;

    // Duplicate suppression applies only in Automatic mode. The last code and its timestamp are
    // kept in SharedPreferences. The same code seen again within five seconds is refused, while a
    // different code, or any code after the window, is accepted and becomes the new reference.
    try{

      String lastBarcodeDate=readLastReadBarcodeTSInSP();
      if(readIfAutomatic().equals("Automatic")){

        //Check if last Date is equal to " "
        if(lastBarcodeDate.equals(" ")){
          writeLastReadBarcodeInSP(lastBarcode);
          writeLastReadBarcodeTSInSP();
          scanAllowedForBackend=true;
        }else{
          // Example: the last scan at 10:00:00 and now at 10:00:04 gives a diff of 4, which is
          // inside the window. At 10:00:06 the diff is 6, so the scan is accepted whatever the
          // code.
          long diff=getDateTimeDiffInSecs(lastBarcodeDate,getDateTime());

          // The same barcode read again within 5 seconds is ignored
          if(diff<=5){

            if(readLastReadBarcodeInSP().equals(lastBarcode)){
              scanAllowedForBackend=false;
            }else{
              scanAllowedForBackend=true;
              writeLastReadBarcodeInSP(lastBarcode);
              writeLastReadBarcodeTSInSP();
            }

          }else{
            scanAllowedForBackend=true;
            writeLastReadBarcodeInSP(lastBarcode);
            writeLastReadBarcodeTSInSP();
          }

        }

      }else{
        scanAllowedForBackend=true;
      }

    }catch (Exception e){
      scanAllowedForBackend=false;
    }

    scanAllowed=scanAllowedForBackend;


    if(scanAllowed){

      // First five characters of the code. Math.min keeps substring in range for shorter values:
      // "vehicle-12" gives "vehic" and "abc" stays "abc".
      String barcodePrefix = lastBarcode.substring(0, Math.min(lastBarcode.length(),5));

      // Checked first, so a code containing "maid" anywhere is treated as a maid pass even if it
      // also starts with "vehic".
      if(lastBarcode.contains("maid")){

        // In Automatic mode a maid scan is handled without leaving the screen. It gives spoken
        // feedback, sends the camera-host update and posts a validation request, then returns so
        // the scanner stays open for the next person.
        if(readIfAutomatic().equals("Automatic")){

          try{

            MaidSQLStore db = new MaidSQLStore(this);

            Maid contactMatch = null;
            // Lookup errors are swallowed, so a failed lookup is treated the same as an unknown
            // code.
            try{
              contactMatch = db.getContactByQRCode(barcode);
            } catch (Exception e){
            }

            // An unknown maid code only gets a "No" and stops here. No server request is made.
            if(contactMatch==null){
              if (version >= Build.VERSION_CODES.LOLLIPOP) {
                tts.speak("No", TextToSpeech.QUEUE_ADD, null, "DEFAULT");
              } else {
                MediaPlayer mpStart= MediaPlayer.create(this, R.raw.to_the_point);
                mpStart.start();
              }
              return;
            }

            // Both the granted and the denied cases copy the record's fields, speak a result, send
            // the camera-host update and request server validation. Only the spoken word and the
            // sound clip differ.
            String WALOrg=contactMatch.getMaidAccessStatus();
            maidAccessStatus=WALOrg.equals("GRANTED") ? "ACCESS_GRANTED" : "ACCESS_DENIED";

            if(WALOrg.equals("GRANTED")){
              lastUpdateTs=contactMatch.getTS();
              maidName=contactMatch.getMaidName();
              maidPicUrl=contactMatch.getPicURL();
              String locallySavedEmail=contactMatch.getMailTo();
              worksAt=contactMatch.getWorksAt();
              maidQrCode=contactMatch.getQR();
              if (version >= Build.VERSION_CODES.LOLLIPOP) {
                tts.speak("OK", TextToSpeech.QUEUE_ADD, null, "DEFAULT");
              } else {
                MediaPlayer mpStart= MediaPlayer.create(this, R.raw.appointed);
                mpStart.start();
              }

              // The "yes"/"no" flag passed to the camera host follows the stored picture-sharing
              // preference. Only the exact value "ENABLED" gives "yes".
              if(readsMaidPicCaptureEnablement().equals("ENABLED")){
                sendSecurityEmailUpdate(contactMatch._mail_to,contactMatch.getMaidAccessStatus(),readScanType(),maidName,"yes");
              }else{
                sendSecurityEmailUpdate(contactMatch._mail_to,contactMatch.getMaidAccessStatus(),readScanType(),maidName,"no");
              }

              // The reply is handled in processFinish under "log_at_server". A null reply there
              // stores an offline log entry instead.
              requestMaidPassValidation(contactMatch.getQR());

            }else{
              lastUpdateTs=contactMatch.getTS();
              maidName=contactMatch.getMaidName();
              maidPicUrl=contactMatch.getPicURL();
              String locallySavedEmail=contactMatch.getMailTo();
              worksAt=contactMatch.getWorksAt();
              maidQrCode=contactMatch.getQR();
              if (version >= Build.VERSION_CODES.LOLLIPOP) {
                tts.speak("No", TextToSpeech.QUEUE_ADD, null, "DEFAULT");
              } else {
                MediaPlayer mpStart= MediaPlayer.create(this, R.raw.to_the_point);
                mpStart.start();
              }
              if(readsMaidPicCaptureEnablement().equals("ENABLED")){
                sendSecurityEmailUpdate(contactMatch._mail_to,contactMatch.getMaidAccessStatus(),readScanType(),maidName,"yes");
              }else{
                sendSecurityEmailUpdate(contactMatch._mail_to,contactMatch.getMaidAccessStatus(),readScanType(),maidName,"no");
              }
              requestMaidPassValidation(contactMatch.getQR());

            }


          } catch (Exception e) {
            // Any failure while handling a known maid code is reported as "No".
            if (version >= Build.VERSION_CODES.LOLLIPOP) {
              tts.speak("No", TextToSpeech.QUEUE_ADD, null, "DEFAULT");
            } else {
              MediaPlayer mpStart= MediaPlayer.create(this, R.raw.to_the_point);
              mpStart.start();
            }
          }

          // The scanner stays open in Automatic mode. finish is not reached.
          return;
        }else{

          // Manual mode. The "button" extra from the launching screen decides how the code is
          // handled.
          Intent i1 = getIntent();
          String button = i1.getStringExtra("button");

          // For the luggage button, the raw code is handed to LandingScreen with category
          // "luggage". Control then falls through to finish at the end of the method.
          if (button!=null && button.equals("luggage")) {
            Intent intent = new Intent(this, LandingScreen.class);
            intent.putExtra("decoded_data", lastBarcode);
            intent.putExtra("category", "luggage");
            intent.putExtra("society_id", societyId);
            intent.putExtra("button", button);
            startActivity(intent);
          } else {
            MaidSQLStore db = new MaidSQLStore(this);

            Maid contactMatch = db.getContactByQRCode(lastBarcode);

            // An unknown maid code in manual mode goes to LandingScreen with category "maid". The
            // method returns without calling finish, so this activity stays on the back stack.
            if (contactMatch == null) {
              Intent intent = new Intent(this, LandingScreen.class);
              intent.putExtra("decoded_data", lastBarcode);
              intent.putExtra("category", "maid");
              intent.putExtra("society_id", societyId);
              intent.putExtra("button", button);
              startActivity(intent);
              return;
            } else {

              // Becomes "success" for a granted pass and "fail" otherwise. MaidScanResultScreen
              // passes it on and then finishes this activity.
              String status = "na";
              if (contactMatch.getMaidAccessStatus().equals("GRANTED")) {
                lastUpdateTs=contactMatch.getTS();
                maidName=contactMatch.getMaidName();
                maidPicUrl=contactMatch.getPicURL();
                String locallySavedEmail=contactMatch.getMailTo();
                worksAt=contactMatch.getWorksAt();
                maidQrCode=contactMatch.getQR();

                if (version >= Build.VERSION_CODES.LOLLIPOP) {
                  tts.speak("Successful Scan", TextToSpeech.QUEUE_ADD, null, "DEFAULT");
                } else {
                  MediaPlayer mpStart= MediaPlayer.create(this, R.raw.scan_success);
                  mpStart.start();
                }

                // The scan type for the email is derived here. If the stored type is "Entry_Exit",
                // the button picks the value: entry_scan gives "Entry", exit_scan gives "Exit",
                // and anything else keeps "Entry_Exit". Any other stored type is passed unchanged.
                Intent i = getIntent();
                String button_of_click = i.getStringExtra("button");
                String scanTypeForEmail;

                if(readScanType().equals("Entry_Exit")){
                  if(button_of_click.equals("entry_scan")){
                    scanTypeForEmail="Entry";
                  }else if(button_of_click.equals("exit_scan")){
                    scanTypeForEmail="Exit";
                  }else{
                    scanTypeForEmail="Entry_Exit";
                  }
                }else{
                  scanTypeForEmail=readScanType();
                }

                if(readsMaidPicCaptureEnablement().equals("ENABLED")){
                  sendSecurityEmailUpdate(contactMatch._mail_to,contactMatch.getMaidAccessStatus(),scanTypeForEmail,maidName,"yes");
                }else{
                  sendSecurityEmailUpdate(contactMatch._mail_to,contactMatch.getMaidAccessStatus(),scanTypeForEmail,maidName,"no");
                }

                status = "success";
              } else {
                maidName=contactMatch.getMaidName();
                maidPicUrl=contactMatch.getPicURL();
                String locallySavedEmail=contactMatch.getMailTo();
                worksAt=contactMatch.getWorksAt();
                maidQrCode=contactMatch.getQR();
                lastUpdateTs=contactMatch.getTS();

                if (version >= Build.VERSION_CODES.LOLLIPOP) {
                  tts.speak("Access Denied", TextToSpeech.QUEUE_ADD, null, "DEFAULT");
                } else {
                  MediaPlayer mpStart= MediaPlayer.create(this, R.raw.scan_fail);
                  mpStart.start();
                }

                Intent i = getIntent();
                String button_of_click = i.getStringExtra("button");
                String scanTypeForEmail;

                // Same derivation as in the granted case, so denied scans report the entry or exit
                // direction the same way.
                if(readScanType().equals("Entry_Exit")){
                  if(button_of_click.equals("entry_scan")){
                    scanTypeForEmail="Entry";
                  }else if(button_of_click.equals("exit_scan")){
                    scanTypeForEmail="Exit";
                  }else{
                    scanTypeForEmail="Entry_Exit";
                  }
                }else{
                  scanTypeForEmail=readScanType();
                }

                if(readsMaidPicCaptureEnablement().equals("ENABLED")){
                  sendSecurityEmailUpdate(contactMatch._mail_to,contactMatch.getMaidAccessStatus(),scanTypeForEmail,maidName,"yes");
                }else{
                  sendSecurityEmailUpdate(contactMatch._mail_to,contactMatch.getMaidAccessStatus(),scanTypeForEmail,maidName,"no");
                }

                status = "fail";
              }
              // Must run after the maid fields above are set, because the result screen is built
              // from them.
              MaidScanResultScreen(status);
              return;
            }
          }
        }

      } else if(barcodePrefix.equals("vehic")){
        // Vehicle branch. The code is looked up in the local visitor store by QR value.
        Intent i1 = getIntent();
        String button = i1.getStringExtra("button");

        DatabaseHandler db = new DatabaseHandler(this);

        Visitor contactMatch =db.getContactByQRCode(lastBarcode);

        // An unknown vehicle code goes to LandingScreen. Here the button is passed under
        // "button_pressed", not the "button" key the other branches use.
        if(contactMatch==null){
          Intent intent = new Intent(this,LandingScreen.class);
          intent.putExtra("decoded_data",lastBarcode);
          intent.putExtra("category","vehicle");
          intent.putExtra("society_id",societyId);
          intent.putExtra("button_pressed",button);
          startActivity(intent);
        }else{
          // A known vehicle opens ResultScanVehicle with the stored registration, name and
          // address. scan_local "true" marks it as a match from the local store.
          Intent i = new Intent(this, ResultScanVehicle.class);
          i.putExtra("registration_no", contactMatch.getRegisrationNo());
          i.putExtra("qr_code", lastBarcode);
          i.putExtra("name", contactMatch.getName());
          i.putExtra("address", contactMatch.getAddress());
          i.putExtra("society_id", societyId);
          i.putExtra("scan_location", readsLocationOfScan());
          i.putExtra("scan_local", "true");

          // The scan type comes from the button: entry_scan gives "Entry", exit_scan gives "Exit",
          // and anything else uses the stored scan type preference.
          if(button.equals("entry_scan")){
            i.putExtra("scan_type","Entry");
          }else if(button.equals("exit_scan")){
            i.putExtra("scan_type","Exit");
          }else{
            i.putExtra("scan_type",readScanType());
          }
          startActivity(i);
        }

      }  else if(lastBarcode.contains("unknown_v")){

        // Unknown-visitor pass. An entry or exit button press asks the server to verify the pass.
        // Otherwise visitorType decides which visit log to post.
        Intent i = getIntent();
        String button_of_click_exit=null;
        try{
          button_of_click_exit= i.getStringExtra("button");
        } catch (Exception e){}

        // Verification replaces the visit log here. canProceed is cleared, and processFinish then
        // opens AccessGranted or DenyAccess from the guest_enquire reply.
        if(button_of_click_exit!=null && (button_of_click_exit.equals("exit_scan")||button_of_click_exit.equals("entry_scan"))){
          requestGuestVerification();
          canProceed=false;
          return;
        }

        // Only one visit-log or exit request can be pending at a time. canProceed stays false
        // until processFinish handles the reply.
        if(canProceed){
          String request_url = "https://acme.example/"+"services/karyakarta/visitor_entry_new";
          // The vendor, others and otp_verified branches all reuse the "data" map from the
          // launching intent, add the scanned code as visit_id, and post to the same visit-entry
          // endpoint. Only the fields copied out and the requestType tag differ.
          if(visitorType.equals("vendor")){

            // The extra is cast to a String-to-String HashMap. That map is sent as the request
            // body, so its keys go to the server unchanged.
            HashMap<String, String> parameters =(HashMap<String, String>) getIntent().getSerializableExtra("data");

            // The fields are copied into the activity so that sendEntryAlert can build the
            // resident's message after the reply arrives.
            vehicleType=parameters.get("vehicle_type");
            guestType=parameters.get("guest_type");
            residentMobile=parameters.get("resident_mobile");
            scanLocation=parameters.get("scan_location");

            try{
              vendorName=parameters.get("vendor_name");
            }catch (Exception e){}

            try{
              guestMobile=parameters.get("guest_mobile");
            }catch (Exception e){}

            try{
              vehicleRegistrationNumber=parameters.get("vehicle_registration_number");
            }catch (Exception e){}

            // This tag makes processFinish send a vendor-style alert when the reply succeeds.
            requestType="vendor_visit_log";
            parameters.put("visit_id",lastBarcode);
            canProceed=false;
            AsyncHttpPost asyncHttpPost = new AsyncHttpPost(parameters);
            asyncHttpPost.delegate=LiveBarcodeScanningActivity.this;
            asyncHttpPost.execute(request_url);

          }else if(visitorType.equals("others")){
            // The "others" flow also carries approval_state, which chooses between the entry and
            // attempted-entry wording in sendEntryAlert.
            HashMap<String, String> parameters =(HashMap<String, String>) getIntent().getSerializableExtra("data");

            vehicleType=parameters.get("vehicle_type");
            guestType=parameters.get("guest_type");
            approvalState=parameters.get("approval_state");
            residentMobile=parameters.get("resident_mobile");
            scanLocation=parameters.get("scan_location");
            try{
              guestMobile=parameters.get("guest_mobile");
            }catch (Exception e){}

            try{
              vehicleRegistrationNumber=parameters.get("vehicle_registration_number");
            }catch (Exception e){}

            requestType="other_visit_log";
            parameters.put("visit_id",lastBarcode);
            canProceed=false;
            AsyncHttpPost asyncHttpPost = new AsyncHttpPost(parameters);
            asyncHttpPost.delegate=LiveBarcodeScanningActivity.this;
            asyncHttpPost.execute(request_url);

          } else if(visitorType.equals("otp_verified")){

            // For OTP-verified visitors, the alert tells the resident that they could not be
            // reached and that the visitor's mobile number was verified.
            HashMap<String, String> parameters =(HashMap<String, String>) getIntent().getSerializableExtra("data");

            vehicleType=parameters.get("vehicle_type");
            guestType=parameters.get("guest_type");
            approvalState=parameters.get("approval_state");
            residentMobile=parameters.get("resident_mobile");
            scanLocation=parameters.get("scan_location");
            try{
              guestMobile=parameters.get("guest_mobile");
            }catch (Exception e){}

            try{
              vehicleRegistrationNumber=parameters.get("vehicle_registration_number");
            }catch (Exception e){}

            parameters.put("visit_id",lastBarcode);
            canProceed=false;
            requestType="otp_verified";
            AsyncHttpPost asyncHttpPost = new AsyncHttpPost(parameters);
            asyncHttpPost.delegate=LiveBarcodeScanningActivity.this;
            asyncHttpPost.execute(request_url);
          } else if(visitorType.equals("exit_scan")){


            //Set up HashMap
            HashMap<String, String> parameters = new HashMap<String, String>();
            // An exit scan builds its own map with the society id, the scanned code and the stored
            // scan location. It posts to the exit endpoint, and the reply only shows a toast.
            String exitUrl = "https://acme.example/"+"services/karyakarta/unknown_visitor/exit";
            parameters.put("society_id",societyId);
            parameters.put("visit_id",lastBarcode);
            parameters.put("scan_location",readsLocationOfScan());

            AsyncHttpPost asyncHttpPost = new AsyncHttpPost(parameters);
            asyncHttpPost.delegate=LiveBarcodeScanningActivity.this;
            canProceed=false;
            requestType="exit_scan";
            asyncHttpPost.execute(exitUrl);

          }
        }
        // This branch never calls finish itself. processFinish decides whether to finish after the
        // reply.
        return;

      } else if (lastBarcode.contains("guest")) {

        // A guest code is handed to LandingScreen with the code as both decoded_data and visit_id.
        // In Automatic mode the scanner stays open. Otherwise the activity finishes below.
        Intent i1 = getIntent();
        String button = i1.getStringExtra("button");

        Intent intent = new Intent(this, LandingScreen.class);
        intent.putExtra("decoded_data", lastBarcode);
        intent.putExtra("category", "guest");
        intent.putExtra("visit_id", lastBarcode);
        intent.putExtra("society_id", societyId);
        intent.putExtra("button", button);
        startActivity(intent);

        if (readIfAutomatic().equals("Automatic")) {
          return;
        }
      } else {
        // Codes matching no known pattern are ignored and scanning continues.
        return;
      }

      // Reached by the luggage, vehicle and manual-mode guest paths.
      finish();
    }
  }

  /**
   * Asks the server whether the scanned pass may enter or exit at this location. A non-null reply
   * opens AccessGranted and a null reply opens DenyAccess. Both paths set scanAllowed again before
   * finishing.
   */
  void requestGuestVerification(){

    scanAllowed=false;

    HashMap<String, String> parameters = new HashMap<String, String>();
    String request_url = "https://acme.example/"+"services/karyakarta/pedestrian/qr/verify_at_access_points";
    parameters.put("society_id",societyId);
    parameters.put("qr_code",lastBarcode);
    parameters.put("scan_location",readsLocationOfScan());
    parameters.put("scan_type",readScanType());

    requestType="guest_enquire";
    AsyncHttpPost asyncHttpPost = new AsyncHttpPost(parameters);
    asyncHttpPost.delegate=this;
    asyncHttpPost.execute(request_url);
  }

  /**
   * Posts the maid code with the society, location and scan type for server-side validation.
   * automatic_scan_flag is "yes" only when the stored mode is exactly "Automatic". For example,
   * the default single space gives "no".
   */
  void requestMaidPassValidation(String maid_qr_code){

    HashMap<String, String> parameters = new HashMap<String, String>();
    String request_url = "https://acme.example/"+"service/maids/pass/validate";
    boolean if_auto_scan;
    if(readIfAutomatic().equals("Automatic")){
      if_auto_scan=true;
    }else{
      if_auto_scan=false;
    }

    if(if_auto_scan){
      parameters.put("automatic_scan_flag","yes");
    }else{
      parameters.put("automatic_scan_flag","no");
    }

    parameters.put("society_id",societyId);
    parameters.put("maid_qr_code",maid_qr_code);
    parameters.put("scan_location",readsLocationOfScan());
    parameters.put("scan_type",readScanType());

    AsyncHttpPost asyncHttpPost = new AsyncHttpPost(parameters);
    asyncHttpPost.delegate=this;
    asyncHttpPost.execute(request_url);

    requestType="log_at_server";
  }

  /**
   * Opens the maid result screen with the fields copied from the matched record, the launching
   * button and the given status, then finishes this scanner.
   */
  public void MaidScanResultScreen(String status){
    Intent i1 = getIntent();
    String button = i1.getStringExtra("button");
    Intent i = new Intent(this, MaidResultScreen.class);
    i.putExtra("qr_code", maidQrCode);
    i.putExtra("society_id",societyId);
    i.putExtra("button", button);
    i.putExtra("works_at", worksAt);
    i.putExtra("maid_pic_url", maidPicUrl);
    i.putExtra("maid_name", maidName);
    i.putExtra("last_update_ts", lastUpdateTs);
    i.putExtra("status",status);
    startActivity(i);
    finish();
  }

  /**
   * Handles every AsyncHttpPost reply. A non-null output counts as success and null as failure,
   * and requestType selects the branch. Some branches return and keep the scanner open; the others
   * fall through to finish.
   */
  @Override
  public void processFinish(String output) {
    if(output!=null){

      // After a successful validation in Automatic mode, the local maid list is refreshed when the
      // record is more than 180 minutes old. Example: a record stamped 10:00:00 with the reply at
      // 13:05:30 gives 185, so it refreshes. At 12:59:00 it gives 179, so it does not.
      if(requestType.equals("log_at_server")){
        if(readIfAutomatic().equals("Automatic")){
          if(getDateTimeDiffInMins(lastUpdateTs,getDateTime())>180){
            lastUpdateTs=getDateTime();
            requestType="";
            refreshStatusofSQLLite(societyId);
          }
        }
        // Validation replies never close the scanner.
        return;
      } else if(requestType.equals("guest_enquire")){
        // Scanning is enabled again before the granted screen opens. The sound player releases
        // itself when playback completes.
        scanAllowed=true;
        MediaPlayer mpStart= MediaPlayer.create(this, R.raw.filling_inbox);
        mpStart.setOnCompletionListener(MediaPlayer::release);
        mpStart.start();
        Intent intent = new Intent(this, AccessGranted.class);
        intent.putExtra("status","granted");
        startActivity(intent);

      } else if(requestType.equals("refresh")){

        //Write on SQLLite

        MaidSQLStore db = new MaidSQLStore(this);

        try{

          //Start inserting
          JSONObject obj = new JSONObject(output);
          // Expects an object with a "data" array. If parsing fails before this point, the
          // existing rows are kept. Once the array is read, all rows are deleted and each entry is
          // inserted again.
          JSONArray array = obj.getJSONArray("data");

          try{
            // A failed delete is ignored, and the inserts still run on top of the existing rows.
            db.deleteAllContact();
          }catch (Exception e){

          }
          for(int i = 0; i < array.length() ; i++){
            JSONObject maidData = array.getJSONObject(i);
            // Any missing required key throws and skips that entry. The defaults here then only
            // matter for the toast, which shows null if even maid_qr was absent.
            long card_no=0;
            String maid_qr=null;
            String maid_name="NA";
            String card_status="NA";
            String mail_to="NA";
            String works_at="NA";
            String maid_pic_url="NA";
            String d1="-";
            String d2="-";

            try{
              maid_qr=maidData.getString("maid_qr");
              card_no=maidData.getLong("card_no");
              maid_name = maidData.getString("maid_name");
              card_status = maidData.getString("entry_status");
              mail_to=maidData.getString("mail_to");
              works_at=maidData.getString("works_at");
              maid_pic_url=maidData.getString("maid_pic_url");

              // An empty recipient is replaced by a fixed fallback address, so later email updates
              // always have a target.
              if(mail_to.equals("")){
                mail_to="test@acme.example";
              }

              // The dose fields are optional and default to "-". dose_2 is only read when dose_1
              // is present.
              try{
                d1=maidData.getString("dose_1");

                try{
                  d2=maidData.getString("dose_2");
                }catch (Exception e){}

              }catch (Exception e){}

              Log.d("Insert: ", "Inserting ..");
              // Each row is stamped with the current time. That stamp comes back from getTS and
              // drives the 180-minute staleness check.
              db.addMaidVerified(new Maid(maid_qr, String.valueOf(card_no), maid_name, card_status, mail_to, works_at, maid_pic_url, getDateTime(),d1,d2));


            } catch (Exception e){
              Toast.makeText(this,maid_qr+"  <-- QR",Toast.LENGTH_SHORT).show();
            }

          }

        } catch (Exception e){
          Log.e("dbError","Error while writing to sqllite");
        }
        return;
      }else if(requestType.equals("vendor_visit_log")){
        // After a successful vendor log, the alert is sent and another request is allowed. For
        // delivery guests RESULT_OK is set with result "delivery" for the caller, then the
        // activity finishes.
        sendEntryAlert("vendors");
        canProceed=true;
        if(guestType.equals("delivery")){
          Intent resultIntent = new Intent();
          resultIntent.putExtra("result","delivery");
          setResult(Activity.RESULT_OK, resultIntent);
        }

      }else if(requestType.equals("other_visit_log")){
        sendEntryAlert("others");
        canProceed=true;
        if(guestType.equals("delivery")){
          Intent resultIntent = new Intent();
          resultIntent.putExtra("result","delivery");
          setResult(Activity.RESULT_OK, resultIntent);
        }
      }else if(requestType.equals("otp_verified")){
        sendEntryAlert("otp_verified");
        canProceed=true;
        if(guestType.equals("delivery")){
          Intent resultIntent = new Intent();
          resultIntent.putExtra("result","delivery");
          setResult(Activity.RESULT_OK, resultIntent);
        }
      }else if(requestType.equals("exit_scan")){
        // An exit reply only shows a toast and re-enables requests before finishing.
        Toast.makeText(this,"Exit Success",Toast.LENGTH_SHORT).show();
        canProceed=true;
      }else{
        // Any other tag, including the empty one left after a refresh starts, returns without
        // finishing.
        if(requestType.equals("luggage")){
          Toast.makeText(this,output,Toast.LENGTH_SHORT).show();
        }
        return;
      }

    }else{

      // A failed visit-log or exit request shows a toast, re-enables requests and keeps the
      // scanner open for another try.
      if(requestType.equals("vendor_visit_log")||requestType.equals("other_visit_log")||requestType.equals("otp_verified")||requestType.equals("exit_scan")){
        Toast.makeText(this,"INVALID QR PASS",Toast.LENGTH_SHORT).show();
        canProceed=true;
        return;
      }

      // When maid validation gets no reply, the scan is stored locally with the maid code, scan
      // type, location, access status, time and society id. Both the remaining fields are "NA".
      if(requestType.equals("log_at_server")){

        //Offline

        OfflineSQLStore offlineSQLStore;
        offlineSQLStore= new OfflineSQLStore(this);

        offlineSQLStore.addOfflineLogEntry(new OfflineLogs(
            maidQrCode,
            readScanType(),
            readsLocationOfScan(),
            maidAccessStatus,
            getDateTime(),
            societyId,
            "NA",
            "NA"
        ));

        return;
      }else if(requestType.equals("guest_enquire")){

        // A failed guest verification enables scanning again and opens DenyAccess. The activity
        // then finishes below.
        scanAllowed=true;

        Intent intent = new Intent(this, DenyAccess.class);
        intent.putExtra("status","denied");
        startActivity(intent);

      }else{
        return;
      }

    }


    // Reached by successful visit-log, exit and guest_enquire replies and by a failed
    // guest_enquire.
    finish();
  }

  /**
   * Builds a resident alert for a visit type and sends it to residentMobile through
   * sendWhatsAppMessage. The vehicle and guest codes are first mapped to readable labels, and the
   * message wording then depends on the vehicle type and approval state.
   */
  void sendEntryAlert(String type){
    if(type.equals("vendors")){

      // Uses the platform's default date-time style for the message. This differs from the fixed
      // pattern of getDateTime.
      String timeDateStamp = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

      // car gives "4 Wheeler", motorcycle gives "2 Wheeler" and walk gives the walking label. Any
      // other value is shown as it is.
      if(vehicleType.equals("car")){
        vehicleTypeLabel="4 Wheeler";
      }else if(vehicleType.equals("motorcycle")){
        vehicleTypeLabel="2 Wheeler";
      }else if(vehicleType.equals("walk")){
        vehicleTypeLabel="Walking(without any vehicle)";
      }else{
        vehicleTypeLabel=vehicleType;
      }

      String guestTypeLabel;
      // private, delivery and cabs get readable labels. Other guest types are shown unchanged.
      if(guestType.equals("private")){
        guestTypeLabel="Private - Visitor";
      }else if(guestType.equals("delivery")){
        guestTypeLabel="Home - Delivery";
      }else if(guestType.equals("cabs")){
        guestTypeLabel="Cab Service";
      }else{
        guestTypeLabel=guestType;
      }

      try{

        String message;

        // Walking vendors get a message without a vehicle number. Both photo arms build the same
        // text; whether a photo is attached is decided in sendWhatsAppMessage from photoUuid.
        if(vehicleType.equals("walk")){
          if(photoUuid!=null && (!(photoUuid.equals("NA")))){
            message = "  Acme Entry Alert\n(https://www.acme.example) \n\n"+"Time of Entry: "+timeDateStamp+"\nApproval State: PRE_APPROVED_VENDOR"+"\nGuest Type: "+guestTypeLabel+"\nVendor: "+vendorName+"\nLocation: "+scanLocation+"\nVehicle Type: "+vehicleTypeLabel+"\nMobile Number: "+guestMobile
                +"\n\nIf this is not as expected, please call back at this number.\n\nRegards,\nSecurity Team,\n"+readsSelectedSocietyName();
            sendWhatsAppMessage(residentMobile,message);
          }else{
            message = "  Acme Entry Alert\n(https://www.acme.example) \n\n"+"Time of Entry: "+timeDateStamp+"\nApproval State: PRE_APPROVED_VENDOR"+"\nGuest Type: "+guestTypeLabel+"\nVendor: "+vendorName+"\nLocation: "+scanLocation+"\nVehicle Type: "+vehicleTypeLabel+"\nMobile Number: "+guestMobile
                +"\n\nIf this is not as expected, please call back at this number.\n\nRegards,\nSecurity Team,\n"+readsSelectedSocietyName();
            sendWhatsAppMessage(residentMobile,message);
          }
        }else{
          if(photoUuid!=null && (!(photoUuid.equals("NA")))){
            message = "  Acme Entry Alert\n(https://www.acme.example) \n\n"+"Time of Entry: "+timeDateStamp+"\nGuest Type: "+guestTypeLabel+"\nVendor Name: "+vendorName+"\nLocation: "+scanLocation+"\nApproval State: PRE_APPROVED_VENDOR"
                +"\nVehicle Type: "+vehicleTypeLabel+"\nMobile Number: "+guestMobile+"\nVehicle Number(last 4 digits): "+vehicleRegistrationNumber
                +"\n\nIf this is not as expected, please call back at this number.\n\nRegards,\nSecurity Team,\n"+readsSelectedSocietyName();
            sendWhatsAppMessage(residentMobile,message);
          }else{
            message = "  Acme Entry Alert\n(https://www.acme.example) \n\n"+"Time of Entry: "+timeDateStamp+"\nGuest Type: "+guestTypeLabel+"\nVendor Name: "+vendorName+"\nLocation: "+scanLocation+"\nApproval State: PRE_APPROVED_VENDOR"
                +"\nVehicle Type: "+vehicleTypeLabel+"\nMobile Number: "+guestMobile+"\nVehicle Number(last 4 digits): "+vehicleRegistrationNumber
                +"\n\nIf this is not as expected, please call back at this number.\n\nRegards,\nSecurity Team,\n"+readsSelectedSocietyName();

            sendWhatsAppMessage(residentMobile,message);
          }
        }
      }catch (Exception e){
        // Any exception while building or sending drops the alert silently.
        return;
      }
    }else if(type.equals("others")){
      String timeDateStamp = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

      String vehicleLabel;
      if(vehicleType.equals("car")){
        vehicleLabel="4 Wheeler";
      }else if(vehicleType.equals("motorcycle")){
        vehicleLabel="2 Wheeler";
      }else if(vehicleType.equals("walk")){
        vehicleLabel="Walking(without any vehicle)";
      }else{
        vehicleLabel="vehicle_type";
      }

      String guestTypeLabel;
      if(guestType.equals("private")){
        guestTypeLabel="Private - Visitor";
      }else if(guestType.equals("delivery")){
        guestTypeLabel="Home - Delivery";
      }else if(guestType.equals("cabs")){
        guestTypeLabel="Cab Service";
      }else{
        guestTypeLabel=guestType;
      }

      try{
        String message;

        // Private guests arriving by car or motorcycle get a distinct wording. "APPROVED_ON_CALL"
        // reads as a completed entry without the call-back line. Any other approval state reads as
        // an attempted entry and asks the resident to call back.
        if(guestType.equals("private")&&(vehicleType.equals("car")||vehicleType.equals("motorcycle"))){

          if(approvalState.equals("APPROVED_ON_CALL")){

            if(photoUuid!=null && (!(photoUuid.equals("NA")))){
              message = "  Acme Entry Alert \n(https://www.acme.example) \n\n"+ "Time of Entry: "+timeDateStamp+"\nGuest Type: "+guestTypeLabel+"\nLocation: "+scanLocation
                  +"\nApproval State: "+approvalState+"\nVehicle Type: "+vehicleLabel+"\nVehicle Number(last 4 digits): "+vehicleRegistrationNumber+"\nMobile Number: "+guestMobile
                  +"\n\nRegards,\nSecurity Team,\n"+readsSelectedSocietyName();

              sendWhatsAppMessage(residentMobile,message);
            }else{
              message = "  Acme Entry Alert \n(https://www.acme.example) \n\n"+ "Time of Entry: "+timeDateStamp+"\nGuest Type: "+guestTypeLabel+"\nLocation: "+scanLocation
                  +"\nApproval State: "+approvalState+"\nVehicle Type: "+vehicleLabel+"\nVehicle Number(last 4 digits): "+vehicleRegistrationNumber+"\nMobile Number: "+guestMobile
                  +"\n\nRegards,\nSecurity Team,\n"+readsSelectedSocietyName();

              sendWhatsAppMessage(residentMobile,message);
            }
          }else{

            if(photoUuid!=null && (!(photoUuid.equals("NA")))){
              message = "  Acme Entry Alert \n(https://www.acme.example)" + "\n\nAttempt of Entry: "+timeDateStamp+"\nApproval State: "+approvalState
                  +"\nGuest Type: "+guestTypeLabel+"\nLocation: "+scanLocation+"\nVehicle Type: "+vehicleLabel+"\nVehicle Number(last 4 digits): "+vehicleRegistrationNumber+"\nMobile Number: "+guestMobile
                  +"\n\nIf this is not as expected, please call back at this number.\n\nRegards,\nSecurity Team,\n"+readsSelectedSocietyName();

              sendWhatsAppMessage(residentMobile,message);
            }else{
              message = "  Acme Entry Alert \n(https://www.acme.example)" + "\n\nAttempt of Entry: "+timeDateStamp+"\nApproval State: "+approvalState
                  +"\nGuest Type: "+guestTypeLabel+"\nLocation: "+scanLocation+"\nVehicle Type: "+vehicleLabel+"\nVehicle Number(last 4 digits): "+vehicleRegistrationNumber+"\nMobile Number: "+guestMobile
                  +"\n\nIf this is not as expected, please call back at this number.\n\nRegards,\nSecurity Team,\n"+readsSelectedSocietyName();

              sendWhatsAppMessage(residentMobile,message);
            }
          }
        }else{

          // All other combinations split only on walking, which omits the vehicle number, versus
          // any vehicle.
          if(vehicleType.equals("walk")){
            if(photoUuid!=null && (!(photoUuid.equals("NA")))){
              message = "  Acme Entry Alert\n(https://www.acme.example) \n\n"+"Time of Entry: "+timeDateStamp+"\nApproval State: "+approvalState+"\nGuest Type: "+guestTypeLabel+"\nLocation: "+scanLocation+"\nVehicle Type: "+vehicleLabel+"\nMobile Number: "+guestMobile
                  +"\n\nIf this is not as expected, please call back at this number.\n\nRegards,\nSecurity Team,\n"+readsSelectedSocietyName();
              sendWhatsAppMessage(residentMobile,message);
            }else{
              message = "  Acme Entry Alert\n(https://www.acme.example) \n\n"+"Time of Entry: "+timeDateStamp+"\nApproval State: "+approvalState+"\nGuest Type: "+guestTypeLabel+"\nLocation: "+scanLocation+"\nVehicle Type: "+vehicleLabel+"\nMobile Number: "+guestMobile
                  +"\n\nIf this is not as expected, please call back at this number.\n\nRegards,\nSecurity Team,\n"+readsSelectedSocietyName();
              sendWhatsAppMessage(residentMobile,message);
            }
          }else{
            if(photoUuid!=null && (!(photoUuid.equals("NA")))){
              message = "  Acme Entry Alert\n(https://www.acme.example) \n\n"+"Time of Entry: "+timeDateStamp+"\nGuest Type: "+guestTypeLabel+"\nLocation: "+scanLocation+"\nApproval State: "+approvalState
                  +"\nVehicle Type: "+vehicleLabel+"\nMobile Number: "+guestMobile+"\nVehicle Number(last 4 digits): "+vehicleRegistrationNumber
                  +"\n\nIf this is not as expected, please call back at this number.\n\nRegards,\nSecurity Team,\n"+readsSelectedSocietyName();
              sendWhatsAppMessage(residentMobile,message);
            }else{
              message = "  Acme Entry Alert\n(https://www.acme.example) \n\n"+"Time of Entry: "+timeDateStamp+"\nGuest Type: "+guestTypeLabel+"\nLocation: "+scanLocation+"\nApproval State: "+approvalState
                  +"\nVehicle Type: "+vehicleLabel+"\nMobile Number: "+guestMobile+"\nVehicle Number(last 4 digits): "+vehicleRegistrationNumber
                  +"\n\nIf this is not as expected, please call back at this number.\n\nRegards,\nSecurity Team,\n"+readsSelectedSocietyName();
              sendWhatsAppMessage(residentMobile,message);
            }
          }
        }


      }catch (Exception e){
        return;
      }
    }else if(type.equals("otp_verified")){
      // The OTP alert starts with a fixed paragraph saying the resident could not be reached and
      // the visitor's number was verified. The detail lines follow, and walking again omits the
      // vehicle number.
      String vehicleLabel;
      if(vehicleType.equals("car")){
        vehicleLabel="4 Wheeler";
      }else if(vehicleType.equals("motorcycle")){
        vehicleLabel="2 Wheeler";
      }else if(vehicleType.equals("walk")){
        vehicleLabel="Walking(without any vehicle)";
      }else{
        vehicleLabel=vehicleType;
      }

      String guestTypeLabel;
      if(guestType.equals("private")){
        guestTypeLabel="Private - Visitor";
      }else if(guestType.equals("delivery")){
        guestTypeLabel="Home - Delivery";
      }else if(guestType.equals("cabs")){
        guestTypeLabel="Cab Service";
      }else{
        guestTypeLabel=guestType;
      }

      String timeDateStamp = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

      try{

        String message;
        if(vehicleType.equals("walk")){
          if(photoUuid!=null && (!(photoUuid.equals("NA")))){
            message = "  Acme Entry Alert\n(https://www.acme.example) \n\n"+"We tried reaching you to check authorisation of your guest's entry into the campus. " +
                "However, we could not reach you. As per the process, we have verified the visitor's mobile number and are allowing entry. " +
                "Please check following details and revert back if you are not expecting this visit." +
                "\n\nTime of Entry: "+timeDateStamp+"\nGuest Type: "+guestTypeLabel+"\nLocation: "+scanLocation+"\nApproval State: OTP - Verified"
                +"\nVehicle Type: "+vehicleLabel+"\nMobile Number: "+guestMobile
                +"\n\nRegards,\nSecurity Team,\n"+readsSelectedSocietyName();
            sendWhatsAppMessage(residentMobile,message);
          }else{
            message = "  Acme Entry Alert\n(https://www.acme.example) \n\n"+"We tried reaching you to check authorisation of your guest's entry into the campus. " +
                "However, we could not reach you. As per the process, we have verified the visitor's mobile number and are allowing entry. " +
                "Please check following details and revert back if you are not expecting this visit." +
                "\n\nTime of Entry: "+timeDateStamp+"\nGuest Type: "+guestTypeLabel+"\nLocation: "+scanLocation+"\nApproval State: OTP - Verified"
                +"\nVehicle Type: "+vehicleLabel+"\nMobile Number: "+guestMobile
                +"\n\nRegards,\nSecurity Team,\n"+readsSelectedSocietyName();
            sendWhatsAppMessage(residentMobile,message);
          }
        }else{
          if(photoUuid!=null && (!(photoUuid.equals("NA")))){
            message = "  Acme Entry Alert\n(https://www.acme.example) \n\n"+"We tried reaching you to check authorisation of your guest's entry into the campus. " +
                "However, we could not reach you. As per the process, we have verified the visitor's mobile number and are allowing entry. " +
                "Please check following details and revert back if you are not expecting this visit." +
                "\n\nTime of Entry: "+timeDateStamp+"\nGuest Type: "+guestTypeLabel+"\nLocation: "+scanLocation+"\nApproval State: OTP - Verified"+"\nMobile Number: "+guestMobile+"\nVehicle Type: "+vehicleLabel+"\nVehicle Number: "+vehicleRegistrationNumber
                +"\n\nIf this is not as expected, please call back at this number.\n\nRegards,\nSecurity Team,\n"+readsSelectedSocietyName();
            sendWhatsAppMessage(residentMobile,message);
          }else{
            message = "  Acme Entry Alert\n(https://www.acme.example) \n\n"+"We tried reaching you to check authorisation of your guest's entry into the campus. " +
                "However, we could not reach you. As per the process, we have verified the visitor's mobile number and are allowing entry. " +
                "Please check following details and revert back if you are not expecting this visit." +
                "\n\nTime of Entry: "+timeDateStamp+"\nGuest Type: "+guestTypeLabel+"\nLocation: "+scanLocation+"\nApproval State: OTP - Verified"+"\nMobile Number: "+guestMobile+"\nVehicle Type: "+vehicleLabel+"\nVehicle Number: "+vehicleRegistrationNumber
                +"\n\nIf this is not as expected, please call back at this number.\n\nRegards,\nSecurity Team,\n"+readsSelectedSocietyName();
            sendWhatsAppMessage(residentMobile,message);
          }
        }
      }catch (Exception e){
        return;
      }
    }
  }

  /**
   * Both fields are reassigned on every send.
   */
  PackageManager packageManager = null;
  Intent whatsappIntent = null;

  /**
   * Saves the message and number in fields for getBitmap, then builds a view intent for the
   * WhatsApp send link with URL-encoded text, limited to the com.whatsapp package. With a photo
   * id, the image is downloaded and the send happens in getBitmap. Without one, the view intent
   * starts only if an activity can handle it.
   */
  String sendWhatsAppMessage(String phoneNumber, String message) {
    packageManager = getPackageManager();
    whatsappIntent=new Intent(Intent.ACTION_VIEW);
    messageText=message;
    this.phoneNumber=phoneNumber;
    try {
      // URLEncoder turns spaces into '+' and line breaks into %0A, so the multi-line alert keeps
      // its layout inside the query parameter.
      String url = "https://api.whatsapp.com/send?phone="+ phoneNumber +"&text=" + URLEncoder.encode(message, "UTF-8");
      whatsappIntent.setPackage("com.whatsapp");
      whatsappIntent.setData(Uri.parse(url));

      if(photoUuid!=null && (!(photoUuid.equals("NA")))){

        // The image location is built from the photo id. The download result comes back through
        // getBitmap.
        String imageUrl="https://media.acme.example/folder/"+photoUuid+".jpg";

        if(imageUrl!=null){
          AsyncGettingBitmapFromUrl asyncGettingBitmapFromUrl = new AsyncGettingBitmapFromUrl();
          asyncGettingBitmapFromUrl.delegate=LiveBarcodeScanningActivity.this;
          asyncGettingBitmapFromUrl.execute(imageUrl);
        }

      }else{
        if (whatsappIntent.resolveActivity(packageManager) != null) {
          startActivity(whatsappIntent);
        }
      }

    } catch (Exception e){
      e.printStackTrace();
      return "not_sent";
    }
    // "sent" only means that building the intent did not throw. None of the callers shown here
    // read the result.
    return "sent";
  }

  String messageText=null;
  String phoneNumber=null;

  /**
   * Sends the saved alert as a share intent to the app, addressed through the "jid" extra. The
   * address is the number with '+' and spaces removed, for example "+1 555 0100" becomes
   * "15550100". A downloaded bitmap is attached as a JPEG stream; without a usable image, plain
   * text is sent.
   */
  @Override
  public void getBitmap(Bitmap bitmap) {

    String jidNumber=phoneNumber.replace("+", "").replace(" ","");

    // The action string given here is replaced by setAction(ACTION_SEND) on every path before the
    // intent starts.
    Intent shareIntent = new Intent("Intent.ACTION_VIEW");

    try{
      if (bitmap != null) {
        // The bitmap is first saved to the shared image store, because a share intent needs a
        // content Uri rather than an in-memory bitmap.
        imageUri = getImageUri(LiveBarcodeScanningActivity.this, bitmap);
        if(imageUri!=null){
          shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, imageUri);
          shareIntent.setType("image/jpg");
        }else{
          shareIntent.setType("text/plain");
        }

        shareIntent.putExtra( "jid", jidNumber + "@s.whatsapp.net");
        shareIntent.putExtra( Intent.EXTRA_TEXT, messageText);

        shareIntent.setAction(Intent.ACTION_SEND);
      }else{
        shareIntent.setType("text/plain");
        shareIntent.putExtra( "jid", jidNumber + "@s.whatsapp.net");
        shareIntent.putExtra( Intent.EXTRA_TEXT, messageText);

        shareIntent.setAction(Intent.ACTION_SEND);
      }

      shareIntent.setPackage("com.whatsapp");
      startActivity(shareIntent);
    }catch (Exception e){
      // If the image share throws, the same intent is reset to plain text and started again.
      shareIntent.setType("text/plain");
      shareIntent.putExtra( "jid", jidNumber + "@s.whatsapp.net");
      shareIntent.putExtra( Intent.EXTRA_TEXT, messageText);

      shareIntent.setAction(Intent.ACTION_SEND);
      shareIntent.setPackage("com.whatsapp");

      startActivity(shareIntent);
    }
  }

  /**
   * Writes the bitmap into the device's image store under the title "Title" and returns the Uri of
   * the new entry. The JPEG bytes compressed into the stream are not used for that insert.
   */
  public Uri getImageUri(Context inContext, Bitmap inImage) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
    String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
    return Uri.parse(path);
  }

  Uri imageUri=null;

  /* Settings */

  public String readIfAutomatic() {
    // Every settings reader uses a preference file named after its single key. It returns the
    // stored value, or a single space when nothing is stored, so callers can call equals without a
    // null check. For example, nothing stored gives " ", so the scanner runs in manual mode.
    String myPrefs = "button_auto" ;
    SharedPreferences pref=getSharedPreferences(myPrefs, Context.MODE_PRIVATE);
    if(pref.getString("button_auto", null)!=null){
      return pref.getString("button_auto", " ");
    }else{
      return " ";
    }
  }

  /**
   * Last accepted barcode, compared by the five-second duplicate check.
   */
  public String readLastReadBarcodeInSP() {
    String myPrefs = "bcode" ;
    SharedPreferences pref=getSharedPreferences(myPrefs, Context.MODE_PRIVATE);
    if(pref.getString("bcode", null)!=null){
      return pref.getString("bcode", " ");
    }else{
      return " ";
    }
  }

  /**
   * commit writes synchronously, so the next scan's duplicate check sees this value.
   */
  public void writeLastReadBarcodeInSP(String text) {
    String myPrefs = "bcode" ;
    SharedPreferences preferences = getSharedPreferences ( myPrefs , MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString("bcode", text);
    editor.commit();
  }

  /**
   * Timestamp of the last accepted barcode, in the getDateTime pattern. The single-space default
   * marks a first scan.
   */
  public String readLastReadBarcodeTSInSP() {
    String myPrefs = "bcode_dttime" ;
    SharedPreferences pref=getSharedPreferences(myPrefs, Context.MODE_PRIVATE);
    if(pref.getString("bcode_dttime", null)!=null){
      return pref.getString("bcode_dttime", " ");
    }else{
      return " ";
    }
  }

  /**
   * Stamps the current time with getDateTime, so that getDateTimeDiffInSecs can parse it on the
   * next scan.
   */
  public void writeLastReadBarcodeTSInSP() {
    String text=getDateTime();
    String myPrefs = "bcode_dttime" ;
    SharedPreferences preferences = getSharedPreferences ( myPrefs , MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString("bcode_dttime", text);
    editor.commit();
  }

  /**
   * Stored scan type. It is sent with requests and, when it equals "Entry_Exit", lets the button
   * pick the direction.
   */
  public String readScanType() {
    String myPrefs = "scan_type" ;
    SharedPreferences pref=getSharedPreferences(myPrefs, Context.MODE_PRIVATE);
    if(pref.getString("scan_type", null)!=null){
      return pref.getString("scan_type", " ");
    }else{
      return " ";
    }
  }

  /**
   * Scan location sent with each request and shown in vehicle results.
   */
  public String readsLocationOfScan() {
    String myPrefs = "location_of_scan" ;
    SharedPreferences pref=getSharedPreferences(myPrefs, Context.MODE_PRIVATE);
    if(pref.getString("location_of_scan", null)!=null){
      return pref.getString("location_of_scan", " ");
    }else{
      return " ";
    }
  }

  /**
   * Only the exact value "ENABLED" makes the camera-host update ask for a picture.
   */
  public String readsMaidPicCaptureEnablement() {
    String myPrefs = "send_maid_pics_to_residents" ;
    SharedPreferences pref=getSharedPreferences(myPrefs, Context.MODE_PRIVATE);
    if(pref.getString("send_maid_pics_to_residents", null)!=null){
      return pref.getString("send_maid_pics_to_residents", " ");
    }else{
      return " ";
    }
  }

  /**
   * Posts a JSON maid-scan update to a camera host on the local network. The call is asynchronous,
   * its reply is only printed, and a failure is only logged.
   */
  class AsyncSecurityUpdate {
    private final OkHttpClient client = new OkHttpClient.Builder()
        .addInterceptor(new LoggingInterceptor())
        .build();

    /**
     * Builds the body from the arguments plus the activity's photoUuid, with entry_type fixed to
     * "maid", and posts it to port 5000 on the given address.
     */
    public void run(String ip_address,String mails,String acc_sts,String scanType, String maidName,String sendPicAsWell) {

      MediaType mediaType = MediaType.parse("application/json");
      JSONObject json= new JSONObject();

      try {
        json.put("email_recipients", mails);
        json.put("scan_type", scanType);
        json.put("access_status", acc_sts);
        json.put("entry_type", "maid");
        json.put("maid_name", maidName);
        json.put("send_pic_flag", sendPicAsWell);
        json.put("photo_uuid", photoUuid);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      // Uses OkHttp's RequestBody.create overload that takes the media type first.
      RequestBody body = RequestBody.create(mediaType, json.toString());

      String url="http://"+ip_address+":5000/capture_auto";

      Request request = new Request.Builder()
          .url(url)
          .addHeader("Content-Type", "application/json")
          .post(body)
          .build();

      // enqueue runs the call on OkHttp's worker threads. The callbacks run there too, so they
      // only print and do not touch any views.
      client.newCall(request).enqueue(new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
          e.printStackTrace();
        }

        @Override
        public void onResponse(Call call, Response response) {

          ResponseBody responseBody = response.body();
          try {
            System.out.println(responseBody.string());
          } catch (Exception e){

          }
        }
      });
    }
  }

  /**
   * Sends the camera-host update only when an "ipaddress" is stored in the "CCTV" preferences.
   * Without one, the method returns and nothing is sent.
   */
  private void sendSecurityEmailUpdate(String mails,String acc_sts,String scanType,String maidName,String sendPicAsWell){
    String myPrefs = "CCTV" ;
    SharedPreferences pref=getSharedPreferences(myPrefs, Context.MODE_PRIVATE);
    String ip_address=null;


    if(pref.getString("ipaddress", null)!=null){
      ip_address=pref.getString("ipaddress", " ");
    }else{
      return;
    }

    // Errors while building or enqueuing the request are logged and do not interrupt the scan
    // flow.
    try {
      AsyncSecurityUpdate asyncSecurityUpdate = new AsyncSecurityUpdate();
      asyncSecurityUpdate.run(ip_address,mails,acc_sts,scanType,maidName,sendPicAsWell);
    } catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Society name used to sign resident alerts. It defaults to a single space.
   */
  public String readsSelectedSocietyName() {
    String myPrefs = "selected_society_name" ;
    SharedPreferences pref=getSharedPreferences(myPrefs, Context.MODE_PRIVATE);
    if(pref.getString("selected_society_name", null)!=null){
      return pref.getString("selected_society_name", " ");
    }else{
      return " ";
    }
  }

  /* Settings */

  public void refreshStatusofSQLLite(String societyId){
    // Requests the society's maid list. Setting requestType to "refresh" makes processFinish
    // rebuild the local maid store from the reply.
    HashMap<String, String> parameters = new HashMap<String, String>();
    String request_url = "https://acme.example/"+"service/resident/get_maid_list";
    parameters.put("society_id",societyId);

    AsyncHttpPost asyncHttpPost = new AsyncHttpPost(parameters);
    asyncHttpPost.delegate=this;
    requestType="refresh";
    asyncHttpPost.execute(request_url);
  }

}
