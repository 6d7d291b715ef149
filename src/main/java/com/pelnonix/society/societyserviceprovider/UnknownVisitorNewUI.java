/*
 * Runs the guard's screen for a visitor who has no prior entry record. The guard picks a guest
 * type, then a vehicle mode, and then enters a registration number, a mobile number or a toll-free
 * OTP; submit sends the visit to one of several follow-up activities. Click handlers set the
 * shared fields guestType and vehicleType and switch which inputs are visible, while text watchers
 * show the submit button once input is long enough. Each network call goes through AsyncHttpPost
 * with this activity as delegate, and requestType is set just before the call so processFinish
 * knows how to read the reply. Feature flags are read from one-key SharedPreferences files and
 * compared with "ENABLED".
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.material.textfield.TextInputLayout;
import com.pelnonix.society.societyserviceprovider.VisitorManagement.SelectVendorBrand;

import dmax.dialog.SpotsDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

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
 * Implements AsyncResponse so AsyncHttpPost replies arrive in processFinish, and
 * AsyncBitmapResponse so a photo fetched by AsyncGettingBitmapFromUrl arrives in getBitmap; both
 * callbacks read fields that earlier steps on this screen filled in.
 */
public class UnknownVisitorNewUI extends AppCompatActivity implements AsyncResponse, AsyncBitmapResponse {


    RadioButton carRadio, motorcycleRadio, walkRadio;
    /**
     * vehicleNumberLayout is the short number field: every vehicle handler here hides it and shows
     * vehicleNumberFullLayout instead, yet its text watcher still sets submit visibility if it
     * ever receives text.
     */
    TextInputLayout mobileLayout, vehicleNumberLayout, vehicleNumberFullLayout;
    TextView tryBetaNoCaptureView;
    EditText mobileInput, vehicleNumberInput, vehicleNumberFullInput;
    RadioGroup vehicleTypeGroup;
    RelativeLayout submitLayout;
    CardView cardOptionContainer;
    View divider1, divider2;
    LinearLayout motorcycleLayout, walkLayout, carLayout;
    TextInputLayout otpLayout;
    EditText otpInput;
    /**
     * Spinner for AsyncHttpPost calls; processFinish dismisses it unconditionally, and both places
     * here that start such a call assign it first, so any new call path must do the same.
     */
    private SpotsDialog progress;
    /**
     * Separate spinner for the synchronous camera capture request, shown and dismissed only by
     * sendCaptureRequest so it cannot collide with progress.
     */
    private SpotsDialog progress1;

