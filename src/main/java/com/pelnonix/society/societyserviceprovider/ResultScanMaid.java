/*
 * Shows a maid's card from a scanned QR payload, with vaccine dose status from the local
 * MaidSQLStore, and for gate entry scans asks a CCTV controller on the local network to capture
 * images. onCreate fills the dose rows from the stored record and parses the "output" extra. On a
 * gate entry it calls sendCCTVImages, which gathers RWA user emails into listOfEmails.
 * sendSecurityEmailUpdate then reads the stored controller address and has AsyncSecurityUpdate
 * post the list. When the "button_auto" preference holds "Automatic", the activity finishes itself
 * right after this work.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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

public class ResultScanMaid extends AppCompatActivity implements AsyncResponse {

    /**
     * profession keeps "NA" when the QR data lacks that optional key.
     */
    String maidName = "", profession = "NA";
    String pictureUrl = null;
    private static final String TAG = "ResultScanMaid";
    private String fullURL;
    /**
     * Filled by sendCCTVImages and read later by AsyncSecurityUpdate.run, so it must be built
     * before run is called.
     */
    private ArrayList<Object> listOfEmails;

    /**
     * Built up in onCreate as one "name - address" line per resident in the scanning society.
     */
    String worksIn = "";

    /**
     * Lists devices from the kernel ARP table as IP and MAC pairs. Fields are split on runs of
     * spaces, with the IP in field 0 and the MAC in field 3. The header row yields "type" in field
     * 3, which fails the MAC pattern and is skipped.
     */
    private List<CCTVConfig> checkPiConnection() {
        List<CCTVConfig> cctvConfigList = new ArrayList<>();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                String[] splitted = line.split(" +");

                if (splitted != null) {
                    String macAddress = splitted[3];
                    // Keeps only rows whose fourth field looks like six colon-separated pairs;
                    // this drops the header and any other row without a MAC there.
                    if (macAddress.matches("..:..:..:..:..:..")) {
                        CCTVConfig cctvConfig = new CCTVConfig();
                        cctvConfig.setIpAddress(splitted[0]);
                        cctvConfig.setMacAddress(macAddress);
                        cctvConfigList.add(cctvConfig);
                    }
                }
            }
        } catch (Exception e) {
            // A row with fewer than four fields also lands here, ending the scan with whatever
            // rows were collected so far.
            Toast.makeText(getApplicationContext(), "Exception occurred while reading the hotspot clients", Toast.LENGTH_SHORT).show();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // More than one entry only triggers a warning toast; the full list is still returned.
        if (cctvConfigList.size() > 1) {
            Toast.makeText(getApplicationContext(), "Multiple clients connected to hotspot. CCTV will not work", Toast.LENGTH_SHORT).show();
        }
        return cctvConfigList;
    }

    /**
     * Collects the "email" of each RWA user, skipping entries without one; a null rwaUsers gives
     * an empty list. It then triggers the capture request.
     */
    private void sendCCTVImages(JSONArray residentUsersNewVisit, JSONArray rwaUsers) {

        listOfEmails = new ArrayList<Object>();

        String value = "";
        for (int k = 0; rwaUsers != null && k < rwaUsers.length(); k++) {
            try {
                JSONObject dataObject = rwaUsers.getJSONObject(k);
                value = dataObject.getString("email");
                listOfEmails.add(value);
            } catch (JSONException e) {
            }
        }
        sendSecurityEmailUpdate();
    }

    /**
     * The controller address comes from the "ipaddress" key in the "CCTV" preferences. Without it,
     * the user is told to configure CCTV and no request is made.
     */
    private void sendSecurityEmailUpdate() {
        SharedPreferences preferences = getSharedPreferences("CCTV", MODE_PRIVATE);
        String ipaddress = preferences.getString("ipaddress", null);
        if (ipaddress == null) {
            Toast.makeText(getApplicationContext(), "CCTV not setup. Please configure CCTV first.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            AsyncSecurityUpdate asyncSecurityUpdate = new AsyncSecurityUpdate();
            asyncSecurityUpdate.run(ipaddress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dose rows are filled first from the local store. Then the QR JSON fills the name, picture
     * and works-in list, and the CCTV capture runs for gate entry scans.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_scan_maid);
        Intent intent = getIntent();


        String qrCode = intent.getStringExtra("output");
        String societyId, qrCodeValue;

        societyId = intent.getStringExtra("society_id");
        // The raw code is the lookup key for the local maid record, separate from the JSON in
        // "output".
        qrCodeValue = intent.getStringExtra("qr_code");


        MaidSQLStore maidSQLStore = new MaidSQLStore(this);

        Maid maidData = maidSQLStore.getContactByQRCode(qrCodeValue);


        ImageView dose1Image = findViewById(R.id.dose1_image);
        ImageView dose2Image = findViewById(R.id.dose2_image);

        TextView dose1DateText = findViewById(R.id.dose1_date);
        TextView dose2DateText = findViewById(R.id.dose2_date);

        TextView dose1DateLabel = findViewById(R.id.dose1_date_label);
        TextView dose2DateLabel = findViewById(R.id.dose2_date_label);

        if (maidData == null) {
            // Not in the local store, as every card that a scanner sends here: no dose is shown.
        } else if (maidData.getDose1().equals("-")) {
            dose1Image.setImageResource(R.drawable.red_dot);
            dose1DateText.setText("-");
            dose1DateText.setTextColor(getResources().getColor(R.color.red_900));
            dose1DateLabel.setTextColor(getResources().getColor(R.color.red_900));
        } else {
            dose1Image.setImageResource(R.drawable.green_dot);
            dose1DateText.setText(maidData.getDose1());
            dose1DateText.setTextColor(getResources().getColor(R.color.green_900));
            dose1DateLabel.setTextColor(getResources().getColor(R.color.green_900));
        }

        if (maidData == null) {
            // Not in the local store: no dose is shown.
        } else if (maidData.getDose2().equals("-")) {
            dose2Image.setImageResource(R.drawable.red_dot);
            dose2DateText.setText("-");
            dose2DateText.setTextColor(getResources().getColor(R.color.red_900));
            dose2DateLabel.setTextColor(getResources().getColor(R.color.red_900));
        } else {
            dose2Image.setImageResource(R.drawable.green_dot);
            dose2DateText.setText(maidData.getDose2());
            dose2DateText.setTextColor(getResources().getColor(R.color.green_900));
            dose2DateLabel.setTextColor(getResources().getColor(R.color.green_900));
        }

        RelativeLayout buttonSubmit = findViewById(R.id.button_submit);
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        try {
            JSONObject jsonObject = new JSONObject(qrCode);
            JSONObject dataObject = jsonObject.getJSONObject("data");

            maidName = dataObject.getString("maid_name");
            TextView nameTextView = findViewById(R.id.name);
            nameTextView.setText(maidName);

            try {
                profession = dataObject.getString("profession");
                TextView professionTextView = findViewById(R.id.profession);
                professionTextView.setText(profession);
            } catch (Exception e) {

            }

            // maid_picture_url is required; a missing key jumps to the catch and skips the picture
            // and works-in list.
            pictureUrl = dataObject.getString("maid_picture_url");

            ImageView imageView = findViewById(R.id.maid_image);
            Glide.with(AppController.getInstance()).load(pictureUrl).into(imageView);

            // resident_associated_with is required, while rwa_user_details is optional and stays
            // null when absent.
            JSONArray residentUsersNewVisit = dataObject.getJSONArray("resident_associated_with");
            JSONArray rwaUsers = null;
            try {
                rwaUsers = dataObject.getJSONArray("rwa_user_details");
            } catch (Exception e) {
            }

            String visitLocation = intent.getStringExtra("scan_location");
            String entryType = intent.getStringExtra("scan_type");

            // Capture runs only for scans at "Gate" with an entry type of "entry_scan", "Entry" or
            // "Entry_Exit". A missing scan_location or scan_type extra makes equals throw, which
            // is caught below and leaves worksIn unset.
            if (visitLocation.equals("Gate") && (entryType.equals("entry_scan") || entryType.equals("Entry") || entryType.equals("Entry_Exit"))){
                sendCCTVImages(residentUsersNewVisit, rwaUsers);
            }
            // Only residents whose society_id equals this device's society are listed. For
            // example, two matches give "A - 12\nB - 7\n" with a trailing newline.
            for (int k = 0; k < residentUsersNewVisit.length(); k++) {
                JSONObject dataObject2 = residentUsersNewVisit.getJSONObject(k);
                if (societyId.equals(dataObject2.getString("society_id"))) {

                    worksIn = worksIn + dataObject2.getString("customer_name") + " - " + dataObject2.getString("customer_address") + "\n";

                }
            }

            TextView worksInTextView = findViewById(R.id.works_in);
            worksInTextView.setText(worksIn);


        } catch (Exception err) {
            Log.e(TAG, "Failed to process scanned maid details", err);
            Toast.makeText(getApplicationContext(), "Could not read all maid details from the QR code", Toast.LENGTH_SHORT).show();
        }

        // Runs even when parsing failed. An "Automatic" setting closes the screen at once, while
        // the queued capture request still completes in the background.
        if(readIfAutomatic().equals("Automatic")){
            finish();
        }

    }

    @Override
    public void processFinish(String output) {
        System.out.println(output);
    }

    /**
     * Sends the capture request with OkHttp, using an interceptor-equipped client created per
     * instance.
     */
    class AsyncSecurityUpdate {
        private final OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new LoggingInterceptor())
                .build();

        public void run(String ipaddress) {

            MediaType JSON = MediaType.parse("application/json");
            // Built but not used in the request below.
            String dataOfMail = "{ email : " + listOfEmails.toString() + "}";
            JSONObject json = new JSONObject();
            try {
                json.put("email", listOfEmails.toString());
                json.put("scan_type", "maid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RequestBody body = RequestBody.create(JSON, json.toString());
            // Plain HTTP to port 5000 of the stored controller address.
            String url = "http://" + ipaddress + ":5000/capture";
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Content-Type", "application/json")
                    .post(body)
                    .build();

            // enqueue runs the call off the main thread; failures and replies are only printed.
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
                    } catch (Exception e) {

                    }
                }
            });
        }
    }

    /**
     * Returns the "button_auto" preference value, or a single space when unset, so only a stored
     * "Automatic" matches in onCreate.
     */
    public String readIfAutomatic() {

        SharedPreferences settings = getSharedPreferences("button_auto", Context.MODE_PRIVATE);

        String defaultValue = " ";

        if (settings.getString("button_auto", null) == null) {
            String btnLabel = " ";
            return btnLabel;
        } else {
            String btnLabel = settings.getString("button_auto", defaultValue);
            return btnLabel;
        }

    }
}
