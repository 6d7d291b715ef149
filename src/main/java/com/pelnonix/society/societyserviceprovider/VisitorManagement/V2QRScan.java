/*
 * Starts a text-to-speech engine and at once opens the BarCodeGeneric scanner for a result. The
 * result handler reads the "qr_code" extra and sorts codes by the words they contain. It also
 * holds a helper that posts a JSON capture request to a CCTV server whose IP is kept in the "CCTV"
 * preferences, and readers for several string preferences that each return a single space when
 * their key is unset. The speech engine is shut down in onDestroy.
 */
package com.pelnonix.society.societyserviceprovider.VisitorManagement;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnonix.society.societyserviceprovider.AsyncResponse;
import com.pelnonix.society.societyserviceprovider.BarCodeGeneric;
import com.pelnonix.society.societyserviceprovider.LoggingInterceptor;
import com.pelnonix.society.societyserviceprovider.R;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class V2QRScan extends AppCompatActivity implements AsyncResponse {
    private TextToSpeech tts;

    /**
     * Required by AsyncResponse; takes no action here.
     */
    @Override
    public void processFinish(String result) {
    }

    /**
     * Builds and sends one capture request per run call; each instance creates its own OkHttp
     * client with LoggingInterceptor attached.
     */
    class AsyncSecurityUpdate {

        private final OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new LoggingInterceptor())
                .build();

        public void run(  String cctv_ip,
                          String email_recipients,     //  Recipients of entry/exit status updates of the scan
                          String access_status,        // allowed/denied
                          String scan_type,            // entry/exit
                          String maid_name,
                          String send_pic_flag ) {

            // The body always carries entry_type "maid" and photo_uuid "uuid-pic" besides the
            // caller's values; if a put throws, the fields added up to that point are still sent.
            MediaType JSON = MediaType.parse("application/json");
            JSONObject body = new JSONObject();
            try {
                body.put("email_recipients", email_recipients);
                body.put("scan_type", scan_type);
                body.put("access_status", access_status);
                body.put("entry_type", "maid");
                body.put("maid_name", maid_name);
                body.put("send_pic_flag", send_pic_flag);
                body.put("photo_uuid", "uuid-pic");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            RequestBody requestBody = RequestBody.create(JSON, body.toString());


            // The host is the caller's cctv_ip with a fixed port, and the server action is picked
            // by the path.
            String http_action = "http://"
                    + cctv_ip + ":5000"
                    + "/capture_auto";  //CCTV server actions are implemented with paths

            Request request = new Request.Builder()
                    .url(http_action)
                    .addHeader("Content-Type", "application/json")
                    .post(requestBody)
                    .build();


            // enqueue returns at once and runs the call on OkHttp's background threads, so run
            // never blocks the caller; failures are only printed.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) {
                    ResponseBody responseBody = response.body();

                    try {
                        // string() reads the whole body and closes it; any error while reading is
                        // ignored.
                        System.out.println(responseBody.string());
                    } catch (Exception exp) {
                    }
                }
            });

        }
    }

    /**
     * Sends the request only when an IP is stored under "ipaddress"; otherwise the user is told to
     * set up the CCTV first. The parameters become email_recipients, access_status, scan_type,
     * maid_name and send_pic_flag, in that order.
     */
    private void sendSecurityEmailUpdate(  String recipients,     //  Recipients of entry/exit status updates of the scan
                                    String status,        // allowed/denied
                                    String direction,      // entry/exit
                                    String type,
                                    String pic_capture ) {

        SharedPreferences pref = getSharedPreferences("CCTV", 0);
        String s = pref.getString("ipaddress", null);

        if (s != null) {
            String cctv_ip = s;

            try {
                new AsyncSecurityUpdate().run(
                  cctv_ip,
                  recipients ,     //  Recipients of entry/exit status updates of the scan
                  status ,        // allowed/denied
                  direction ,      // entry/exit
                  type,
                        pic_capture
                );
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            Toast.makeText(this, "CCTV not setup. Please configure CCTV first.",
                    Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 matches the scanner launch in onCreate; the qr_code extra is read only
        // for the result code tested next.
        if (requestCode == 1) {
            if(resultCode == -2222) {
                String result = data.getStringExtra("qr_code");

                // guest codes are skipped; maid and vehicle codes are not processed yet
                if(!result.contains("guest") && !result.contains("unknown_v")) {
                    if(result.contains("maid")){
                    }
                    else if(result.contains("vehicle")){
                    }
                }
            }
        }
    }

    /**
     * Each reader below fetches a string from the preferences file that has the same name as its
     * key, and returns a single space when the key is missing.
     */
    public String readIfAutomatic() {
        SharedPreferences pref_automatic = getSharedPreferences("button_auto", 0);
        String s;
        if(pref_automatic.getString("button_auto", null) != null){
            s = pref_automatic.getString("button_auto", " ");
        }
        else{
            s = " ";
        }
        return s;
    }

    public String readScanType() {
        SharedPreferences pref_scan = getSharedPreferences("scan_type", 0);
        String s;
        if(pref_scan.getString("scan_type", null) != null){
            s = pref_scan.getString("scan_type", " ");
        }
        else{
            s = " ";
        }
        return s;
    }

    public String readsLocationOfScan() {
        SharedPreferences pref_scan_type = getSharedPreferences("location_of_scan", 0);
        String s;
        if(pref_scan_type.getString("location_of_scan", null) != null){
            s = pref_scan_type.getString("location_of_scan", " ");
        }
        else{
            s = " ";
        }
        return s;
    }

    public String readsMaidPicCaptureEnablement() {
        SharedPreferences pref_send = getSharedPreferences("send_maid_pics_to_residents", 0);
        String s;
        if(pref_send.getString("send_maid_pics_to_residents", null) != null){
            s = pref_send.getString("send_maid_pics_to_residents", " ");
        }
        else{
            s = " ";
        }
        return s;
    }

    public String readsSelectedSocietyId() {
        SharedPreferences pref_society = getSharedPreferences("selected_society_id", 0);
        String s;
        if(pref_society.getString("selected_society_id", null) != null){
            s = pref_society.getString("selected_society_id", " ");
        }
        else{
            s = " ";
        }
        return s;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v2_qrscan);

        // On success the engine's language is set to English for India; on failure only a log line
        // is written.
        TextToSpeech.OnInitListener listener =
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(final int status) {
                        if (status == TextToSpeech.SUCCESS) {
                            Log.d("OnInitListener", "Text to speech engine started successfully.");
                            tts.setLanguage(new Locale("en","IN"));
                        } else {
                            Log.d("OnInitListener", "Error starting the text to speech engine.");
                        }
                    }
                };
        // Built with the application context; the listener above reports when the engine is ready.
        tts = new TextToSpeech(getApplicationContext(), listener);

        // The scanner is launched straight from onCreate, so the screen goes to the camera as soon
        // as it opens; its result comes back to onActivityResult with request code 1.
        Intent camera_scan = new Intent(V2QRScan.this, BarCodeGeneric.class);
        startActivityForResult(camera_scan, 1);
    }

    @Override
    protected void onDestroy() {
        // Releases the speech engine before the activity is torn down.
        if (tts != null) {
            tts.shutdown();
        }
        super.onDestroy();
    }
}