    /**
     * Passed as the otp extra to AddDeliveryPerson when the delivery-brand lookup fails; nothing
     * in this class assigns it again, and the parameter of verifyTollFreeOtp with the same name
     * shadows it.
     */
    String otp = "123456";
    //variables
    String guestType = null, vehicleType = null, requestType = " ",
            societyId = null, scanType = null, scanLocation = null, photoUuid = null,photoData = null;
    PackageManager packageManager=null;
    Intent whatsappIntent=null;
    /**
     * Set by sendWhatsappMessage and read later by shareBitmapToWhatsapp and getBitmap, which
     * strip '+' and spaces from it, so it must be assigned before either of those runs.
     */
    String phoneNumber=null;
    /**
     * Holds the last MediaStore Uri created for a shared photo; each share overwrites it.
     */
    Uri imageUri=null;
    /**
     * shareText is the alert text kept for the deferred photo share, and the customer and date
     * fields come from the whitelisting reply in processFinish and are forwarded as extras by
     * openWhitelistedEntrySuccess.
     */
    String shareText=null,updatedOn=null,dateWhitelisted=null,customerMobile=null,customerName=null,
            customerEmail=null,customerAddress=null;
    /**
     * Built in processFinish with the customer's email as its only entry; its toString form, e.g.
     * "[x]", becomes the email field of every capture request, so both capture senders depend on
     * processFinish having filled it.
     */
    private ArrayList<Object> listOfEmails;

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }


    /**
     * Background POST of the capture payload to the configured CCTV host, used when synchronous
     * camera mode is off. Unlike sendCaptureRequest it shows no spinner and starts no activity;
     * its reply only updates photoData.
     */
    class AsyncSecurityUpdate {

        /**
         * One client per instance, built with the project's LoggingInterceptor attached so each
         * request it sends passes through that interceptor.
         */
        private final OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new LoggingInterceptor())
                .build();

        public void run(String Ipaddress) {

            MediaType JSON = MediaType.parse("application/json");

            String jsonString = "{ " +
                    "email : " +
                    listOfEmails.toString() +
                    "}";
            // The body carries the email list as one string, the fixed scan type unknown_guest,
            // and the photo UUID, which is "NA" when the DHCP IP flag was off in onCreate.
            JSONObject body1 = new JSONObject();

            try {
                body1.put("email", listOfEmails.toString());
                body1.put("scan_type","unknown_guest");
                body1.put("photo_uuid",photoUuid);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            RequestBody body = RequestBody.create(JSON, body1.toString());

            String ipAddress = "http://" + Ipaddress + ":5000/capture";
            Request request = new Request.Builder()
                    .url(ipAddress)
                    .addHeader("Content-Type", "application/json")
                    .post(body)
                    .build();

            // enqueue returns at once and the callbacks run on an OkHttp background thread, so
            // nothing in them touches views; they only write photoData or print.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    try {
                        // data holds the base64 photo that sendWhatsappMessage can decode; a
                        // non-JSON body or a reply without data throws JSONException, which is
                        // caught and leaves photoData as it was.
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        photoData = jsonObject.getString("data");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    ResponseBody responseBody = response.body();

                    try{
                        System.out.println(responseBody.string());
                    }catch (Exception e){

                    }

                }
            });
        }
    }

    /**
     * Synchronous-mode capture: posts the same payload as AsyncSecurityUpdate to the stored CCTV
     * host behind a blocking spinner, then opens the success screen whether the call fails or
     * answers, so the camera's state decides only how long the guard waits.
     */
    void sendCaptureRequest(){

        // The host comes from the CCTV preferences file under key ipaddress, the same place
        // sendSecurityEmailUpdate reads it.
        SharedPreferences ipaddress = getSharedPreferences("CCTV", MODE_PRIVATE);
        String ip = null;
        ip = ipaddress.getString("ipaddress", ip);


        String ipAddress = "http://"+ip+":5000/capture";
        MediaType JSON = MediaType.parse("application/json");



        OkHttpClient client = new OkHttpClient();


        JSONObject body1 = new JSONObject();

        try {
            body1.put("email", listOfEmails.toString());
            body1.put("scan_type","unknown_guest");
            body1.put("photo_uuid",photoUuid);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(JSON, body1.toString());

        Request request = new Request.Builder()
                .url(ipAddress)
                .post(body)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .build();

        // Non-cancelable, so the guard cannot leave or tap again while the capture is pending;
        // both callbacks dismiss it before moving on.
        progress1 = new SpotsDialog(UnknownVisitorNewUI.this, R.style.BallsDialog);
        progress1.show();
        progress1.setMessage("Authenticating....");
        progress1.setCancelable(false);

        client.newCall(request).enqueue(new Callback() {


            // A connection failure still continues to the success screen; it is only logged, and
            // photoData keeps its earlier value.
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w("failure Response", String.valueOf(e.getMessage()));

                progress1.dismiss();
                openWhitelistedEntrySuccess();

            }


            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // Stores the returned base64 photo; a reply without data is caught, and the flow
                // still dismisses the spinner and proceeds.
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    photoData = jsonObject.getString("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                progress1.dismiss();
                openWhitelistedEntrySuccess();



            }
        });
    }


    /**
     * Reads society id, scan type and location from the launching intent, picks a photo UUID,
     * binds views, applies the OTP flag and wires listeners. guestType starts null and is set only
     * by onRadioButtonClicked, so the vehicle handlers, which call equals on it, depend on a guest
     * type having been picked first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_unknown_visitor_new_ui);
        Intent intent = getIntent();
        societyId = intent.getStringExtra("society_id");
        scanType = intent.getStringExtra("scan_type");
        scanLocation = intent.getStringExtra("location");

        // A fresh random UUID only when the dhcp_ip flag reads ENABLED; otherwise "NA", which
        // makes sendWhatsappMessage skip the photo fetch by UUID and is sent as-is in capture
        // requests and intent extras.
        if(readsDHCPIP().equals("ENABLED")){
            photoUuid = UUID.randomUUID().toString();
        }else{
            photoUuid = "NA";
        }


        //initialization of elements
        carRadio = findViewById(R.id.car);
        motorcycleRadio = findViewById(R.id.motorcycle);
        walkRadio = findViewById(R.id.walk);
        mobileLayout = findViewById(R.id.mobile_layout);
        vehicleNumberLayout = findViewById(R.id.vehicle_number_layout);
        vehicleNumberFullLayout = findViewById(R.id.vehicle_number_layout_full);
        tryBetaNoCaptureView = findViewById(R.id.try_beta_no_capture);
        mobileInput = findViewById(R.id.input_mobile);
        vehicleNumberInput = findViewById(R.id.input_vehicle_number);
        vehicleNumberFullInput = findViewById(R.id.input_vehicle_number_full);
        vehicleTypeGroup = findViewById(R.id.radioGroupVehicle);
        submitLayout = findViewById(R.id.submit_layout);
        cardOptionContainer = findViewById(R.id.card_option_container);
        divider1 =  (View) findViewById(R.id.line1);
        divider2 =  (View) findViewById(R.id.line2);
        motorcycleLayout = findViewById(R.id.llout_motorcycle);
        walkLayout = findViewById(R.id.llout_walk);
        carLayout = findViewById(R.id.llout_car);
        otpLayout = findViewById(R.id.otp_layout);
        otpInput = findViewById(R.id.input_otp);

        // With toll-free OTP capture on, the OTP field is visible from the start and
        // bindInputValidation hides the mobile field; otherwise the OTP field stays gone for the
        // life of this screen.
        if (readTollFreeOTPCapture().equals("ENABLED")){
            otpLayout.setVisibility(View.VISIBLE);
            otpLayout.setError(null);
        }else{
            otpLayout.setVisibility(View.GONE);
        }


        //click listeners

        tryBetaNoCaptureView.setOnClickListener(new View.OnClickListener() {
            // Resets the stored detected_number to a single space, then opens OcrCaptureActivity
            // with request code 1; onActivityResult matches that code to read the recognised
            // number.
            public void onClick(View view) {

                writeDetectedNumber(" ");
                Intent i = new Intent(UnknownVisitorNewUI.this,
                        OcrCaptureActivity.class);
                startActivityForResult(i, 1);

            }
        });


        // Whole-row tap for the motorcycle option with the same rules as the motorcycle case of
        // onRadioImageClicked: it checks the radio by hand, unchecks the other two, and picks
        // which inputs to show from guestType and the flags.
        motorcycleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cardOptionContainer.setVisibility(view.VISIBLE);
                motorcycleRadio.setChecked(true);
                vehicleType = "motorcycle";

                if (readTollFreeOTPCapture().equals("ENABLED")) {
                    mobileLayout.setVisibility(View.GONE);
                    otpLayout.setError(null);
                }
                walkRadio.setChecked(false);
                carRadio.setChecked(false);
                mobileLayout.setVisibility(View.GONE);

                // Private or cab guests with auto-whitelisting get the full number field with
                // keyboard focus; private numbers take free text in a wider field, cab numbers
                // digits only in a narrower one.
                if ((guestType.equals("private") || guestType.equals("cabs")) && readsAutoWhitelist().equals("ENABLED")) {
                    vehicleNumberLayout.setVisibility(View.GONE);
                    vehicleNumberFullLayout.setVisibility(View.VISIBLE);
                    tryBetaNoCaptureView.setVisibility(View.VISIBLE);
                    vehicleNumberFullInput.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(vehicleNumberFullInput, InputMethodManager.SHOW_IMPLICIT);
                    if(guestType.equals("private")){
                        vehicleNumberFullInput.setInputType(InputType.TYPE_CLASS_TEXT);
                        vehicleNumberFullInput.setWidth(250);
                    }else{
                        vehicleNumberFullInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                        vehicleNumberFullInput.setWidth(140);

                    }

                } else if (guestType.equals("delivery") && allowNoCallEntry().equals("ENABLED")) {

                    if(readTollFreeOTPCapture().equals("ENABLED")){
                        mobileLayout.setVisibility(View.GONE);
                        otpLayout.setError(null);

                    }else{
                        mobileLayout.setVisibility(View.VISIBLE);
                        if (vehicleType.equals("walk")) {
                            tryBetaNoCaptureView.setVisibility(View.GONE);
                            vehicleNumberLayout.setVisibility(View.GONE);
                            vehicleNumberFullLayout.setVisibility(View.GONE);
                        } else {

                            tryBetaNoCaptureView.setVisibility(View.VISIBLE);
                            vehicleNumberLayout.setVisibility(View.GONE);
                            vehicleNumberFullLayout.setVisibility(View.VISIBLE);
                        }
                        mobileInput.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(mobileInput, InputMethodManager.SHOW_IMPLICIT);
                    }

                } else {
                    // Default layout: full number field with focus and soft keyboard. This branch
                    // sets no input type, so the field keeps whatever type an earlier tap left on
                    // it.
                    vehicleNumberLayout.setVisibility(View.GONE);
                    vehicleNumberFullLayout.setVisibility(View.VISIBLE);
                    tryBetaNoCaptureView.setVisibility(View.VISIBLE);
                    vehicleNumberFullInput.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(vehicleNumberFullInput, InputMethodManager.SHOW_IMPLICIT);
                }

                // Errors are cleared after the layout change, so messages left from an earlier
                // mode do not show on the new inputs.
                vehicleNumberLayout.setError(null);
                vehicleNumberFullLayout.setError(null);
                mobileLayout.setError(null);
                divider2.setVisibility(view.VISIBLE);
            }
        });

        // Walking guests need no vehicle number: both number fields and the OCR link hide and the
        // mobile field takes focus, unless OTP capture hides the mobile field again below.
        walkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cardOptionContainer.setVisibility(view.VISIBLE);
                walkRadio.setChecked(true);

                vehicleType = "walk";
                motorcycleRadio.setChecked(false);
                carRadio.setChecked(false);

                vehicleNumberLayout.setVisibility(View.GONE);
                vehicleNumberFullLayout.setVisibility(View.GONE);
                tryBetaNoCaptureView.setVisibility(View.GONE);
                mobileLayout.setVisibility(View.VISIBLE);


                vehicleNumberLayout.setError(null);
                vehicleNumberFullLayout.setError(null);
                mobileLayout.setError(null);
                divider2.setVisibility(view.VISIBLE);

                mobileInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mobileInput, InputMethodManager.SHOW_IMPLICIT);
                // For delivery with no-call entry and no OTP capture, vehicleType is walk here, so
                // this repeats the walk layout already applied above and focuses the mobile field
                // again.
                if (guestType.equals("delivery") && allowNoCallEntry().equals("ENABLED") && !readTollFreeOTPCapture().equals("ENABLED")) {
                    mobileLayout.setVisibility(View.VISIBLE);
                    mobileInput.requestFocus();
                    if (vehicleType.equals("walk")) {
                        tryBetaNoCaptureView.setVisibility(View.GONE);
                        vehicleNumberLayout.setVisibility(View.GONE);
                        vehicleNumberFullLayout.setVisibility(View.GONE);
                    } else {

                        tryBetaNoCaptureView.setVisibility(View.VISIBLE);
                        vehicleNumberLayout.setVisibility(View.GONE);
                        vehicleNumberFullLayout.setVisibility(View.VISIBLE);
                    }
                    imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mobileInput, InputMethodManager.SHOW_IMPLICIT);

                } else if (readTollFreeOTPCapture().equals("ENABLED")) {
                    mobileLayout.setVisibility(View.GONE);
                    otpLayout.setError(null);
                }

            }
        });


        // Same rules as the motorcycle row but for car. The default branch here also sets input
        // type and width, so a delivery car without no-call entry gets a digits-only field, while
        // a private guest without auto-whitelisting gets free text.
        carLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cardOptionContainer.setVisibility(view.VISIBLE);
                carRadio.setChecked(true);

                vehicleType = "car";
                walkRadio.setChecked(false);
                motorcycleRadio.setChecked(false);
                mobileLayout.setVisibility(View.GONE);

                if (readTollFreeOTPCapture().equals("ENABLED")) {
                    mobileLayout.setVisibility(View.GONE);
                    otpLayout.setError(null);
                }

                if ((guestType.equals("private") || guestType.equals("cabs")) && readsAutoWhitelist().equals("ENABLED")) {
                    vehicleNumberLayout.setVisibility(View.GONE);
                    vehicleNumberFullLayout.setVisibility(View.VISIBLE);
                    tryBetaNoCaptureView.setVisibility(View.VISIBLE);
                    vehicleNumberFullInput.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(vehicleNumberFullInput, InputMethodManager.SHOW_IMPLICIT);
                    if(!guestType.equals("private")){
                        vehicleNumberFullInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                        vehicleNumberFullInput.setWidth(140);

                    }else{
                        vehicleNumberFullInput.setInputType(InputType.TYPE_CLASS_TEXT);
                        vehicleNumberFullInput.setWidth(250);

                    }

                } else if (guestType.equals("delivery") && allowNoCallEntry().equals("ENABLED")) {

                    if(readTollFreeOTPCapture().equals("ENABLED")){
                        mobileLayout.setVisibility(View.GONE);
                        otpLayout.setError(null);
                    }else{

                        mobileLayout.setVisibility(View.VISIBLE);
                        if (vehicleType.equals("walk")) {
                            vehicleNumberLayout.setVisibility(View.GONE);
                            vehicleNumberFullLayout.setVisibility(View.GONE);
                            tryBetaNoCaptureView.setVisibility(View.GONE);
                        } else {
                            vehicleNumberLayout.setVisibility(View.GONE);
                            vehicleNumberFullLayout.setVisibility(View.VISIBLE);
                            tryBetaNoCaptureView.setVisibility(View.VISIBLE);

                        }
                        mobileInput.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(mobileInput, InputMethodManager.SHOW_IMPLICIT);

                    }

                } else {
                    vehicleNumberLayout.setVisibility(View.GONE);
                    vehicleNumberFullLayout.setVisibility(View.VISIBLE);
                    tryBetaNoCaptureView.setVisibility(View.VISIBLE);
                    vehicleNumberFullInput.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(vehicleNumberFullInput, InputMethodManager.SHOW_IMPLICIT);
                    if(!guestType.equals("private")){
                        vehicleNumberFullInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                        vehicleNumberFullInput.setWidth(140);
                    }else{
                        vehicleNumberFullInput.setInputType(InputType.TYPE_CLASS_TEXT);
                        vehicleNumberFullInput.setWidth(250);
                    }

                }

                vehicleNumberLayout.setError(null);
                vehicleNumberFullLayout.setError(null);
                mobileLayout.setError(null);
                divider2.setVisibility(view.VISIBLE);
            }
        });





        bindInputValidation();
        setupVehicleNumberValidation();
        setupSubmitButton();

    }

    /**
     * Takes the OCR result. The recognised number comes back as the serializable extra vno, and
     * only a read longer than 6 characters fills the full field and shows submit; a 6-character
     * read is dropped and the field keeps its text. RESULT_CANCELED only prints.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            switch (resultCode) {
                case RESULT_OK: {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {

                        String vehicleNumber = (String) bundle.getSerializable("vno");
                        if(vehicleNumber.length()>6){
                            if(guestType.equals("private") || guestType.equals("cabs")){

                                if(readsAutoWhitelist().equals("ENABLED")){

                                }

                            }
                            // setText fires the full field's watcher first, which hides submit for
                            // a private guest with fewer than 8 characters; the VISIBLE on the
                            // next line runs afterwards and wins, so for example a 7-character OCR
                            // read still shows submit.
                            vehicleNumberFullInput.setText(vehicleNumber);
                            submitLayout.setVisibility(View.VISIBLE);

                        }

                    }
                    break;
                }
                case RESULT_CANCELED: {
                    System.out.println("RESULT CANCELLED");
                }

            }
        }
    }

    /**
     * Submit follows one of three paths: a whitelisting check for a private vehicle, an OTP check
     * when OTP capture is on, or a direct move to the next screen. The choice is made from
     * guestType, vehicleType and the flags at the moment of the tap.
     */
    void setupSubmitButton(){


        //Setting submit button listener

        findViewById(R.id.submit_layout).setOnClickListener(new View.OnClickListener() {


            public void onClick(View submit) {


                // Whitelisting path: a private guest, a car or motorcycle, and either number field
                // longer than 3 characters, e.g. "ABCD" with 4 qualifies; the request itself sends
                // the full field's text.
                if((guestType.equals("private")) && ((vehicleType.equals("car") || vehicleType.equals("motorcycle"))  && ((vehicleNumberInput.getText().length()>3)|| (vehicleNumberFullInput.getText().toString().length()>3))  )){



                    // The spinner is assigned before the call because processFinish dismisses
                    // progress on every reply.
                    progress = new SpotsDialog(UnknownVisitorNewUI.this, R.style.BallsDialog);
                    progress.show();
                    progress.setMessage("Authenticating....");
                    progress.setCancelable(false);


                    HashMap<String, String> postData = new HashMap<>();
                    String url =  "https://visitorgate.example/";
                    String serviceReq = "services/karyakarta/visitor/check_whitelisting";
                    postData.put("society_id", societyId);



                    if(guestType.equals("private")){

                        if(readsAutoWhitelist().equals("ENABLED")){

                        }

                    }

                    postData.put("vehicle_registration_number", vehicleNumberFullInput.getText().toString());


                    AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postData);
                    asyncHttpPost.delegate = UnknownVisitorNewUI.this;
                    // requestType is set before execute so that processFinish parses the reply as
                    // a whitelisting record.
                    requestType = "whitelisting";
                    asyncHttpPost.execute(url + serviceReq);


                }else{


                    // With OTP capture on, a non-empty OTP goes to the server, and an empty one
                    // only shows an error on the OTP field.
                    if (readTollFreeOTPCapture().equals("ENABLED")) {
                        if ((otpInput.getText().toString().length() > 0)) {
                            verifyTollFreeOtp(otpInput.getText().toString());
                        } else {
                            otpLayout.setError("Enter OTP shared by Guest");

                        }

                    } else {

                        Intent resultIntent = null;
                        // A delivery guest without whitelisting or OTP goes straight to
                        // SelectVendorBrand with no server call.
                        if (guestType.equals("delivery")) {
                            // The screens after SelectVendorBrand read the visit from the vms_* preferences, as the V2 flow stores them.
                            writeVMSPreference("vms_visit_id", "visitid[" + UUID.randomUUID().toString());
                            writeVMSPreference("vms_guest_type", guestType);
                            writeVMSPreference("vms_vehicle_type", vehicleType);
                            // Walkers store NA for the vehicle number, and a hidden mobile field
                            // stores NA for the phone, so the next screens do not read text left
                            // in an unused input.
                            writeVMSPreference("vms_vehicle_no", vehicleType.equals("walk") ? "NA" : vehicleNumberFullInput.getText().toString());
                            writeVMSPreference("vms_guest_mobile", mobileLayout.getVisibility() == View.VISIBLE ? mobileInput.getText().toString() : "NA");
                            writeVMSPreference("vms_photo_id", photoUuid);
                            writeVMSPreference("vms_pic_base_64", "NA");
                            resultIntent = new Intent(UnknownVisitorNewUI.this, SelectVendorBrand.class);
                            resultIntent.putExtra("society_id", societyId);
                            resultIntent.putExtra("vehicle_type", vehicleType);
                            resultIntent.putExtra("guest_type", guestType);
                            // Walkers pass their mobile number and riders their registration
                            // number, so the receiving screen gets only one of these two extras.
                            if (vehicleType.equals("walk")) {
                                resultIntent.putExtra("guest_mobile_number", mobileInput.getText().toString());
                            } else {
                                resultIntent.putExtra("vehicle_registration_number", vehicleNumberFullInput.getText().toString());
                            }
                            resultIntent.putExtra("scan_type", scanType);
                            resultIntent.putExtra("scan_location", scanLocation);
                            resultIntent.putExtra("photo_uuid", photoUuid);


                        } else {
                            // Every other guest type goes to ResidentSearchQuick, with the stored
                            // call count reset to 0 before the activity starts.
                            resultIntent = new Intent(UnknownVisitorNewUI.this, ResidentSearchQuick.class);
                            resultIntent.putExtra("society_id", societyId);
                            resultIntent.putExtra("vehicle_type", vehicleType);
                            resultIntent.putExtra("guest_type", guestType);
                            if (vehicleType.equals("walk")) {
                                resultIntent.putExtra("guest_mobile_number", mobileInput.getText().toString());
                            } else {
                                if(guestType.equals("private") || guestType.equals("cabs")){
                                    if(readsAutoWhitelist().equals("ENABLED")){

                                    }

                                }

                                resultIntent.putExtra("vehicle_registration_number", vehicleNumberFullInput.getText().toString());
                            }
                            resultIntent.putExtra("scan_type", scanType);
                            resultIntent.putExtra("scan_location", scanLocation);
                            resultIntent.putExtra("photo_uuid", photoUuid);
                            writecountofCall(0);

                        }


                        // finish removes this screen, so pressing Back on the next screen does not
                        // return to this half-filled form.
                        startActivity(resultIntent);

                        finish();

                    }
                }
            }


        });
    }

    /**
     * Posts the OTP and sets requestType to toll_free. Any requestType other than whitelisting or
     * fetch_delivery_brand makes processFinish read the reply as an OTP lookup. The spinner here
     * has no message, unlike the other two.
     */
    void verifyTollFreeOtp(String otp) {


        progress = new SpotsDialog(UnknownVisitorNewUI.this, R.style.BallsDialog);
        progress.show();
        progress.setCancelable(false);
        String url =  "https://visitorgate.example/";
        String serviceReq = "service/tollfree/otp";

        HashMap<String, String> postData = new HashMap<>();
        postData.put("otp", otp);
        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postData);
        asyncHttpPost.delegate = UnknownVisitorNewUI.this;
        requestType = "toll_free";
        asyncHttpPost.execute(url + serviceReq);
    }

    /**
     * Both number fields force upper case as the guard types and show submit based on length;
     * leaving either field with fewer than 4 characters shows an error on its layout.
     */
    void setupVehicleNumberValidation() {
        vehicleNumberInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                // setText calls this watcher again, but the second pass finds the text already in
                // upper case and stops after one round. setSelection then moves the cursor back to
                // the end, because setText leaves it at the start.
                if (!str.equals(str.toUpperCase())) {
                    str = str.toUpperCase();
                    vehicleNumberInput.setText(str);

                }
                vehicleNumberInput.setSelection(vehicleNumberInput.getText().length());

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                vehicleNumberLayout.setError(null);

                // The short field shows submit from 4 characters, e.g. "AB12", and hides it again
                // at 3 or fewer.
                if (vehicleNumberInput.getText().toString().length() > 3) {
                    submitLayout.setVisibility(View.VISIBLE);
                } else {
                    submitLayout.setVisibility(View.GONE);


                }


            }
        });

        vehicleNumberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!vehicleNumberInput.hasFocus()) {
                    if (vehicleNumberInput.getText().toString().isEmpty() || (vehicleNumberInput.getText().toString().length() < 4)) {
                        vehicleNumberLayout.setError("Enter Valid Registration Number");

                    }
                }

            }
        });

        vehicleNumberFullInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {


                String str = s.toString();
                if (!str.equals(str.toUpperCase())) {
                    str = str.toUpperCase();
                    vehicleNumberFullInput.setText(str);

                }
                vehicleNumberFullInput.setSelection(vehicleNumberFullInput.getText().length());

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                vehicleNumberFullLayout.setError(null);

                // The full field's limits depend on the guest type: a private guest needs 8 or
                // more characters, and delivery and cabs need 4 or more. For example, a
                // 6-character number shows submit for a cab but not for a private guest.
                if (
                        ((vehicleNumberFullInput.getText().toString().length() > 7) && (guestType.equals("private")))
                                || ((vehicleNumberFullInput.getText().toString().length() > 3) && (guestType.equals("delivery") || guestType.equals("cabs")))) {
                    submitLayout.setVisibility(View.VISIBLE);
                } else {
                    submitLayout.setVisibility(View.GONE);


                }

            }
        });

        vehicleNumberFullInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!vehicleNumberFullInput.hasFocus()) {
                    if (vehicleNumberFullInput.getText().toString().isEmpty() || (vehicleNumberFullInput.getText().toString().length() < 4)) {
                        vehicleNumberFullLayout.setError("Enter Valid Registration Number");

                    }
                }

            }
        });
    }

    /**
     * Decides once, at creation, which field gates submit: with OTP capture on, the OTP field (any
     * non-empty text shows submit); otherwise the mobile field (10 or more characters). Because
     * the flag is read only here, a change to it applies to these listeners only on a new screen.
     */
    void bindInputValidation() {


        if(readTollFreeOTPCapture().equals("ENABLED")){

            mobileLayout.setVisibility(View.GONE);


            otpInput.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    otpLayout.setError(null);

                    if (otpInput.getText().toString().length() > 0) {

                        submitLayout.setVisibility(View.VISIBLE);

                    } else {
                        submitLayout.setVisibility(View.GONE);
                    }
                }
            });

            otpInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!otpInput.hasFocus()) {
                        if (otpInput.getText().toString().isEmpty() || (otpInput.getText().toString().length() < 1)) {
                            otpLayout.setError("Enter Valid OTP");

                        }
                    }

                }
            });

        }else{


            mobileInput.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    mobileLayout.setError(null);

                    // Submit appears from 10 characters, e.g. a 10-digit number; 9 characters keep
                    // it hidden.
                    if (mobileInput.getText().toString().length() > 9) {
                        submitLayout.setVisibility(View.VISIBLE);

                    } else {
                        submitLayout.setVisibility(View.GONE);
                    }
                }
            });

            mobileInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!mobileInput.hasFocus()) {
                        if (mobileInput.getText().toString().isEmpty() || (mobileInput.getText().toString().length() < 10)) {
                            mobileLayout.setError("Enter Valid Registration Number");

                        }
                    }

                }
            });



        }


    }

    /**
     * Opens WhitelistedEntrySuccess with the visitor details and the customer data stored from the
     * whitelisting reply, then finishes. It is called from processFinish in non-synchronous mode
     * or from either sendCaptureRequest callback.
     */
    void openWhitelistedEntrySuccess(){

        Intent resultIntent = new Intent(UnknownVisitorNewUI.this, WhitelistedEntrySuccess.class);
        resultIntent.putExtra("society_id", societyId);

        resultIntent.putExtra("vehicle_type", vehicleType);
        resultIntent.putExtra("guest_type", guestType);
        if(guestType.equals("private") || guestType.equals("cabs")){
            if(readsAutoWhitelist().equals("ENABLED")){

            }
        }

        resultIntent.putExtra("vehicle_registration_number", vehicleNumberFullInput.getText().toString());
        resultIntent.putExtra("customer_name",customerName);
        resultIntent.putExtra("customer_address",customerAddress);
        resultIntent.putExtra("customer_email",customerEmail);
        resultIntent.putExtra("customer_mobile",customerMobile);
        resultIntent.putExtra("date_whitelisted",dateWhitelisted);
        resultIntent.putExtra("last_visited_on",updatedOn);
        resultIntent.putExtra("scan_type", scanType);
        resultIntent.putExtra("scan_location", scanLocation);
        resultIntent.putExtra("photo_uuid", photoUuid);



        startActivity(resultIntent);
        finish();

    }

    void shareBitmapToWhatsapp(Bitmap bitmap){

       String phone = phoneNumber.replace("+", "").replace(" ","");

        // The action passed to the constructor is replaced by ACTION_SEND before the intent is
        // started.
        Intent sendIntent = new Intent("Intent.ACTION_VIEW");




        if(bitmap!=null){
            try {
                // The image goes into MediaStore to get a Uri that another app can open; a null
                // Uri falls back to a text-only share.
                imageUri = getImageUri(UnknownVisitorNewUI.this, bitmap);
                if (imageUri != null) {
                    sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    sendIntent.setType("image/jpg");
                } else {
                    sendIntent.setType("text/plain");
                }

                sendIntent.putExtra("jid",phone+"@s.whatsapp.net");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setPackage("com.whatsapp");
                startActivity(sendIntent);

            }catch (Exception e){

                sendIntent.setType("text/plain");
                sendIntent.putExtra("jid",phone+"@s.whatsapp.net");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setPackage("com.whatsapp");
                startActivity(sendIntent);

            }
        }



    }

    /**
     * Stores the phone and text for the later share, then picks a route: a base64 photo in memory
     * is decoded and shared at once; otherwise a photo named by a real UUID is fetched in the
     * background and shared in getBitmap; otherwise the plain send link opens. Returns "sent" when
     * no exception escapes, even if the last route found no app to open the link.
     */
    String sendWhatsappMessage(String phoneNumber1,String message1){
        String status=null;
        packageManager = UnknownVisitorNewUI.this.getPackageManager();
        whatsappIntent = new Intent(Intent.ACTION_VIEW);
        shareText = message1;
        phoneNumber = phoneNumber1;
        try {

            // The text is URL-encoded as UTF-8, so spaces become '+' and newlines become %0A in
            // the link.
            String url = "https://api.whatsapp.com/send?phone="+phoneNumber1+"&text=" + URLEncoder.encode(message1, "UTF-8");
            whatsappIntent.setPackage("com.whatsapp");
            whatsappIntent.setData(Uri.parse(url));
            // A base64 photo that is present and not "NA" is decoded into a Bitmap and passed
            // straight to shareBitmapToWhatsapp.
            if(photoData!=null && !photoData.equals("NA")){
                byte[] decodedString = Base64.decode(photoData, Base64.DEFAULT);
                Bitmap bitmapImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                Bitmap decoded = bitmapImage;
                shareBitmapToWhatsapp(decoded);
            }else if(photoUuid!=null && !photoUuid.equals("NA")){

                // The photo is fetched by UUID on a background task; the result arrives in
                // getBitmap, which uses the phone and text stored above.
                String photoUrl = "http://photos.visitorgate.example/folder/"+photoUuid+".jpg";
                if(photoUrl !=null){


                    AsyncGettingBitmapFromUrl bitmapTask = new AsyncGettingBitmapFromUrl();

                    bitmapTask.delegate = UnknownVisitorNewUI.this;
                    bitmapTask.execute(photoUrl);
                }

            }else if (whatsappIntent.resolveActivity(packageManager) != null) {

                startActivity(whatsappIntent);

            }

            status = "sent";
        } catch (Exception e) {
            e.printStackTrace();
            status = "not_sent";
        }

        return status;
    }

    /**
     * Callback from AsyncGettingBitmapFromUrl. It shares the fetched photo like
     * shareBitmapToWhatsapp, but a null bitmap still sends the text alone, and the package is set
     * once for both branches.
     */
    @Override
    public void getBitmap(Bitmap bitmap) {


        String phone = phoneNumber.replace("+", "").replace(" ","");

        Intent sendIntent = new Intent("Intent.ACTION_VIEW");




        try {
            if(bitmap!=null){
                imageUri = getImageUri(UnknownVisitorNewUI.this, bitmap);
                if (imageUri != null) {
                    sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    sendIntent.setType("image/jpg");
                } else {
                    sendIntent.setType("text/plain");
                }

                sendIntent.putExtra("jid",phone+"@s.whatsapp.net");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                sendIntent.setAction(Intent.ACTION_SEND);

            }else{
                sendIntent.setType("text/plain");
                sendIntent.putExtra("jid",phone+"@s.whatsapp.net");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                sendIntent.setAction(Intent.ACTION_SEND);

            }

            sendIntent.setPackage("com.whatsapp");
            startActivity(sendIntent);

        }catch (Exception e){

            // On any failure the intent is reset to text only and started again; an exception from
            // this second start is not caught here.
            sendIntent.setType("text/plain");
            sendIntent.putExtra("jid",phone+"@s.whatsapp.net");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            sendIntent.setAction(Intent.ACTION_SEND);


            sendIntent.setPackage("com.whatsapp");
            startActivity(sendIntent);

        }


    }

    /**
     * Inserts the bitmap into the device's MediaStore images with the title "Title" and parses the
     * returned string into the Uri that the share intent attaches as EXTRA_STREAM.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 50, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * The single callback for every AsyncHttpPost this screen starts; requestType selects the
     * parser. A null result sends whitelisting and delivery-brand lookups to resident search, and
     * shows "Incorrect OTP" for anything else.
     */
    @Override
    public void processFinish(String result) {
        // Dismissed before branching, since every branch below either starts another screen or
        // shows an error that the guard must be able to see.
        progress.dismiss();

        if (result != null) {
            Intent resultIntent = null;
            if (requestType.equals("whitelisting")) {
                // stays true when parsing or the entry flow fails, so the visitor goes to the resident search instead
                boolean parseErr = true;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Every field below is read with getString, so a missing one throws
                    // JSONException. For example, a reply whose data lacks visit_id leaves
                    // parseErr true, and the finally block sends the visitor to resident search.
                    JSONObject jsonData = jsonObject.getJSONObject("data");

                    String vehicleNumber = jsonData.getString("vehicle_number");
                    updatedOn = jsonData.getString("updated_on");
                    String isWhitelisted = jsonData.getString("is_whitelisted");
                    dateWhitelisted = jsonData.getString("date_whitelisted");

                    customerMobile = jsonData.getString("customer_mobile");
                    customerName = jsonData.getString("customer_name");
                    customerEmail = jsonData.getString("customer_email");
                    customerAddress = jsonData.getString("customer_address");


                    String visitId = jsonData.getString("visit_id");
                    // Entry time in the device's default locale and date-time format, as shown in
                    // the alert text.
                    String currentTime = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

                    String deactivationLink = "https://www.visitorgate.example/visitor/"+visitId+"/deactivation";

                    // Maps internal codes to alert labels, e.g. car to "4 Wheeler" and delivery to
                    // "Home - Delivery"; any code not listed appears in the message as-is.
                    String visitType = "2 Wheeler";
                    String guestTypeData = "Private - Visitor";

                    if(vehicleType.equals("car")){
                        visitType = "4 Wheeler";
                    }else if(vehicleType.equals("motorcycle")){
                        visitType = "2 Wheeler";
                    }else if(vehicleType.equals("walk")){
                        visitType = "Walking(without any vehicle)";
                    }else{
                        visitType = vehicleType;
                    }

                    if(guestType.equals("private")){
                        guestTypeData = "Private - Visitor";

                    }else if(guestType.equals("delivery")){
                        guestTypeData = "Home - Delivery";

                    }else if(guestType.equals("cabs")){
                        guestTypeData = "Cab Service";
                    }else{
                        guestTypeData = guestType;
                    }

                    // The alert goes to the customer_mobile from the reply. The surrounding catch
                    // swallows any failure, so building the email list, the capture request and
                    // navigation below still run.
                    try{
                        if (photoUuid.equals("NA")){
                            String whatsappMessage = "  VisitorGate Entry Alert \n(https://www.visitorgate.example)\n\nBased on your last inputs, we have granted a seamless entry to your guest with following details:\n" +
                                    "\nTime of Entry: "+currentTime +
                                    "\nGuest Type: "+guestTypeData+"" +
                                    "\nLocation: "+scanLocation+""+
                                    "\nApproval State: Seamless Entry(Auto Approved)"+
                                    "\nVehicle Type: "+visitType+""+
                                    "\nVehicle Number: "+vehicleNumber+"\n"+
                                    "\nIf you feel, the seamless entry of this guest should NOT be allowed from next time onwards, please click on the link here: "+ deactivationLink +
                                    "\n\nUpon clicking this link, the visitor will have to undergo complete authorisation procedures at the gate."+
                                    "\n\nRegards,\nSecurity Team,\n"+readsSelectedSocietyName();

                            String phoneNumber = customerMobile;
                            String status = sendWhatsappMessage(phoneNumber,whatsappMessage);


                        }else{
                            String whatsappMessage = "  VisitorGate Entry Alert \n(https://www.visitorgate.example)\n\nBased on your last inputs, we have granted a seamless entry to your guest with following details:\n" +
                                    "\nTime of Entry: "+currentTime +
                                    "\nGuest Type: "+guestTypeData+"" +
                                    "\nLocation: "+scanLocation+""+
                                    "\nApproval State: Seamless Entry(Auto Approved)"+
                                    "\nVehicle Type: "+visitType+""+
                                    "\nVehicle Number: "+vehicleNumber+"\n"+
                                    "\nIf you feel, the seamless entry of this guest should NOT be allowed from next time onwards, please click on the link here: "+ deactivationLink +
                                    "\n\nUpon clicking this link, the visitor will have to undergo complete authorisation procedures at the gate."+
                                    "\n\nRegards,\nSecurity Team,\n"+readsSelectedSocietyName();

                            String phoneNumber = customerMobile;
                            String status = sendWhatsappMessage(phoneNumber,whatsappMessage);

                        }
                    }catch (Exception e){

                    }

                    // listOfEmails must be built before either capture path runs, because both put
                    // its toString into the request body.
                    listOfEmails = new ArrayList<>();
                    listOfEmails.add(customerEmail);

                    // Synchronous mode waits for the camera reply before sendCaptureRequest opens
                    // the success screen; otherwise the capture is queued in the background and
                    // the success screen opens at once.
                    if(readsModeCameraSynchronous().equals("ENABLED")){
                        sendCaptureRequest();
                    }else{
                        sendSecurityEmailUpdate();
                        openWhitelistedEntrySuccess();
                    }
                    // Cleared only after navigation has started. An exception anywhere above,
                    // including inside sendCaptureRequest or openWhitelistedEntrySuccess, leaves
                    // it true, so the finally block also starts resident search.
                    parseErr = false;



                } catch (Exception e) {

                } finally {
                    // Fallback when the reply is not a usable whitelisting record: the visitor is
                    // handled as unknown and the guard searches for a resident, with the call
                    // count reset to 0 first.
                    if (parseErr) {
                        resultIntent = new Intent(UnknownVisitorNewUI.this, ResidentSearchQuick.class);
                        resultIntent.putExtra("society_id", societyId);
                        resultIntent.putExtra("vehicle_type", vehicleType);
                        resultIntent.putExtra("guest_type", guestType);
                        if (vehicleType.equals("walk")) {
                            resultIntent.putExtra("guest_mobile_number", mobileInput.getText().toString());
                        } else {
                            String vehicleNo;
                            if(guestType.equals("private") || guestType.equals("cabs")){
                                if(readsAutoWhitelist().equals("ENABLED")){

                                    vehicleNo = vehicleNumberFullInput.getText().toString();
                                }else{
                                    vehicleNo = vehicleNumberFullInput.getText().toString();
                                }
                            }else{
                                vehicleNo = vehicleNumberFullInput.getText().toString();
                            }

                            resultIntent.putExtra("vehicle_registration_number", vehicleNo);
                        }
                        resultIntent.putExtra("scan_type", scanType);
                        resultIntent.putExtra("scan_location", scanLocation);
                        resultIntent.putExtra("photo_uuid", photoUuid);
                        writecountofCall(0);

                        startActivity(resultIntent);

                        finish();

                    }

                }
            } else if (requestType.equals("fetch_delivery_brand")) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject jsonData = jsonObject.getJSONObject("data");
                    String mobile = jsonData.getString("mobile");
                    String brand = jsonData.getString("brand");
                    String photoUrl = jsonData.getString("photo_url");

                    resultIntent = new Intent(UnknownVisitorNewUI.this, ViewDeliveryManProfile.class);
                    resultIntent.putExtra("society_id", societyId);
                    resultIntent.putExtra("mobile", mobile);
                    resultIntent.putExtra("brand", brand);
                    resultIntent.putExtra("photo_url", photoUrl);
                    resultIntent.putExtra("vehicle_registration_number", vehicleNumberFullInput.getText().toString());
                    resultIntent.putExtra("vehicle_type", vehicleType);
                    resultIntent.putExtra("guest_type", guestType);
                    resultIntent.putExtra("scan_type", scanType);
                    resultIntent.putExtra("scan_location", scanLocation);
                    resultIntent.putExtra("photo_uuid", photoUuid);
                    startActivity(resultIntent);
                    finish();
                } catch (Exception e) {
                    resultIntent = new Intent(UnknownVisitorNewUI.this, AddDeliveryPerson.class);
                    resultIntent.putExtra("society_id", societyId);
                    resultIntent.putExtra("vehicle_type", vehicleType);
                    resultIntent.putExtra("guest_type", guestType);
                    resultIntent.putExtra("otp", otp);
                    resultIntent.putExtra("guest_mobile_number", mobileInput.getText().toString());
                    if (vehicleType.equals("walk")) {
                        resultIntent.putExtra("guest_mobile_number", mobileInput.getText().toString());
                    } else {
                        if(guestType.equals("private") || guestType.equals("cabs")){
                            if(readsAutoWhitelist().equals("ENABLED")){

                            }
                        }

                        resultIntent.putExtra("vehicle_registration_number", vehicleNumberFullInput.getText().toString());
                    }
                    resultIntent.putExtra("scan_type", scanType);
                    resultIntent.putExtra("scan_location", scanLocation);
                    resultIntent.putExtra("photo_uuid", photoUuid);

                    startActivity(resultIntent);
                    finish();

                }
            } else {


                // OTP reply: data is an array whose first entry carries guest_mobile. An empty
                // array keeps "NA", whose 2 characters fail the length check below and show
                // "Incorrect OTP".
                try {


                    JSONObject jsonObject = new JSONObject(result);

                    JSONArray jsonData = jsonObject.getJSONArray("data");
                    String guest_mobile = "NA";
                    if(jsonData.length()>0){
                        JSONObject jsonObject1 = (JSONObject) jsonData.getJSONObject(0);
                        guest_mobile = jsonObject1.getString("guest_mobile");
                    }



                    // A mobile of 10 or more characters counts as a match, and the guest goes to
                    // resident search with that number; a shorter value is reported as a wrong
                    // OTP.
                    if (guest_mobile != null && guest_mobile.length() > 9) {
                        resultIntent = new Intent(UnknownVisitorNewUI.this, ResidentSearchQuick.class);
                        resultIntent.putExtra("society_id", societyId);
                        resultIntent.putExtra("vehicle_type", vehicleType);
                        resultIntent.putExtra("guest_type", guestType);
                        resultIntent.putExtra("guest_mobile_number", guest_mobile);
                        if (!vehicleType.equals("walk")) {
                            String vehicleNo;
                            if(guestType.equals("private") || guestType.equals("cabs")){
                                if(readsAutoWhitelist().equals("ENABLED")){

                                    vehicleNo = vehicleNumberFullInput.getText().toString();
                                }else{
                                    vehicleNo = vehicleNumberFullInput.getText().toString();
                                }
                            }else{
                                vehicleNo = vehicleNumberFullInput.getText().toString();
                            }

                            resultIntent.putExtra("vehicle_registration_number", vehicleNo);
                        }
                        resultIntent.putExtra("guest_mobile_number", guest_mobile);
                        resultIntent.putExtra("scan_type", scanType);
                        resultIntent.putExtra("scan_location", scanLocation);
                        resultIntent.putExtra("photo_uuid", photoUuid);
                        writecountofCall(0);
                        startActivity(resultIntent);

                        finish();


                    } else {
                        otpLayout.setError("Incorrect OTP");
                    }


                } catch (Exception e) {
                    otpLayout.setError("Incorrect OTP");

                }

            }
        } else {
            // A null reply to a whitelisting or brand lookup still lets the guard continue through
            // resident search, using whatever is in the inputs.
            if (requestType.equals("whitelisting") || requestType.equals("fetch_delivery_brand")) {
                Intent resultIntent = new Intent(UnknownVisitorNewUI.this, ResidentSearchQuick.class);
                resultIntent.putExtra("society_id", societyId);
                resultIntent.putExtra("vehicle_type", vehicleType);
                resultIntent.putExtra("guest_type", guestType);
                if (vehicleType.equals("walk")) {
                    resultIntent.putExtra("guest_mobile_number", mobileInput.getText().toString());
                } else {
                    if(guestType.equals("private") || guestType.equals("cabs")){
                        if(readsAutoWhitelist().equals("ENABLED")){

                        }
                    }

                    resultIntent.putExtra("vehicle_registration_number", vehicleNumberFullInput.getText().toString());
                }
                resultIntent.putExtra("scan_type", scanType);
                resultIntent.putExtra("scan_location", scanLocation);
                resultIntent.putExtra("photo_uuid", photoUuid);
                writecountofCall(0);
                startActivity(resultIntent);
                finish();
            } else {
                otpLayout.setError("Incorrect OTP");

            }
        }
    }

    private static final Random generator = new Random();
    /**
     * Returns a six-digit PIN from 100000 to 999999: nextInt(900000) gives 0 to 899999, and adding
     * 100000 shifts that range up.
     */
    public static int generatePin() {
        return 100000 + generator.nextInt(900000);
    }



    /**
     * Background capture for non-synchronous mode. A missing CCTV host only shows a toast; entry
     * still goes ahead, because the caller opens the success screen right after this returns.
     */
    private void sendSecurityEmailUpdate() {


        SharedPreferences ipaddress = getSharedPreferences("CCTV", MODE_PRIVATE);
        String ip = null;
        ip = ipaddress.getString("ipaddress", ip);



        if (ip == null) {
            Toast.makeText(getApplicationContext(), "CCTV not setup. Please configure CCTV first.", Toast.LENGTH_SHORT).show();

        } else {
            try {

                // run only queues the request, so this catch sees only errors raised while
                // building it, not failures of the call itself.
                new AsyncSecurityUpdate().run(ip);

            } catch (Exception e) {

                e.printStackTrace();
            }

        }

    }

    /**
     * Each flag is stored in its own preferences file under a key of the same name. A missing
     * value reads as a single space, which never equals "ENABLED", so an unset flag counts as off.
     */
    public String readTollFreeOTPCapture() {

        SharedPreferences prefs = getSharedPreferences("toll_free_otp_capture", MODE_PRIVATE);
        String toll_free_otp_capture = " ";
        toll_free_otp_capture = prefs.getString("toll_free_otp_capture", " ");
        if (prefs.getString("toll_free_otp_capture", null) != null) {
            toll_free_otp_capture = prefs.getString("toll_free_otp_capture", " ");
        }
        return toll_free_otp_capture;


    }

    /**
     * Reads the auto_whitelist flag; the vehicle handlers check it with guestType private or cabs
     * to choose the full-number layout, and an unset value reads as a single space.
     */
    public String readsAutoWhitelist() {

        SharedPreferences prefs = getSharedPreferences("auto_whitelist", MODE_PRIVATE);
        String toll_free_otp_capture = " ";
        toll_free_otp_capture = prefs.getString("auto_whitelist", " ");
        if (prefs.getString("auto_whitelist", null) != null) {
            toll_free_otp_capture = prefs.getString("auto_whitelist", " ");
        }
        return toll_free_otp_capture;


    }

    /**
     * Read once in onCreate to decide whether this visit gets a random photo UUID or "NA".
     */
    public String readsDHCPIP() {

        SharedPreferences prefs = getSharedPreferences("dhcp_ip", MODE_PRIVATE);
        String dhcp_ip = " ";
        dhcp_ip = prefs.getString("dhcp_ip", " ");
        if (prefs.getString("dhcp_ip", null) != null) {
            dhcp_ip = prefs.getString("dhcp_ip", " ");
        }
        return dhcp_ip;


    }

    /**
     * Chooses between sendCaptureRequest, which waits for the camera, and the background
     * AsyncSecurityUpdate after a whitelisted entry; an unset value selects the background path.
     */
    public String readsModeCameraSynchronous() {

        SharedPreferences prefs = getSharedPreferences("camera_synchronous_mode", MODE_PRIVATE);
        String camera_synchronous_mode = " ";
        camera_synchronous_mode = prefs.getString("camera_synchronous_mode", " ");
        if (prefs.getString("camera_synchronous_mode", null) != null) {
            camera_synchronous_mode = prefs.getString("camera_synchronous_mode", " ");
        }
        return camera_synchronous_mode;


    }

    /**
     * Appended as the signature line of the entry alert; an unset value puts a single space there.
     */
    public String readsSelectedSocietyName() {

        SharedPreferences prefs = getSharedPreferences("selected_society_name", MODE_PRIVATE);
        String selected_society_name = " ";
        selected_society_name = prefs.getString("selected_society_name", " ");
        if (prefs.getString("selected_society_name", null) != null) {
            selected_society_name = prefs.getString("selected_society_name", " ");
        }
        return selected_society_name;


    }

    /**
     * Stored in its own detected_number file; apply writes to disk in the background, but later
     * reads in this process see the new value immediately.
     */
    public void writeDetectedNumber(String number) {

        SharedPreferences.Editor editor3 = getSharedPreferences("detected_number", MODE_PRIVATE).edit();
        editor3.putString("detected_number",number);
        editor3.apply();

    }

    /**
     * The name is used as both file and key, so for example vms_guest_type is written to a file
     * named vms_guest_type under that same key.
     */
    public void writeVMSPreference(String name, String value) {

        SharedPreferences.Editor editor = getSharedPreferences(name, MODE_PRIVATE).edit();
        editor.putString(name, value);
        editor.apply();

    }

    /**
     * Unlike the other readers, this one checks whether the key exists before reading it; the
     * result is the same, a single space when unset.
     */
    public String allowNoCallEntry() {
        SharedPreferences prefs = getSharedPreferences("profile_entry", MODE_PRIVATE);
        String profile_entry = " ";
        if (prefs.getString("profile_entry", null) != null) {
            profile_entry = prefs.getString("profile_entry", " ");
        }
        return profile_entry;
    }

    /**
     * Guest-type radio handler. It sets guestType for a checked private, delivery or cab button,
     * then resets the vehicle step: the vehicle group shows but is cleared and the option card
     * hides, so the guard must pick a vehicle again for the new guest type. Unchecked events and
     * other ids return with nothing changed.
     */
    public void onRadioButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        RadioGroup vehicleTypeGroup = (RadioGroup) findViewById(R.id.radioGroupVehicle);
        CardView cardOptionContainer = (CardView) findViewById(R.id.card_option_container);

        switch (view.getId()) {
            case R.id.radio_private:
                if (!checked)
                    return;
                guestType = "private";
                break;

            case R.id.radio_delivery:
                if (!checked)
                    return;
                guestType = "delivery";

                break;

            case R.id.radio_cabs:
                if (!checked)
                    return;
                guestType = "cabs";

                break;

            default:
                return;
        }

        vehicleTypeGroup.setVisibility(View.VISIBLE);
        divider1.setVisibility(View.VISIBLE);

        vehicleTypeGroup.clearCheck();
        cardOptionContainer.setVisibility(View.GONE);
        motorcycleRadio.setChecked(false);
        carRadio.setChecked(false);
        walkRadio.setChecked(false);

    }
    /**
     * Handler for the vehicle radio buttons themselves, following the same layout rules as the row
     * click listeners in onCreate. The OTP check at the end runs after car and motorcycle, and
     * after walk unless the delivery early return was taken.
     */
    public void onRadioImageClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch (view.getId()) {
            case R.id.car: {
                if (!checked)
                    return;
                cardOptionContainer.setVisibility(view.VISIBLE);
                vehicleType = "car";

                walkRadio.setChecked(false);
                motorcycleRadio.setChecked(false);

                mobileLayout.setVisibility(View.GONE);


                vehicleNumberLayout.setError(null);
                vehicleNumberFullLayout.setError(null);
                mobileLayout.setError(null);
                divider2.setVisibility(view.VISIBLE);

                if ((guestType.equals("private") || guestType.equals("cabs")) && readsAutoWhitelist().equals("ENABLED")) {
                    vehicleNumberFullLayout.setVisibility(View.VISIBLE);
                    tryBetaNoCaptureView.setVisibility(View.VISIBLE);
                    vehicleNumberLayout.setVisibility(View.GONE);
                    vehicleNumberFullInput.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(vehicleNumberFullInput, InputMethodManager.SHOW_IMPLICIT);

                    if(!guestType.equals("private")){
                        vehicleNumberFullInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                        vehicleNumberFullInput.setWidth(140);
                    }else{
                        vehicleNumberFullInput.setInputType(InputType.TYPE_CLASS_TEXT);
                        vehicleNumberFullInput.setWidth(250);
                    }
                } else if (guestType.equals("delivery") && allowNoCallEntry().equals("ENABLED")) {
                    if(readTollFreeOTPCapture().equals("ENABLED")){
                        mobileLayout.setVisibility(View.GONE);
                        otpLayout.setError(null);
                    }else{
                        mobileLayout.setVisibility(View.VISIBLE);
                        if (vehicleType.equals("walk")) {
                            vehicleNumberLayout.setVisibility(View.GONE);
                            vehicleNumberFullLayout.setVisibility(View.GONE);
                            tryBetaNoCaptureView.setVisibility(View.GONE);
                        } else {
                            vehicleNumberLayout.setVisibility(View.GONE);
                            vehicleNumberFullLayout.setVisibility(View.VISIBLE);
                            tryBetaNoCaptureView.setVisibility(View.VISIBLE);

                        }
                        mobileInput.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(mobileInput, InputMethodManager.SHOW_IMPLICIT);
                    }

                    if(!guestType.equals("private")){
                        vehicleNumberFullInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                        vehicleNumberFullInput.setWidth(140);
                    }else{
                        vehicleNumberFullInput.setInputType(InputType.TYPE_CLASS_TEXT);
                        vehicleNumberFullInput.setWidth(250);
                    }
                } else {
                    vehicleNumberLayout.setVisibility(View.GONE);
                    vehicleNumberFullLayout.setVisibility(View.VISIBLE);
                    tryBetaNoCaptureView.setVisibility(View.VISIBLE);
                    vehicleNumberFullInput.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(vehicleNumberFullInput, InputMethodManager.SHOW_IMPLICIT);

                    if(!guestType.equals("private")){
                        vehicleNumberFullInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                        vehicleNumberFullInput.setWidth(140);
                    }else{
                        vehicleNumberFullInput.setInputType(InputType.TYPE_CLASS_TEXT);
                        vehicleNumberFullInput.setWidth(250);
                    }
                }

                break;
            }

            case R.id.motorcycle: {
                if (!checked)
                    return;
                cardOptionContainer.setVisibility(view.VISIBLE);
                vehicleType = "motorcycle";
                walkRadio.setChecked(false);
                carRadio.setChecked(false);

                mobileLayout.setVisibility(View.GONE);

                vehicleNumberLayout.setError(null);
                vehicleNumberFullLayout.setError(null);
                mobileLayout.setError(null);
                divider2.setVisibility(view.VISIBLE);
                if ((guestType.equals("private") || guestType.equals("cabs")) && readsAutoWhitelist().equals("ENABLED")) {
                    vehicleNumberFullLayout.setVisibility(View.VISIBLE);
                    tryBetaNoCaptureView.setVisibility(View.VISIBLE);
                    vehicleNumberLayout.setVisibility(View.GONE);
                    vehicleNumberFullInput.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(vehicleNumberFullInput, InputMethodManager.SHOW_IMPLICIT);
                } else if (guestType.equals("delivery") && allowNoCallEntry().equals("ENABLED")) {

                    if(readTollFreeOTPCapture().equals("ENABLED")){
                        mobileLayout.setVisibility(View.GONE);
                        otpLayout.setError(null);
                    }else{
                        mobileLayout.setVisibility(View.VISIBLE);
                        if (vehicleType.equals("walk")) {
                            vehicleNumberLayout.setVisibility(View.GONE);
                            vehicleNumberFullLayout.setVisibility(View.GONE);
                            tryBetaNoCaptureView.setVisibility(View.GONE);
                        } else {
                            vehicleNumberLayout.setVisibility(View.GONE);
                            vehicleNumberFullLayout.setVisibility(View.VISIBLE);
                            tryBetaNoCaptureView.setVisibility(View.VISIBLE);

                        }
                        mobileInput.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(mobileInput, InputMethodManager.SHOW_IMPLICIT);

                        if(!guestType.equals("private")){
                            vehicleNumberFullInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                            vehicleNumberFullInput.setWidth(140);
                        }else{
                            vehicleNumberFullInput.setInputType(InputType.TYPE_CLASS_TEXT);
                            vehicleNumberFullInput.setWidth(250);
                        }
                    }

                } else {
                    vehicleNumberFullLayout.setVisibility(View.VISIBLE);
                    tryBetaNoCaptureView.setVisibility(View.VISIBLE);
                    vehicleNumberLayout.setVisibility(View.GONE);
                    vehicleNumberFullInput.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(vehicleNumberFullInput, InputMethodManager.SHOW_IMPLICIT);

                    if(!guestType.equals("private")){
                        vehicleNumberFullInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                        vehicleNumberFullInput.setWidth(140);
                    }else{
                        vehicleNumberFullInput.setInputType(InputType.TYPE_CLASS_TEXT);
                        vehicleNumberFullInput.setWidth(250);
                    }
                }

                break;
            }

            case R.id.walk: {
                if (!checked)
                    return;
                cardOptionContainer.setVisibility(view.VISIBLE);
                vehicleType = "walk";
                motorcycleRadio.setChecked(false);
                carRadio.setChecked(false);


                mobileLayout.setVisibility(View.VISIBLE);

                vehicleNumberLayout.setVisibility(View.GONE);
                vehicleNumberFullLayout.setVisibility(View.GONE);
                tryBetaNoCaptureView.setVisibility(View.GONE);
                vehicleNumberLayout.setError(null);
                vehicleNumberFullLayout.setError(null);
                mobileLayout.setError(null);
                divider2.setVisibility(view.VISIBLE);

                mobileLayout.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mobileInput, InputMethodManager.SHOW_IMPLICIT);


                if (guestType.equals("delivery") && allowNoCallEntry().equals("ENABLED") && !readTollFreeOTPCapture().equals("ENABLED")) {
                    mobileLayout.setVisibility(View.VISIBLE);
                    if (vehicleType.equals("walk")) {
                        vehicleNumberLayout.setVisibility(View.GONE);
                        vehicleNumberFullLayout.setVisibility(View.GONE);
                    } else {
                        vehicleNumberLayout.setVisibility(View.GONE);
                        vehicleNumberFullLayout.setVisibility(View.VISIBLE);
                    }
                    tryBetaNoCaptureView.setVisibility(View.GONE);
                    mobileInput.requestFocus();
                    imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mobileInput, InputMethodManager.SHOW_IMPLICIT);
                    // Returns early and skips the final OTP check, which cannot apply here because
                    // this branch requires OTP capture to be off.
                    return;
                }

                break;
            }

            default:
                return;
        }

        // OTP capture hides the mobile field whatever vehicle was chosen, leaving the OTP field as
        // the only input that gates submit.
        if (readTollFreeOTPCapture().equals("ENABLED")) {
            mobileLayout.setVisibility(View.GONE);
            otpLayout.setError(null);
        }
    }

    /**
     * commit writes synchronously, so the reset to 0 is on disk before the caller goes on to
     * startActivity.
     */
    public void writecountofCall(int value) {

        SharedPreferences.Editor editor = getSharedPreferences("call_count", Context.MODE_PRIVATE).edit();
        editor.putInt("call_count", value);
        editor.commit();

    }



}
