/*
 * Lets a guard pick the resident an unknown visitor has come to see, then registers the visit and
 * moves on to the resident-contact screen. Resident suggestions come from ResidentSearchAdapter,
 * and choosing one fills the resident fields and reveals the vehicle and OTP form. The Next
 * handler validates the vehicle and OTP input, posts a registration with a fresh visit id through
 * AsyncHttpPost and, without waiting for a reply, calls goToResidentScreen. That method asks the
 * CCTV device whose address is saved in preferences to capture, picks the next activity from the
 * stored IVR setting, and passes the visit and resident details along.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import dmax.dialog.SpotsDialog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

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

public class UnknownVisResidentSrch extends AppCompatActivity implements AsyncResponse {

    DelayAutoCompleteTextView residentDetails = null;
    ProgressBar loadingIndicator = null;
    LinearLayout formLayout = null;
    String action ;
    Button nextButton = null;
    /**
     * Set from the checkbox_no_mobile box; when true the vehicle number may be left blank, and
     * "NOT_BY_VEHICLE" is sent in its place.
     */
    boolean notByCar = false;
    TextInputLayout vehicleLayout,otpLayout;
    EditText vehicleNumber = null;
    EditText otpInput = null;
    // Resident data to be sent on to secondary screen
    String residentAddress = null;
    String residentName = null;
    String residentMobile = null;
    String residentLandline = null;
    String customerEmail = null;
    String preferredContact = null;
    String guestType = null;
    /**
     * Generated as a random UUID on each Next press and used both in the registration post and in
     * the extras for the next screen, so both carry the same id.
     */
    String visitId = null;
    String societyId = null;
    String scanType = null;
    private SpotsDialog progress;
    /**
     * Holds the selected resident's email for the CCTV capture request; goToResidentScreen
     * rebuilds it before each send.
     */
    private ArrayList<Object> listOfEmails;

    /**
     * Builds one CCTVConfig for each ARP table line whose fourth whitespace-separated token looks
     * like a MAC address, which covers the devices the kernel has resolved on the local network,
     * such as hotspot clients. The header line drops out because its fourth token is "type". Any
     * exception, including a line with fewer than four tokens, ends the scan with a toast and
     * returns whatever was gathered so far.
     */
    private List<CCTVConfig> checkPiConnection() {
        List<CCTVConfig> cctvConfigs = new ArrayList<CCTVConfig>();
        BufferedReader br = null;
        try {
            String strLine = "";

            br = new BufferedReader(new FileReader(
                    "/proc/net/arp"));

            // Read through the list of IP and MAC addresses
            while ((strLine = br.readLine()) != null) {
                String[] mac = strLine.split(" +");
                if (mac != null ) {
                    if(mac[3].matches("..:..:..:..:..:..")) {
                        CCTVConfig cctvConfig = new CCTVConfig();
                        cctvConfig.setIpAddress(mac[0]);
                        cctvConfig.setMacAddress(mac[3]);
                        cctvConfigs.add(cctvConfig);
                    }
                }
            }
        }
        catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Exception occurred while reading the hotspot clients",Toast.LENGTH_SHORT).show();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // More than one match only triggers a warning; the full list is still returned.
        if ( cctvConfigs.size() > 1 ) {
            Toast.makeText(getApplicationContext(), "Multiple clients connected to hotspot. CCTV will not work",Toast.LENGTH_SHORT).show();
        }

	return cctvConfigs;
    }

    /**
     * Sends one POST to the CCTV device asking it to capture, and nobody waits for the result; the
     * client and its logging interceptor are built per instance, and sendSecurityEmailUpdate
     * creates a new instance on each call.
     */
    class AsyncSecurityUpdate {
        private final OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new LoggingInterceptor())
                .build();

        public void run(String ipAddress) {
            MediaType JSON = MediaType.parse("application/json");
            String jsonComment = "{ email : " + listOfEmails.toString() + "}";
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("email", listOfEmails.toString());
                jsonObject.put("scan_type", "unknown_guest");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RequestBody body = RequestBody.create(JSON, jsonObject.toString());
            String url = "http://" + ipAddress + ":5000/capture";
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Content-Type", "application/json")
                    .post(body)
                    .build();
            // enqueue returns at once and runs the callbacks on an OkHttp background thread, so
            // the caller can start the next activity while the request is in flight; failures are
            // only printed.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override public void onResponse(Call call, Response response) {
                    ResponseBody responseBody = response.body();
                    try {
                        System.out.println(responseBody.string());
                    } catch (Exception e) {

                    }
                }
            });
        }
    }

    private void sendSecurityEmailUpdate() {
        String ipAddress = null;
        // The address comes from the "CCTV" preferences under "ipaddress"; when it is missing no
        // capture is requested, but goToResidentScreen still navigates on.
        SharedPreferences cctvSetting = getSharedPreferences("CCTV", Context.MODE_PRIVATE);
        ipAddress = cctvSetting.getString("ipaddress", null);
        if ( ipAddress == null ) {
            Toast.makeText(getApplicationContext(), "CCTV not setup. Please configure CCTV first.",Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Catches errors raised while building the request, such as a stored address that does
            // not form a valid URL; network errors arrive later in onFailure.
            new AsyncSecurityUpdate().run(ipAddress);
       } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Must run after a resident is chosen, because customerEmail and the contact fields come from
     * that selection; it finishes this activity so that Back does not return to the search.
     */
    void goToResidentScreen() {
        listOfEmails = new ArrayList<Object>();
        listOfEmails.add(customerEmail);
        sendSecurityEmailUpdate();
        // Where the society has the resident called by IVR ("ivr_call_resident"), the guard waits
        // for the resident's answer; otherwise the guard calls the resident.
        Intent intent = new Intent(this, readIVRCallResident().equals("ENABLED") ? UnkVisAwaitAprvl.class : UnkCallResident.class);
        // These extras carry the same visitId that the Next handler posted in the registration.
        intent.putExtra("visit_id",visitId);
        intent.putExtra("resident_mobile",residentMobile);
        intent.putExtra("resident_landline",residentLandline);
        intent.putExtra("preferred_contact_resident",preferredContact);
        intent.putExtra("society_id",societyId);
        intent.putExtra("customer_email",customerEmail);
        startActivity(intent);
        finish();
    }

    /**
     * Registration replies are ignored; navigation happens right after the post is started in the
     * Next handler.
     */
    public void processFinish(String response) {
    }
    /**
     * The view must be a CheckBox or the cast fails. Ticking or unticking the box also clears any
     * vehicle error, so a stale "Invalid Vehicle No" does not stay on screen.
     */
    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();
        // Check which checkbox was clicked
        switch(view.getId()) {
            case R.id.checkbox_no_mobile:
                notByCar = checked;
                vehicleLayout.setError(null);
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unknown_vis_resident_srch);
        Intent intent = getIntent();
        societyId = intent.getStringExtra("society_id");
        final String society_name = intent.getStringExtra("society_name");
        // visitor_mobile is "NA" when the previous screen skipped verification and a "+"-prefixed
        // number otherwise; it must be present, since equals and length are called on it.
        final String visitorMobile = intent.getStringExtra("visitor_mobile");
        guestType = intent.getStringExtra("guest_type");
        scanType = intent.getStringExtra("scan_type");
        nextButton = (Button)findViewById(R.id.btn_next);
        residentDetails = (DelayAutoCompleteTextView)findViewById(R.id.resident_details);
        vehicleLayout =(TextInputLayout)findViewById(R.id.vehicle1_layout);
        otpLayout =(TextInputLayout)findViewById(R.id.otp_layout_layout);
        vehicleNumber = (EditText) findViewById(R.id.vehicle_registration_no);
        otpInput = (EditText) findViewById(R.id.otp);
        loadingIndicator = (ProgressBar) findViewById(R.id.pb_loading_indicator);
        // The spinner and the form both start hidden; the form appears only once a resident is
        // picked.
        loadingIndicator.setVisibility(View.GONE);
        formLayout = (LinearLayout) findViewById(R.id.linearlayout_form_unknown_visitor);
        formLayout.setVisibility(View.GONE);

        // Without a visitor number there is no OTP to enter, so its field is hidden.
        if ( visitorMobile.equals("NA") ) {
            otpLayout.setVisibility(View.GONE);
        } else {
            otpLayout.setVisibility(View.VISIBLE);
        }

        vehicleNumber.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start,int before, int count) {
                vehicleLayout.setError(null);
            }
        });

        otpInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start,int before, int count) {
                otpLayout.setError(null);
            }
        });

        nextButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {

                // Checks run in order and stop at the first failure: no vehicle with the box
                // unticked, then a vehicle number of 1 to 6 characters, then a short OTP. The OTP
                // rule applies only when visitorMobile is longer than two characters, so "NA"
                // (length 2) skips it, while "+440000000000" needs at least six OTP characters.
                if ( vehicleNumber.getText().toString().isEmpty() && !notByCar) {
                    Toast.makeText(UnknownVisResidentSrch.this,"Either select 'Not Visiting by Car' or Enter Vehicle no.",Toast.LENGTH_SHORT).show();
                    return;
                } else if ( vehicleNumber.getText().toString().length() > 0 && vehicleNumber.getText().toString().length() < 7) {
                    vehicleLayout.setError("Invalid Vehicle No");
                    return;
                } else if ( visitorMobile.length() > 2 && otpInput.getText().toString().length() < 6 ) {
                    otpLayout.setError("Enter OTP received by Visitor");
                    return;
                }
                HashMap postData = new HashMap();
                String url = "https://visitor-portal.example/" + "services/karyakarta/unknown_visitor/register";
                action = "register";
                visitId = UUID.randomUUID().toString();
                postData.put("visit_id", visitId);
                postData.put("society_id", societyId);
                postData.put("resident_address",residentAddress);
                postData.put("resident_mobile", residentMobile);
                postData.put("guest_type", guestType);
                postData.put("resident_name", residentName);
                postData.put("scan_location", readsLocationOfScan());
                postData.put("scan_type", scanType);
                // The "NA" marker is never sent; the key is left out instead.
                if ( !visitorMobile.equals("NA") ) {
                    postData.put("visitor_mobile", visitorMobile);
                }
                // With the box ticked, any typed vehicle number is ignored; otherwise the number
                // is upper-cased, so "ab12cd3456" is sent as "AB12CD3456".
                postData.put("vehicle_registration_no", notByCar?"NOT_BY_VEHICLE":vehicleNumber.getText().toString().toUpperCase());
                if ( !otpInput.getText().toString().isEmpty() ) {
                    postData.put("visitor_mobile_otp", otpInput.getText().toString());
                }
                // The post runs asynchronously and its result goes to processFinish, which does
                // nothing, so goToResidentScreen follows whether or not registration succeeds.
                AsyncHttpPost task = new AsyncHttpPost(postData);
                task.delegate = UnknownVisResidentSrch.this;
                task.execute(url);
                goToResidentScreen();
            }
        });
	// A threshold of 1 starts a search after the first typed character.
	residentDetails.setThreshold(1);
        residentDetails.setAdapter(new ResidentSearchAdapter(this,societyId,loadingIndicator));
        residentDetails.setLoadingIndicator((ProgressBar) findViewById(R.id.pb_loading_indicator));
        residentDetails.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
                                    long id) {
                ResidentData s = (ResidentData) arg0.getItemAtPosition(pos);
                // A ResidentData whose email is "No Results Found" is treated as the empty-result
                // entry; picking it clears the text and keeps the field editable so the guard can
                // search again.
                if (s.getResidentEmail().equals("No Results Found")) {
                    loadingIndicator.setVisibility(View.GONE);
                    residentDetails.setText("");
                    residentDetails.setEnabled(true);
                } else {
                    loadingIndicator.setVisibility(View.GONE);
                    residentDetails.setText(s.getResidentName() + ", " + s.getResidentAddress());
                    formLayout.setVisibility(View.VISIBLE);
                    // The field is locked after a real choice, so the resident cannot be changed
                    // on this screen.
                    residentDetails.setEnabled(false);
                    residentAddress = s.getResidentAddress();
                    residentMobile = s.getResidentMobile();
                    residentLandline = s.getResidentLandline();
                    customerEmail = s.getResidentEmail();
                    preferredContact = s.getResidentPreferredContactMode();
                    residentName = s.getResidentName();
                }
            }
        });
    }

    /**
     * Returns the stored scan location, or a single space when none is stored; the Next handler
     * sends it as scan_location. When the key exists, the second getString returns the same stored
     * value, so its " " default never applies.
     */
    public String readsLocationOfScan() {
        SharedPreferences prefs = getSharedPreferences("location_of_scan", Context.MODE_PRIVATE);
        String userMobile = prefs.getString("location_of_scan", null);
        if ( userMobile != null ) {
            userMobile = prefs.getString("location_of_scan", " " );
        } else {
            userMobile = " ";
        }
        return userMobile;
    }

    /**
     * Returns the stored IVR setting, or a single space when none is stored.
     */
    public String readIVRCallResident() {
        SharedPreferences prefs = getSharedPreferences("ivr_call_resident", Context.MODE_PRIVATE);
        return prefs.getString("ivr_call_resident", null) != null ? prefs.getString("ivr_call_resident", " ") : " ";
    }

    /**
     * Same lookup pattern as readsLocationOfScan: the stored "scan_type" value, or a single space
     * when the key is absent.
     */
    public String readScanType() {
        SharedPreferences prefs = getSharedPreferences("scan_type", Context.MODE_PRIVATE);
        String scanType = prefs.getString("scan_type", null);
        if ( scanType != null ) {
            scanType = prefs.getString("scan_type", " " );
        } else {
            scanType = " ";
        }
        return scanType;
    }

}
