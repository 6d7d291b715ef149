/*
 * Gates a walk-in guest's entry on a six-digit code sent by SMS to the mobile number the guard
 * types. onCreate draws one code, looks up the resident by an address name read from shared
 * preferences, and wires the views. Once the mobile field holds ten or more characters, sendOtpSms
 * posts the code and message to a backend endpoint, and startResendTimer runs a thirty-second
 * countdown that locks the number field. When the typed code matches, submitVisitorEntry posts the
 * visit details, most of them read from single-key preference files, records the authorisation
 * type and guest mobile, and replaces this screen with the success screen.
 */
package com.pelnonix.society.societyserviceprovider.VisitorManagement;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.material.textfield.TextInputLayout;
import com.pelnonix.society.societyserviceprovider.AsyncHttpPost;
import com.pelnonix.society.societyserviceprovider.AsyncResponse;
import com.pelnonix.society.societyserviceprovider.R;
import com.pelnonix.society.societyserviceprovider.ResidentSQLStore;
import com.pelnonix.society.societyserviceprovider.ResidentSociety;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;

public class GuestChallengeOTP extends AppCompatActivity implements AsyncResponse {

    /**
     * One SecureRandom shared by every generatePin call in the process.
     */
    private static final Random generator = new SecureRandom();

    TextInputLayout otpLayout,mobileLayout;
    EditText otpField,mobileField;
    RelativeLayout submitLayout;
    CardView otpInputCard,timerCard;
    CountDownTimer otpTimer = null;
    ResidentSociety resident = null;
    ResidentSQLStore residentStore;
    /**
     * Set once in onCreate and never regenerated, so every resend carries the same code that the
     * submit handler compares against.
     */
    String generatedOtp = null;
    /**
     * nextInt(999999 - 100000 + 1) yields 0..899999; adding 100000 gives 100000..999999, so the
     * code always has exactly six digits.
     */
    public static int generatePin(){
        int start = 100000;
        int end = 999999;
        return generator.nextInt((end - start) + 1) + start;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest_challenge_otp);

        otpLayout = findViewById(R.id.otp_layout);
        mobileLayout = findViewById(R.id.mobile_layout);
        otpField = findViewById(R.id.otp);
        mobileField = findViewById(R.id.mobile);
        submitLayout = findViewById(R.id.submit_layout);
        otpInputCard = findViewById(R.id.otp_input_card);
        timerCard = findViewById(R.id.relativelayout_timer);

        // The code entry and the resend card stay hidden until a mobile number has been accepted
        // by the watcher or the resend tap.
        otpInputCard.setVisibility(View.GONE);
        timerCard.setVisibility(View.GONE);

