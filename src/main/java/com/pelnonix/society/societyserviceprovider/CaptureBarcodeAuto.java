/*
 * Reads scanned barcodes and acts only on values containing "maid". The value is looked up in the
 * local MaidSQLStore. For a known record the result is announced by speech or a sound, a JSON
 * notice goes to a host saved in the CCTV preferences, a validation post goes to the server, and a
 * result screen opens before the activity finishes. In Automatic mode, onScanned drops a repeat of
 * the last value within five seconds, using the value and timestamp kept in SharedPreferences.
 * Server replies reach processFinish, which uses requestType to tell a log reply from a list
 * refresh. A log reply can start a refresh that replaces every local row.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.vision.barcode.Barcode;

import dmax.dialog.SpotsDialog;

import info.androidhive.barcode.BarcodeReader;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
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

public class CaptureBarcodeAuto extends AppCompatActivity implements BarcodeReader
        .BarcodeReaderListener, AsyncResponse {

    /**
     * Read once in onCreate from the selected_society_id preference. It is a single space if that
     * preference was never set, and is sent as-is with every server post.
     */
    String societyId = null;
    String barcodeValue = null;
    private TextToSpeech tts;
    /**
     * Tells processFinish which request a reply belongs to: "log_at_server" after validateMaidPass
     * and "refresh" after refreshStatusofSQLLite. While it holds "", a reply matches neither
     * branch.
     */
    String requestType = null;
    /**
     * Copied from the scanned record's getTS value; processFinish measures minutes from it to
     * decide whether to refresh the local list.
     */
    String lastLogTime = null;
    String maidName = null;

    private SpotsDialog progress;

    /**
     * Current local time as "yyyy-MM-dd HH:mm:ss", the same pattern both diff methods parse, so
     * stored timestamps can be read back.
     */
    private String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * If either string fails to parse, the ParseException is only printed, and the null Date makes
     * the subtraction throw NullPointerException to the caller. Example: a gap of 3,725,000 ms
     * prints 5 seconds, 2 minutes and 1 hour, and returns 62, because the return is total minutes
     * truncated rather than the printed minute part.
     */
    private long getDateTimeDiffInMins(String startTime, String endTime) {
        String dateStart = startTime;
        String dateStop = endTime;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Parse the string
        Date d1 = null;
        Date d2 = null;

        try {
            d1 = format.parse(dateStart);
            d2 = format.parse(dateStop);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Get msec from each, and subtract.
        long diff = d2.getTime() - d1.getTime();
        long diffSeconds = diff / 1000 % 60;
        long diffMinutes = diff / (60 * 1000) % 60;
        long diffHours = diff / (60 * 60 * 1000);
        System.out.println("Time in seconds: " + diffSeconds + " seconds.");
        System.out.println("Time in minutes: " + diffMinutes + " minutes.");
        System.out.println("Time in hours: " + diffHours + " hours.");
        // Total elapsed minutes
        return diff / (60 * 1000);
    }

    /**
     * Same parsing and null behaviour as getDateTimeDiffInMins, but returns whole seconds
     * truncated: 3,725,000 ms gives 3725. An end time earlier than the start gives a negative
     * value.
     */
    private long getDateTimeDiffInSecs(String startTime, String endTime) {
        String dateStart = startTime;
        String dateStop = endTime;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Parse the string
        Date d1 = null;
        Date d2 = null;

        try {
            d1 = format.parse(dateStart);
            d2 = format.parse(dateStop);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Get msec from each, and subtract.
        long diff = d2.getTime() - d1.getTime();
        long diffSeconds = diff / 1000 % 60;
        long diffMinutes = diff / (60 * 1000) % 60;
        long diffHours = diff / (60 * 60 * 1000);
        System.out.println("Time in seconds: " + diffSeconds + " seconds.");
        System.out.println("Time in minutes: " + diffMinutes + " minutes.");
        System.out.println("Time in hours: " + diffHours + " hours.");
        // Total elapsed seconds
        return diff / 1000;
    }

    /**
     * Sends nothing unless an ipaddress is saved in the CCTV preferences, and that value is used
     * as a bare host. Any exception while starting the request is printed and swallowed, so a
     * failed notice does not stop the scan flow.
     */
    private void sendSecurityEmailUpdate(String emailRecipients, String flag, String type, String name, String picFlag){
        SharedPreferences ip = getSharedPreferences("CCTV", Context.MODE_PRIVATE);
        String ipaddress = ip.getString("ipaddress", null);
        if (ipaddress != null) {
            try {
                CaptureBarcodeAuto.AsyncSecurityUpdate async = new CaptureBarcodeAuto.AsyncSecurityUpdate();
                async.run(ipaddress, emailRecipients, flag, type, name, picFlag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each instance builds its own OkHttpClient with a LoggingInterceptor added;
     * sendSecurityEmailUpdate creates a new instance for every notice.
     */
    class AsyncSecurityUpdate {
        private final OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new LoggingInterceptor())
                .build();

        /**
         * The url parameter arrives as a host only and is rewritten to an HTTP address on port
         * 5000 with path capture_auto. entry_type is always maid. A JSONException while filling
         * the object is printed, and the partly filled object is still sent.
         */
        public void run(String url, String sendTo, String flag, String type, String name, String picFlag) {
            MediaType JSON = MediaType.parse("application/json");

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("email_recipients", sendTo);
                jsonObject.put("scan_type",type);
                jsonObject.put("access_status", flag);
                jsonObject.put("entry_type","maid");
                jsonObject.put("maid_name", name);
                jsonObject.put("send_pic_flag", picFlag);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            RequestBody requestBody = RequestBody.create(JSON,jsonObject.toString());

            url = "http://"+url+":5000/capture_auto";

            Request request = new Request.Builder().url(url).addHeader("Content-Type", "application/json").post(requestBody).build();

            // enqueue returns at once and OkHttp runs these callbacks on a background thread, so
            // they must not touch views; failures are only printed, and the reply body goes to
            // stdout.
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
     * Posts form data through AsyncHttpPost with this activity as delegate, so the reply arrives
     * in processFinish. automatic_scan_flag is yes only for the exact string Automatic; an unset
     * preference reads as a single space and gives no.
     */
    void validateMaidPass( String maidQR){
        HashMap<String, String> postData = new HashMap<String, String>();

        String url = "https://portal.example/" + "service/maids/pass/validate";

        String ifAutomatic = readIfAutomatic();
        if(ifAutomatic.equals("Automatic")) {
            postData.put("automatic_scan_flag", "yes");
        } else {
            postData.put("automatic_scan_flag", "no");
        }

        postData.put("society_id", societyId);
        postData.put("maid_qr_code", maidQR);

        String scanLocation = readsLocationOfScan();
        postData.put("scan_location", scanLocation);
        String scanType = readScanType();
        postData.put("scan_type", scanType);

        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postData);
        asyncHttpPost.delegate = CaptureBarcodeAuto.this;
        asyncHttpPost.execute(url);
        // Marks the pending reply as a log reply so processFinish can decide whether to refresh
        // the local list.
        requestType = "log_at_server";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_barcode);
        // Kept in a field because refreshStatusofSQLLite needs it later, when processFinish starts
        // a refresh.
        societyId = readsSelectedSocietyId();
        try {
            BarcodeReader barcodeReader = (BarcodeReader) getSupportFragmentManager().findFragmentById(R.id.barcode_scanner);
        }catch (Exception ex) {}

        // The engine starts asynchronously, so speak calls made before onInit succeeds may produce
        // no speech. On success the voice is set to English with the India region.
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {

                if(status == TextToSpeech.SUCCESS){
                    Log.d("OnInitListener", "Text to speech engine started successfully.");
                    tts.setLanguage(new Locale("en", "IN"));
                } else {
                    Log.d("OnInitListener", "Error starting the text to speech engine.");
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases the speech engine's resources when the activity is destroyed.
        if (tts != null) {
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onCameraPermissionDenied() {
        // Without camera access nothing can be scanned, so the activity just closes.
        finish();
    }

    /**
     * Decides whether to act on a scan, then handles only values containing "maid"; any other
     * value is ignored without feedback.
     */
    @Override
    public void onScanned(final Barcode barcode) {
        int SDK_INT = Build.VERSION.SDK_INT;
        barcodeValue = barcode.displayValue ;
        // Stays false if anything in the following try throws, so a failed duplicate check drops
        // the scan.
        Boolean carryOnProcessing = false;
        long inSecs = 10;

        try {
            String last_barcode_ts = readLastReadBarcodeTSInSP();
            String ifAutomatic = readIfAutomatic();
            if ( ifAutomatic.equals("Automatic")) {
                // A single space means no timestamp was ever stored, so the first scan records its
                // value and time and goes ahead.
                if (last_barcode_ts.equals(" ")) {
                    writeLastReadBarcodeInSP(barcodeValue);
                    writeLastReadBarcodeTSInSP();
                    carryOnProcessing = true;
                } else {
                    inSecs = getDateTimeDiffInSecs(last_barcode_ts, getDateTime());
                    // Passes when more than 5 seconds have passed or the value differs from the
                    // last one. The same code 3 seconds later gives inSecs 3 and is dropped, while
                    // the same code 6 seconds later, or a different code at once, goes through.
                    if ((inSecs > 5) ||
                            ((inSecs <= 5) && (!readLastReadBarcodeInSP().equals(barcodeValue)))) {
                        carryOnProcessing = true;
                    } else {
                        carryOnProcessing = false;
                    }
                }

            } else {
                // Outside Automatic mode every scan is processed and no duplicate check runs.
                carryOnProcessing = true;
            }
        } catch (Exception ex) {}

        if (carryOnProcessing) {
            String qrcode = barcodeValue.substring(0, Math.min(barcodeValue.length(), 5));
            if (barcodeValue.contains("maid")) {
                try {
                    MaidSQLStore db = new MaidSQLStore(CaptureBarcodeAuto.this);
                    Maid m = null;
                    try {
                        // The lookup uses the full displayed value; an exception here leaves m
                        // null, which is handled like an unknown code.
                        m = db.getContactByQRCode(barcode.displayValue);
                    } catch (Exception ex) {}

                    // For an unknown code the activity stays open and no timestamp is written, so
                    // the same code can be rescanned at once.
                    if (m == null){
                        // The four-argument speak exists from API 21 on; older devices play a
                        // bundled sound instead.
                        if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            tts.speak("No", TextToSpeech.QUEUE_ADD, null, "DEFAULT");
                        } else {
                            MediaPlayer.create(CaptureBarcodeAuto.this, R.raw.to_the_point).start();
                        }
                    }
                    else {
                        if (m.getMaidAccessStatus().equals("GRANTED")) {

                            lastLogTime = m.getTS();
                            maidName = m.getMaidName();
                            String picURL = m.getPicURL();
                            String mailto = m.getMailTo();
                            String maidQR = m.getWorksAt();
                            String maidType = m.getQR();

                            if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                tts.speak("OK", TextToSpeech.QUEUE_ADD, null, "DEFAULT");
                            } else {
                                MediaPlayer.create(CaptureBarcodeAuto.this, R.raw.appointed).start();
                            }

                            // Only the exact value ENABLED sends yes as the picture flag; an unset
                            // preference reads as a single space and sends no.
                            if (readsMaidPicCaptureEnablement().equals("ENABLED")) {
                                sendSecurityEmailUpdate(m._mail_to, m.getMaidAccessStatus(), readScanType(), maidName, "yes");
                            } else {
                                sendSecurityEmailUpdate(m._mail_to, m.getMaidAccessStatus(), readScanType(), maidName, "no");
                            }

                            // Recording the value and time here lets the next onScanned drop a
                            // repeat within five seconds.
                            writeLastReadBarcodeInSP(barcodeValue);
                            writeLastReadBarcodeTSInSP();

                            // Passes the record's getQR value, not the scanned text, as
                            // maid_qr_code.
                            validateMaidPass(m.getQR());

                            // The granted and denied paths differ only in the spoken word or
                            // sound; both notify, log to the server and open MaidResultScreenAuto.
                            startActivity(new Intent(CaptureBarcodeAuto.this, MaidResultScreenAuto.class));
                        } else {
                            /// The following code gets executed when access is not granted.
                            lastLogTime = m.getTS();
                            maidName = m.getMaidName();
                            String picURL = m.getPicURL();
                            String mailto = m.getMailTo();
                            String maidQR = m.getWorksAt();
                            String maidType = m.getQR();

                            if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                tts.speak("No", TextToSpeech.QUEUE_ADD, null, "DEFAULT");
                            } else {
                                MediaPlayer.create(CaptureBarcodeAuto.this, R.raw.to_the_point).start();
                            }

                            if (readsMaidPicCaptureEnablement().equals("ENABLED")) {
                                sendSecurityEmailUpdate(m._mail_to, m.getMaidAccessStatus(), readScanType(), maidName, "yes");
                            } else {
                                sendSecurityEmailUpdate(m._mail_to, m.getMaidAccessStatus(), readScanType(), maidName, "no");
                            }

                            writeLastReadBarcodeInSP(barcodeValue);
                            writeLastReadBarcodeTSInSP();

                            validateMaidPass(m.getQR());

                            startActivity(new Intent(CaptureBarcodeAuto.this, MaidResultScreenAuto.class));
                        }

                        // Closes the scanner after any known code, whether access was granted or
                        // denied.
                        finish();
                    }
                } catch (Exception e) {
                    // Any exception in handling the scan is announced the same way as a refusal,
                    // and the activity stays open.
                    if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        tts.speak("No", TextToSpeech.QUEUE_ADD, null, "DEFAULT");
                    } else {
                        MediaPlayer.create(CaptureBarcodeAuto.this, R.raw.to_the_point).start();
                    }
                }
            }

        }

    }

    @Override
    public void onScannedMultiple(List<Barcode> list) {
    }

    @Override
    public void onBitmapScanned(SparseArray<Barcode> sparseArray) {
    }

    @Override
    public void onScanError(String errorMessage) {
        // Only shows the error text; the activity is not closed.
        Toast.makeText(getApplicationContext(), "Error occurred while scanning " + errorMessage, Toast.LENGTH_SHORT).show();
    }

    // SQLLite Updates and lookups
    @Override
    public void processFinish(String response) {
        // A null reply is ignored, whatever request was pending.
        if (response  != null) {
            if (requestType.equals("log_at_server")) {
                String ifAutomatic = readIfAutomatic();
                    if (ifAutomatic.equals("Automatic")) {
                        // Example: with a record timestamp 200 minutes old, 200 > 180 so a refresh
                        // starts; at 120 minutes nothing happens. Outside Automatic mode no
                        // refresh is started here.
                        long timeElapsed = getDateTimeDiffInMins(lastLogTime, getDateTime());
                        if (timeElapsed > 180) {
                            lastLogTime = getDateTime();
                            // Cleared before refreshStatusofSQLLite sets it to refresh.
                            requestType = "";
                            refreshStatusofSQLLite(societyId);
                        }
                    }
            } else if (requestType.equals("refresh")) {
                JSONArray values = null;
                MaidSQLStore db = new MaidSQLStore(CaptureBarcodeAuto.this);
                try {

                    JSONObject JO = new JSONObject(response);
                    values = JO.getJSONArray("data");
                    try {
                        // All rows are removed once the response has a readable "data" array.
                        db.deleteAllContact();
                    } catch (Exception ex) {

                    }
                    // An exception from getJSONObject itself falls to the outer catch and ends the
                    // loop, leaving earlier rows inserted and the rest missing.
                    for (int i = 0; i < values.length(); i++) {
                        JSONObject jObject = values.getJSONObject(i);
                        String qr = null;
                        // Each row needs maid_qr, card_no, maid_name, entry_status, mail_to,
                        // works_at and maid_pic_url. A missing key skips only that row and toasts
                        // its qr, which shows null when maid_qr itself was missing.
                        try {
                            qr = jObject.getString("maid_qr");
                            long cardNo1 = jObject.getLong("card_no");
                            String name = jObject.getString("maid_name");
                            String status = jObject.getString("entry_status");
                            String mailTo = jObject.getString("mail_to");
                            String typeRef = jObject.getString("works_at");
                            String maidPicURL = jObject.getString("maid_pic_url");
                            // An empty mail_to is replaced with a fixed placeholder recipient, so
                            // no row is stored without one.
                            if (mailTo.equals("")) mailTo = "test@portal.example";

                            String dose1 = null;
                            String dose2 = null;

                            // A missing dose_1 sets both doses to "-"; a missing dose_2 alone sets
                            // only dose_2 to "-".
                            try {
                                dose1 = jObject.getString("dose_1");
                                try {
                                    dose2 = jObject.getString("dose_2");
                                } catch (Exception ex) {
                                    dose2 = "-";
                                }
                            } catch (Exception ex) {
                                dose1 = "-";
                                dose2 = "-";
                            }

                            Log.d("Insert: ", "Inserting ..");
                            // Each row is built with the current time from getDateTime as one of
                            // its fields.
                            db.addMaidVerified(new Maid(qr, String.valueOf(cardNo1), name, status, mailTo, typeRef, maidPicURL, getDateTime(),dose1, dose2));

                        } catch (Exception ex) {
                            Toast.makeText(CaptureBarcodeAuto.this, qr + "  <-- QR", Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Returning here skips the error log. The outer catch runs only when the reply
                    // is not JSON with a data array or a row object cannot be read.
                    return;
                } catch (Exception e) {
                    Log.e("dbError", "Error while writing to sqllite");
                }
            }
        }
    }

    /**
     * Asks the server for the society's full list. requestType is set before execute so
     * processFinish treats the reply as a refresh.
     */
    public void refreshStatusofSQLLite(String sid){
        HashMap<String, String> postData = new HashMap<String, String>();

        String url = "https://portal.example/" + "service/resident/get_maid_list";

        postData.put("society_id", sid);

        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postData);
        asyncHttpPost.delegate = CaptureBarcodeAuto.this;
        requestType = "refresh";
        asyncHttpPost.execute(url);
    }

    /**
     * Returns the stored mode, or a single space when none was saved. Callers compare it with
     * Automatic, so any other value means every scan is processed.
     */
    public String readIfAutomatic(){
        String scan_type = " ";
        SharedPreferences prefs = getSharedPreferences("button_auto", Context.MODE_PRIVATE);
        String ifAutomatic = prefs.getString("button_auto", null);
        if (ifAutomatic != null){
            scan_type = prefs.getString("button_auto", " ");
        }
        return scan_type;
    }

    /**
     * Returns a single space when no barcode was stored; onScanned compares the result with the
     * new value.
     */
    public String readLastReadBarcodeInSP(){
        String bcodeInSP = " ";
        SharedPreferences prefs = getSharedPreferences("bcode", Context.MODE_PRIVATE);
        String lastBarcodeRead = prefs.getString("bcode", null);
        if (lastBarcodeRead != null){
            bcodeInSP = prefs.getString("bcode", " ");
        }
        return bcodeInSP;
    }

    /**
     * onScanned treats the single-space result, when no time was stored, as a first scan.
     */
    public String readLastReadBarcodeTSInSP(){
        String bcodeInSP = " ";
        SharedPreferences prefs = getSharedPreferences("bcode_dttime", Context.MODE_PRIVATE);
        String lastBarcodeRead = prefs.getString("bcode_dttime", null);
        if (lastBarcodeRead != null){
            bcodeInSP = prefs.getString("bcode_dttime", " ");
        }
        return bcodeInSP;
    }

    /**
     * A single space when unset; sent unchanged as scan_type to both the server and the CCTV host.
     */
    public String readScanType(){
        String scan_type = " ";
        SharedPreferences prefs = getSharedPreferences("scan_type", Context.MODE_PRIVATE);
        String scanType = prefs.getString("scan_type", null);
        if (scanType != null){
            scan_type = prefs.getString("scan_type", " ");
        }
        return scan_type;
    }

    /**
     * A single space when unset; sent as scan_location by validateMaidPass.
     */
    public String readsLocationOfScan(){
        String loc_of_scan = " ";
        SharedPreferences prefs = getSharedPreferences("location_of_scan", Context.MODE_PRIVATE);
        String locationOfScan = prefs.getString("location_of_scan", null);
        if (locationOfScan != null){
            loc_of_scan = prefs.getString("location_of_scan", " ");
        }
        return loc_of_scan;
    }

    /**
     * A single space when unset; only ENABLED turns the picture flag on in onScanned.
     */
    public String readsMaidPicCaptureEnablement(){
        String pc_flag = " ";
        SharedPreferences prefs = getSharedPreferences("send_maid_pics_to_residents", Context.MODE_PRIVATE);
        String picCaptureFlag = prefs.getString("send_maid_pics_to_residents", null);
        if (picCaptureFlag != null){
            pc_flag = prefs.getString("send_maid_pics_to_residents", " ");
        }
        return pc_flag;
    }

    /**
     * commit writes synchronously, so the value is stored before onScanned goes on to start the
     * next screen.
     */
    public void writeLastReadBarcodeInSP(String scannedBarcode) {
        SharedPreferences pref = getSharedPreferences("bcode", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("bcode", scannedBarcode);
        editor.commit();
    }

    /**
     * Written together with writeLastReadBarcodeInSP so the five-second check compares the
     * matching value and time.
     */
    public void writeLastReadBarcodeTSInSP(){
        String ts = getDateTime();
        SharedPreferences pref = getSharedPreferences("bcode_dttime", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("bcode_dttime", ts);
        editor.commit();
    }

    /**
     * A single space when no society was selected; onCreate keeps the result in societyId.
     */
    public String readsSelectedSocietyId(){
        String selected_id = " ";
        SharedPreferences prefs = getSharedPreferences("selected_society_id", Context.MODE_PRIVATE);
        String selId = prefs.getString("selected_society_id", null);
        if (selId != null){
            selected_id = prefs.getString("selected_society_id", " ");
        }
        return selected_id;
    }



}
