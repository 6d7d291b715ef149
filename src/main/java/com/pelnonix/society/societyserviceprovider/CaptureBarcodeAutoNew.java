/*
 * Feeds the camera into a BarcodeDetector. Its MultiProcessor gives each new code a tracker
 * through BarcodeTrackerFactory, and each tracker calls onBarcodeDetected on the main thread when
 * its code first appears. There the code is checked for repeats, looked up in MaidSQLStore,
 * answered on the banner and by TextToSpeech, and posted by validateMaidPass. The reply comes back
 * in processFinish, which reads maidQr, maidName and maidAccessStatus from the latest pass found.
 * The camera runs between onResume and onPause, and onDestroy releases the camera and the speech
 * engine.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.pelnonix.society.societyserviceprovider.ui.camera.CameraSource;
import com.pelnonix.society.societyserviceprovider.ui.camera.CameraSourcePreview;
import com.pelnonix.society.societyserviceprovider.ui.camera.GraphicOverlay;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Automatic gate scanner ("Automatic Verify Guest/Resident", and the dashboard right after it has
 * loaded the helper list into MaidSQLStore). It stays open: every helper pass shown to the camera
 * is checked against the local list, answered aloud ("OK" / "No") and on the banner, and logged at
 * the server; a log the server does not take is kept in the offline store. The same code seen
 * again within 5 seconds is ignored.
 */
public class CaptureBarcodeAutoNew extends AppCompatActivity implements BarcodeGraphicTracker.BarcodeUpdateListener, AsyncResponse {

    private static final String TAG = "CaptureBarcodeAutoNew";

    private CameraSource mCameraSource;
    private CameraSourcePreview mPreview;
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    private TextView resultBanner;
    private TextToSpeech tts;