        generatedOtp = String.valueOf(generatePin());
        // Acts as the resend button; once shown it is disabled here and by each tick, and only the
        // timer's onFinish enables it again.
        timerCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Length above 9 means at least ten characters; a shorter number leaves the tap
                // with no effect.
                if(mobileField.getText().toString().length() > 9) {
                    String smsMessage = generatedOtp+" is your entry code. \n \nThis premise is secured by www.backend.example";
                    // The typed digits get a +91 prefix, so ten typed digits go out as a
                    // thirteen-character number.
                    sendOtpSms("+91" + mobileField.getText().toString(), smsMessage);
                    startResendTimer();
                    mobileField.setEnabled(false);
                    otpInputCard.setVisibility(View.VISIBLE);
                    timerCard.setVisibility(View.VISIBLE);
                    startResendTimer();
                    // Disabled straight away so a second tap cannot send again before the
                    // countdown's first tick.
                    timerCard.setEnabled(false);
                }
            }
        });
        // create instance of residentSQLStore
        residentStore = new ResidentSQLStore(GuestChallengeOTP.this);

        // get details of resident questioned for
        String addressName = readsAddressName();
        // Looked up once here; submitVisitorEntry later reads the email, address, mobile and name
        // from this object.
        resident = residentStore.getDetailByNameAddress(addressName);

        submitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fewer than three characters is rejected without comparing; anything longer must
                // match the stored code exactly.
                if(otpField.getText().length() < 3)
                    otpLayout.setError("Invalid OTP");
                else{
                    // Plain string equality, so a space or an extra digit counts as a wrong code.
                    if(otpField.getText().toString().equals(generatedOtp)) {
                        // Stops the countdown before the screen closes, so its callbacks stop
                        // restyling the views.
                        otpTimer.cancel();
                        // OTP verified, create the visitor entry
                        submitVisitorEntry("otp_verified");
                        // Records how the entry was authorised and which mobile was verified, each
                        // in its own preference file.
                        writeVMSAuthorisationType("OTP-VERIFIED-ENTRY");
                        writeGuestMobile(mobileField.getText().toString());
                        Intent Intent = new Intent(GuestChallengeOTP.this, VMSSuccessScreen.class);
                        startActivity(Intent);
                        // Finishing removes this screen from the back stack, so pressing back on
                        // the success screen does not return to the code step.
                        finish();
                    } else {
                        otpLayout.setError("Wrong OTP entered");
                    }
                }
            }
        });

        attachOtpListeners();
        attachMobileListeners();
    }
    /**
     * Cancels any earlier countdown first so only one timer drives the views, then counts 30000 ms
     * down in 1000 ms ticks.
     */
    void startResendTimer(){
        final TextView timerText = (TextView) findViewById(R.id.timer);
        if(otpTimer != null) otpTimer.cancel();
        otpTimer = new CountDownTimer(30000, 1000){
            @Override
            public void onFinish() {
                // When the countdown ends the number field and the resend card become usable again
                // and the card is styled as a button.
                timerText.setText("Resent");
                timerText.setEnabled(true);
                mobileField.setEnabled(true);
                timerCard.setEnabled(true);
                mobileField.setBackgroundColor(getResources().getColor(R.color.transparent));
                timerText.setTextColor(getResources().getColor(R.color.white));
                timerCard.setCardBackgroundColor(getResources().getColor(R.color.blue_900));
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds left are appended; 29400 ms left gives 29 and shows 00:29, while
                // 8000 ms left shows 00:8.
                timerText.setText("  00:"+String.valueOf(millisUntilFinished/1000)+"  ");
                timerText.setEnabled(false);
                mobileField.setEnabled(false);
                timerCard.setEnabled(false);
                mobileField.setBackgroundColor(getResources().getColor(R.color.grey_50));
                timerText.setTextColor(getResources().getColor(R.color.blue_900));
                timerCard.setCardBackgroundColor(getResources().getColor(R.color.transparent));
            }
        }.start();
    }
    /**
     * The text watcher sends the code as soon as the field passes nine characters, then disables
     * the field so further typing cannot resend; the focus listener only flags a short number.
     */
    void attachMobileListeners(){
        mobileField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Any edit clears an earlier error before the length is checked.
                mobileLayout.setError(null);
                if(mobileField.getText().toString().length() > 9){
                    String smsMessage = generatedOtp+" is your entry code. \n \nThis premise is secured by www.backend.example";
                    sendOtpSms("+91"+mobileField.getText().toString(),smsMessage);
                    startResendTimer();
                    mobileField.setEnabled(false);
                    otpInputCard.setVisibility(View.VISIBLE);
                    timerCard.setVisibility(View.VISIBLE);
                    startResendTimer();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        mobileField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Checked only when focus leaves the field; fewer than ten characters, including
                // none, shows the error.
                if(!mobileField.hasFocus() && (mobileField.getText().toString().isEmpty() || mobileField.getText().toString().length()<10))
                    mobileLayout.setError("Enter Valid Mobile Number");
            }
        });
    }
    /**
     * Typing clears the code error; leaving the field with fewer than five characters flags it.
     */
    void attachOtpListeners(){
        otpField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                otpLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        otpField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!otpField.hasFocus() && (otpField.getText().toString().isEmpty() || otpField.getText().toString().length()<5))
                    otpLayout.setError("Enter Valid OTP");
            }
        });
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * The server's reply to both the SMS post and the visit post is ignored, so neither request's
     * outcome changes this screen.
     */
    @Override
    public void processFinish(String output) {

    }

    /**
     * Builds the visit form from the resident record, the typed mobile and values in shared
     * preferences, tagged with the given approval state, and posts it in the background.
     */
    void submitVisitorEntry(String approvalState){
        HashMap<String,String> postValues = new HashMap<String,String>();
        String POST_URL = "https://backend.example/" + "services/karyakarta/visitor_entry_new";

        postValues.put("visit_id",readsVMSVisitId());
        postValues.put("email",resident.getEmail());
        postValues.put("address",resident.getAddress());
        // An unset vehicle type reads as a single space, so it falls to the else branch and sends
        // the stored vehicle number.
        if(readsVehicleType().equals("walk")){
            postValues.put("vehicle_registration_number","NOT_ON_VEHICLE"); // hardcoded constant - not on vehicle
            postValues.put("guest_mobile",mobileField.getText().toString());
        }else{
            postValues.put("vehicle_registration_number",readsVehicleNumber());
        }
        postValues.put("guest_mobile",mobileField.getText().toString());
        postValues.put("guest_type",readsGuestType());
        postValues.put("society_id",readsSelectedSocietyId());
        postValues.put("scan_location",readsLocationOfScan());
        postValues.put("scan_type",readScanType());
        postValues.put("vehicle_type",readsVehicleType());
        postValues.put("resident_mobile",resident.getMobile());
        postValues.put("resident_name",resident.getName());
        postValues.put("approval_state",approvalState);
        // The delegate is assigned before execute so the callback target is already set when the
        // request runs.
        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postValues);
        // this is the delegate
        asyncHttpPost.delegate = this;
        // executes the request
        //push url to background thread for execution
        asyncHttpPost.execute(POST_URL);
    }
    /**
     * Posts the full number and the message text to the SMS endpoint; this method does not build
     * or check either value.
     */
    void sendOtpSms(String visitorMobile, String message){
        HashMap<String,String> postValues = new HashMap<String,String>();
        String POST_URL = "https://backend.example/" + "services/karyakarta/unknown_visitor/sms";

        postValues.put("visitor_mobile",visitorMobile);
        postValues.put("message",message);
        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postValues);
        // this is the delegate
        asyncHttpPost.delegate = this;
        // executes the request
        //push url to background thread for execution
        asyncHttpPost.execute(POST_URL);
    }
    /**
     * Each reader opens a preference file holding one key of the same name; the first lookup with
     * a null default detects absence, so callers get the stored string or a single space, never
     * null.
     */
    public String readsGuestType(){
        SharedPreferences readPrefs = getSharedPreferences("vms_guest_type",MODE_PRIVATE);
        if(readPrefs.getString("vms_guest_type",null)!=null) {
            return  readPrefs.getString("vms_guest_type"," ");
        }
        return " ";
    }
    /**
     * Writers use apply, which updates memory at once and saves to disk in the background.
     */
    public void writeGuestType(String  guestType) {
        Editor editorWrite = getSharedPreferences("vms_guest_type",MODE_PRIVATE).edit();
        editorWrite.putString("vms_guest_type",guestType);
        editorWrite.apply();
    }
    public String readsLocationOfScan(){
        SharedPreferences readPrefs = getSharedPreferences("location_of_scan",MODE_PRIVATE);
        if(readPrefs.getString("location_of_scan",null)!=null) {
            return  readPrefs.getString("location_of_scan"," ");
        }
        return " ";
    }
    public String readScanType(){
        SharedPreferences readPrefs = getSharedPreferences("scan_type",MODE_PRIVATE);
        if(readPrefs.getString("scan_type",null)!=null) {
            return  readPrefs.getString("scan_type"," ");
        }
        return " ";
    }
    public String readsBrand(){
        SharedPreferences readPrefs = getSharedPreferences("vms_brand",MODE_PRIVATE);
        if(readPrefs.getString("vms_brand",null)!=null) {
            return  readPrefs.getString("vms_brand"," ");
        }
        return " ";
    }
    public void writeBrand(String  brand) {
        Editor editorWrite = getSharedPreferences("vms_brand",MODE_PRIVATE).edit();
        editorWrite.putString("vms_brand",brand);
        editorWrite.apply();
    }
    public String readsVehicleType(){
        SharedPreferences readPrefs = getSharedPreferences("vms_vehicle_type",MODE_PRIVATE);
        if(readPrefs.getString("vms_vehicle_type",null)!=null) {
            return  readPrefs.getString("vms_vehicle_type"," ");
        }
        return " ";
    }
    public void writeVehicleType(String  vehicleType) {
        Editor editorWrite = getSharedPreferences("vms_vehicle_type",MODE_PRIVATE).edit();
        editorWrite.putString("vms_vehicle_type",vehicleType);
        editorWrite.apply();
    }
    /**
     * Read in onCreate as the key for the resident lookup; when unset the lookup receives a single
     * space.
     */
    public String readsAddressName(){
        SharedPreferences readPrefs = getSharedPreferences("address_name",MODE_PRIVATE);
        if(readPrefs.getString("address_name",null)!=null) {
            return  readPrefs.getString("address_name"," ");
        }
        return " ";
    }
    public String readEnsureExit(){
        SharedPreferences readPrefs = getSharedPreferences("ensure_exit",MODE_PRIVATE);
        if(readPrefs.getString("ensure_exit",null)!=null) {
            return  readPrefs.getString("ensure_exit"," ");
        }
        return " ";
    }
    public String readsPicBase64(){
        SharedPreferences readPrefs = getSharedPreferences("vms_pic_base_64",MODE_PRIVATE);
        if(readPrefs.getString("vms_pic_base_64",null)!=null) {
            return  readPrefs.getString("vms_pic_base_64"," ");
        }
        return " ";
    }
    public void writePicBase64(String  picBase64) {
        Editor editorWrite = getSharedPreferences("vms_pic_base_64",MODE_PRIVATE).edit();
        editorWrite.putString("vms_pic_base_64",picBase64);
        editorWrite.apply();
    }
    public void writeVMSAuthorisationType(String  vmsAuthType) {
        Editor editorWrite = getSharedPreferences("vms_auth_type",MODE_PRIVATE).edit();
        editorWrite.putString("vms_auth_type",vmsAuthType);
        editorWrite.apply();
    }
    public String readsGuestMobile(){
        SharedPreferences readPrefs = getSharedPreferences("vms_guest_mobile",MODE_PRIVATE);
        if(readPrefs.getString("vms_guest_mobile",null)!=null) {
            return  readPrefs.getString("vms_guest_mobile"," ");
        }
        return " ";
    }
    public void writeGuestMobile(String  guestMobile) {
        Editor editorWrite = getSharedPreferences("vms_guest_mobile",MODE_PRIVATE).edit();
        editorWrite.putString("vms_guest_mobile",guestMobile);
        editorWrite.apply();
    }
    public String readsGuestReference(){
        SharedPreferences readPrefs = getSharedPreferences("vms_guest_reference",MODE_PRIVATE);
        if(readPrefs.getString("vms_guest_reference",null)!=null) {
            return  readPrefs.getString("vms_guest_reference"," ");
        }
        return " ";
    }
    public void writeGuestReference(String  guestReference) {
        Editor editorWrite = getSharedPreferences("vms_guest_reference",MODE_PRIVATE).edit();
        editorWrite.putString("vms_guest_reference",guestReference);
        editorWrite.apply();
    }
    public String readsSelectedSocietyId(){
        SharedPreferences readPrefs = getSharedPreferences("selected_society_id",MODE_PRIVATE);
        if(readPrefs.getString("selected_society_id",null)!=null) {
            return  readPrefs.getString("selected_society_id"," ");
        }
        return " ";
    }
    public String readsSelectedSocietyName(){
        SharedPreferences readPrefs = getSharedPreferences("selected_society_name",MODE_PRIVATE);
        if(readPrefs.getString("selected_society_name",null)!=null) {
            return  readPrefs.getString("selected_society_name"," ");
        }
        return " ";
    }
    public String readsVehicleNumber(){
        SharedPreferences readPrefs = getSharedPreferences("vms_vehicle_no",MODE_PRIVATE);
        if(readPrefs.getString("vms_vehicle_no",null)!=null) {
            return  readPrefs.getString("vms_vehicle_no"," ");
        }
        return " ";
    }
    public void writeVehicleNumber(String  vehicleNumber) {
        Editor editorWrite = getSharedPreferences("vms_vehicle_no",MODE_PRIVATE).edit();
        editorWrite.putString("vms_vehicle_no",vehicleNumber);
        editorWrite.apply();
    }
    /**
     * Sent as visit_id in the visit form; a single space when no visit id has been stored.
     */
    public String readsVMSVisitId(){
        SharedPreferences readPrefs = getSharedPreferences("vms_visit_id",MODE_PRIVATE);
        if(readPrefs.getString("vms_visit_id",null)!=null) {
            return  readPrefs.getString("vms_visit_id"," ");
        }
        return " ";
    }
    public void writeVMSVisitId(String  visitId) {
        Editor editorWrite = getSharedPreferences("vms_visit_id",MODE_PRIVATE).edit();
        editorWrite.putString("vms_visit_id",visitId);
        editorWrite.apply();
    }
    /**
     * Stores an int, not a string, and uses commit, which writes synchronously on the calling
     * thread.
     */
    public void writecountofCall(int c) {
        Editor editorWrite = getSharedPreferences("call_count",MODE_PRIVATE).edit();
        editorWrite.putInt("call_count", c);
        editorWrite.commit();
    }
    public String readsVMSPhotoId(){
        SharedPreferences readPrefs = getSharedPreferences("vms_photo_id",MODE_PRIVATE);
        if(readPrefs.getString("vms_photo_id",null)!=null) {
            return  readPrefs.getString("vms_photo_id"," ");
        }
        return " ";
    }
    public void writeVMSPhotoId(String  photoId) {
        Editor editorWrite = getSharedPreferences("vms_photo_id",MODE_PRIVATE).edit();
        editorWrite.putString("vms_photo_id",photoId);
        editorWrite.apply();
    }
}
