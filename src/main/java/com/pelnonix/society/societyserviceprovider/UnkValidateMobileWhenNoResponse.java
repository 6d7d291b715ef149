/*
 * Verifies a visitor's mobile number by one-time code when the resident could not be reached, then
 * opens a chat app with a message to the resident. The Next button works in two steps switched by
 * otpRequested: first it posts the number with the society to request a code, then it posts the
 * entered code with the visit id and the same number. Each post goes through AsyncHttpPost with
 * this activity as delegate, and pendingAction records which step is in flight so processFinish
 * can react. After a verified code, the message carries the visitor's number and the time, and the
 * screen closes.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;

import dmax.dialog.SpotsDialog;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class UnkValidateMobileWhenNoResponse extends AppCompatActivity implements AsyncResponse {
    TextInputLayout mobileLayout;
    TextInputLayout otpLayout;
    EditText mobileInput;
    EditText otpInput;
    Button nextButton;
    CountryCodePicker countryCodePicker;
    /**
     * Set to "request_otp" or "verify_otp" just before each post; processFinish calls equals on
     * it, so it must be set before any reply can arrive.
     */
    String pendingAction = null;
    String societyId = null;
    String residentMobile;
    /**
     * False until a code request succeeds; from then on the button verifies instead of requesting.
     */
    boolean otpRequested = false;
    String visitId = null;
    private SpotsDialog progress;

    /**
     * Builds a send link with the text URL-encoded as UTF-8 and limits the intent to one package;
     * if no installed activity handles it, nothing starts and no error is shown, and any exception
     * is only printed.
     */
    void sendWhatsappMessage(String pno, String msg, String whatsapp) {
        PackageManager packageManager = getPackageManager();
        Intent i = new Intent(Intent.ACTION_VIEW);

        try {
            String url = "https://api.whatsapp.com/send?phone=" + pno + "&text=" + URLEncoder.encode(msg, "UTF-8");
            i.setPackage("com.whatsapp");
            i.setData(Uri.parse(url));
            if (i.resolveActivity(packageManager) != null)  startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unk_validate_mobile_when_no_response);

        Intent intent = getIntent();
        visitId = intent.getStringExtra("visit_id");
        societyId = intent.getStringExtra("society_id");
        residentMobile = intent.getStringExtra("resident_mobile");

        countryCodePicker = (CountryCodePicker)findViewById(R.id.ccp);
        mobileLayout = (TextInputLayout)findViewById(R.id.mobile_layout);
        otpLayout = (TextInputLayout)findViewById(R.id.otp_layout);

        mobileInput = (EditText)findViewById(R.id.input_mobile);
        otpInput = (EditText)findViewById(R.id.otp);

        nextButton = (Button)findViewById(R.id.btn_next);

        // Both watchers clear their field's error as soon as its text changes, so an "Invalid"
        // message goes away on the next edit.
        mobileInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mobileLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        otpInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                otpLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!otpRequested){
                    // Only the length is checked, and any characters pass. The field and the
                    // country code picker are locked so the verify step posts the same number the
                    // OTP was sent to.
                    if(mobileInput.getText().toString().length()>=10){
                        mobileInput.setEnabled(false);
                        countryCodePicker.setCcpClickable(false);
                        progress = new SpotsDialog(UnkValidateMobileWhenNoResponse.this, R.style.BallsDialog);
                        progress.show();
                        progress.setMessage("Authenticating....");
                        progress.setCancelable(false);
                        // Recorded before execute so the reply is handled as a code request.
                        pendingAction = "request_otp";

                        //get the OTP
                        HashMap<String, String> values = new HashMap<>();
                        String url = "https://gatedesk.example/"+"services/karyakarta/unknown_visitor/mobile/verify";
                        values.put("society_id", societyId);
                        values.put("society_name", readsSelectedSocietyName());
                        // The country code and the typed digits are joined behind a plus: code 91
                        // and 9876543210 give "+919876543210"; the verify step builds the same
                        // string.
                        values.put("visitor_mobile", "+"+countryCodePicker.getSelectedCountryCode()+mobileInput.getText().toString());
                        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(values);
                        asyncHttpPost.delegate = UnkValidateMobileWhenNoResponse.this;
                        asyncHttpPost.execute(url);
                    }else{
                        mobileLayout.setError("Invalid Mobile No");
                    }
                }else{
                    // A code of three or more characters of any kind is sent; shorter input only
                    // shows an error.
                    if(otpInput.getText().toString().length()>=3){
                        progress = new SpotsDialog(UnkValidateMobileWhenNoResponse.this, R.style.BallsDialog);
                        progress.show();
                        progress.setCancelable(false);
                        pendingAction = "verify_otp";

                        //verify the OTP
                        HashMap<String, String> values = new HashMap<>();
                        String url = "https://gatedesk.example/"+"services/karyakarta/unknown_visitor/mobile/verify_challenge";
                        values.put("visitor_mobile_otp", otpInput.getText().toString());
                        values.put("visit_id", visitId);
                        values.put("visitor_mobile", "+"+countryCodePicker.getSelectedCountryCode()+mobileInput.getText().toString());
                        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(values);
                        asyncHttpPost.delegate = UnkValidateMobileWhenNoResponse.this;
                        asyncHttpPost.execute(url);
                    }else{
                        otpLayout.setError("Invalid OTP");
                    }

                }
            }
        });
    }

    @Override
    public void processFinish(String output) {
        // Both branches of the click handler create progress before posting, so it exists when a
        // reply comes back.
        progress.dismiss();
        // A null output counts as failure: a toast is shown and otpRequested and pendingAction
        // keep their values, so the next tap repeats the same step; after a failed code request
        // the number field and country picker stay locked.
        if(output != null){
            if(pendingAction.equals("request_otp")){
                otpRequested = true;
                TextInputLayout otpLayout = (TextInputLayout)findViewById(R.id.otp_layout);
                otpLayout.setVisibility(View.VISIBLE);
            }else{
                // Leading and trailing plus signs are removed so the number goes into the link
                // without them: "+919876543210" becomes "919876543210".
                String modPhone= trim(residentMobile,"+");
                // Date and time use the device's default locale and format style.
                String currentDateTimeString = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
                try {
                    sendWhatsappMessage(modPhone, "<Whatsapp Notification sent via GateDesk>\n\nDear Resident, \n\n We have tried reaching you at this moment. As we have not received any response from you, we have otp-verified your guest's mobile number as +"+countryCodePicker.getSelectedCountryCode()+mobileInput.getText().toString()+" at "+currentDateTimeString+" to allow entry into the campus. If this is not as per expectation please reach out to us immediately.\n\nThanks,\nSecurity Team,\n"+readsSelectedSocietyName(), "sent");
                }catch (Exception e){
                }
                // The screen closes after a verified code whether or not a chat app was found.
                finish();
            }
        }else{
            Toast.makeText(UnkValidateMobileWhenNoResponse.this,"Error Occurred",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the saved society name, or a single space when none is saved.
     */
    public String readsSelectedSocietyName() {
        SharedPreferences sharedPreferences = getSharedPreferences("selected_society_name", 0); // 0 - for private mode
        String strtext;
        if(sharedPreferences.getString("selected_society_name",null)!=null){
            strtext=sharedPreferences.getString("selected_society_name"," ");
        }
        else{
            strtext=" ";
        }
        return strtext;
    }

    /**
     * Strips every repeat of trimBy from both ends: trim("++12+", "+") gives "12". trimBy must not
     * be empty, since every string starts and ends with the empty string.
     */
    public String trim(String toBeTrimmed, String trimBy) {
        while (toBeTrimmed.startsWith(trimBy)) {
            toBeTrimmed = toBeTrimmed.substring(trimBy.length());
        }
        while (toBeTrimmed.endsWith(trimBy)) {
            toBeTrimmed = toBeTrimmed.substring(0,toBeTrimmed.length()-trimBy.length());
        }
        return toBeTrimmed;

    }
}