    String societyId = null;
    /**
     * Set from the last pass found in the local list, and read by processFinish when it builds an
     * offline log.
     */
    String maidQr = null;
    String maidName = null;
    String maidAccessStatus = null;
    /**
     * Set before each post, so that processFinish acts only on the answer to a "log_at_server"
     * request.
     */
    String requestType = "";
    /**
     * The last code answered and its time, stored as "yyyy-MM-dd HH:mm:ss" text, for the repeat
     * check.
     */
    String lastBarcode = null;
    String lastBarcodeTs = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_barcode_auto_new);

        mPreview = (CameraSourcePreview) findViewById(R.id.preview);
        mGraphicOverlay = (GraphicOverlay<BarcodeGraphic>) findViewById(R.id.graphicOverlay);
        resultBanner = (TextView) findViewById(R.id.scan_result);

        societyId = getIntent().getStringExtra("society_id");
        // Read with CaptureBarcode's extra keys. Continuous autofocus is on and the torch is off
        // unless the caller says otherwise.
        boolean autoFocus = getIntent().getBooleanExtra(CaptureBarcode.AutoFocus, true);
        boolean useFlash = getIntent().getBooleanExtra(CaptureBarcode.UseFlash, false);

        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(getApplicationContext()).build();
        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(new BarcodeTrackerFactory(mGraphicOverlay, this)).build());

        // "front_facing_cam" stored as "yes" picks the front camera. The unset value " " picks the
        // back camera.
        mCameraSource = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(readPref("front_facing_cam").equals("yes") ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f)
                .setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null)
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .build();

        // The engine starts asynchronously. The Indian English locale is set in onInit, and only
        // if the start succeeded.
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    tts.setLanguage(new Locale("en", "IN"));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is held only while the screen is in front. If it fails to start, the screen
        // stays open with a message on the banner.
        try {
            mPreview.start(mCameraSource, mGraphicOverlay);
        } catch (IOException e) {
            Log.e(TAG, "Unable to start camera source.", e);
            resultBanner.setText("Camera not available");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPreview.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The camera is released first, then tts.shutdown releases the speech engine.
        mPreview.release();
        tts.shutdown();
    }

    @Override
    public void onBarcodeDetected(Barcode barcode) {
        String value = barcode.displayValue;
        // A code read at 10:00:00 and again at 10:00:04 gives a difference of 4, so the second
        // read is ignored. At 10:00:06 the difference is 6 and the code is answered again. A
        // different code is always answered.
        String now = getDateTime();
        // the same pass held in front of the camera is answered once every 5 seconds
        if (value.equals(lastBarcode) && lastBarcodeTs != null && getDateTimeDiffInSecs(lastBarcodeTs, now) <= 5) {
            return;
        }
        // The time is recorded before the checks below, so a rejected code is also answered only
        // once per 5 seconds.
        lastBarcode = value;
        lastBarcodeTs = now;

        // Only text containing "maid" is treated as a helper pass. Other codes are refused with no
        // lookup and no server log.
        if (!value.contains("maid")) {
            showResult("Not a helper pass", Color.RED, "No");
            return;
        }
        // A null result means the code is not in the list loaded into MaidSQLStore, so nothing is
        // logged at the server.
        Maid m = new MaidSQLStore(this).getContactByQRCode(value);
        if (m == null) {
            showResult("Unknown pass", Color.RED, "No");
            return;
        }
        maidQr = m.getQR();
        maidName = m.getMaidName();
        // The stored status must equal "GRANTED" exactly. Any other value, including a different
        // letter case, means denied. maidAccessStatus keeps the result for a possible offline log.
        if (m.getMaidAccessStatus().equals("GRANTED")) {
            maidAccessStatus = "ACCESS_GRANTED";
            showResult(maidName + " - Access Granted", Color.rgb(0, 128, 0), "OK");
        } else {
            maidAccessStatus = "ACCESS_DENIED";
            showResult(maidName + " - Access Denied", Color.RED, "No");
        }
        // Posted whether access was granted or denied, so both outcomes reach the server.
        validateMaidPass(maidQr);
    }

    private void showResult(String text, int color, String spoken) {
        resultBanner.setText(text);
        resultBanner.setBackgroundColor(color);
        // QUEUE_ADD plays each answer after the one being spoken, so answers to quick scans are
        // all heard, in order.
        tts.speak(spoken, TextToSpeech.QUEUE_ADD, null, "DEFAULT");
    }

    void validateMaidPass(String maidQR) {
        HashMap<String, String> postData = new HashMap<String, String>();
        String url = "https://portal.example/" + "service/maids/pass/validate";
        // Marks the post as coming from the automatic scanner. Location and scan type are sent as
        // " " when they were never set.
        postData.put("automatic_scan_flag", "yes");
        postData.put("society_id", societyId);
        postData.put("maid_qr_code", maidQR);
        postData.put("scan_location", readPref("location_of_scan"));
        postData.put("scan_type", readPref("scan_type"));
        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postData);
        asyncHttpPost.delegate = CaptureBarcodeAutoNew.this;
        // Set before execute so that processFinish can tell which request the answer belongs to.
        requestType = "log_at_server";
        asyncHttpPost.execute(url);
    }

    @Override
    public void processFinish(String output) {
        // Only a null output is kept offline; returned text is not stored, even an error reply.
        // The entry is stamped with the time of the answer, not the time of the scan.
        if (requestType.equals("log_at_server") && output == null) {
            // no network: kept for "Sync Offline Attendance"
            new OfflineSQLStore(this).addOfflineLogEntry(new OfflineLogs(maidQr, readPref("scan_type"),
                    readPref("location_of_scan"), maidAccessStatus, getDateTime(), maidName, societyId, "NA"));
        }
    }

    /** A single space when the setting was never stored, as the other scanners read it. */
    private String readPref(String name) {
        // Each setting lives in its own preference file, and the file and the key have the same
        // name.
        SharedPreferences prefs = getSharedPreferences(name, Context.MODE_PRIVATE);
        return prefs.getString(name, " ");
    }

    private String getDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    /**
     * Both times use the same pattern as getDateTime, so the result is in whole seconds. For
     * example, 10:00:00 to 10:00:07 gives 7.
     */
    private long getDateTimeDiffInSecs(String start, String end) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            return (format.parse(end).getTime() - format.parse(start).getTime()) / 1000;
        } catch (ParseException e) {
            // An unreadable time gives the largest value, so the 5-second check never treats it as
            // a repeat.
            return Long.MAX_VALUE;
        }
    }
}
