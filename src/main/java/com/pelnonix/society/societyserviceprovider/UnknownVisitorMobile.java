/*
 * First step for an unknown visitor: the guard picks a guest type, can take and verify the
 * visitor's mobile, and is then handed off to UnknownVisResidentSrch. With verification off, Next
 * goes straight on with visitor_mobile set to "NA". With it on, Next shows a blocking dialog and
 * posts the number with the society details through AsyncHttpPost. processFinish then closes the
 * dialog and moves on with the number prefixed by the picked country code.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;

import dmax.dialog.SpotsDialog;

import java.util.HashMap;

public class UnknownVisitorMobile extends AppCompatActivity implements AsyncResponse {

    EditText mobileInput = null;
    TextInputLayout mobileLayout;
    Button nextButton = null;
    String guestType = null;
    String societyId = null;
    CountryCodePicker countryCodePicker;
    String societyName = null;
    String scanType = null;
    /**
     * Tracks the switch and starts false, so until the switch is turned on the mobile field is
     * neither checked nor sent.
     */
    boolean verifyMobile = false;
    /**
     * Created only on the verification path, which is also the only path that sets this activity
     * as delegate, so processFinish finds it set.
     */
    private SpotsDialog progress;

    /**
     * Proceeds on any reply, without examining the response text. The second visitor_mobile put
     * replaces the first, so the next screen gets, for example, "44" and "7000000000" as
     * "+447000000000", whose length over two makes that screen ask for an OTP.
     */
    public void processFinish(String response) {
        progress.dismiss();
        Intent intent = new Intent(this, UnknownVisResidentSrch.class);
        intent.putExtra("society_name",societyName);
        intent.putExtra("society_id",societyId);
        intent.putExtra("guest_type",guestType);
        intent.putExtra("visitor_mobile",mobileInput.getText().toString());
        intent.putExtra("scan_type",scanType);
        intent.putExtra("visitor_mobile", "+" + countryCodePicker.getSelectedCountryCode() + mobileInput.getText().toString());
        startActivity(intent);
        finish();
    }

    /**
     * A type is stored only when its button becomes checked; the last button checked wins.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();
        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.radio_cabs:
                if (checked) {
                    guestType = "cabs";
                }
                break;
            case R.id.radio_private:
                if (checked) {
                    guestType = "private";
                }
                break;
            case R.id.radio_delivery:
                if (checked) {
                    guestType = "delivery";
                }
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unknown_visitor_mobile);

        RadioButton radioCabs = (RadioButton) findViewById(R.id.radio_cabs);
        RadioButton radioPrivate = (RadioButton) findViewById(R.id.radio_private);
        RadioButton radioDelivery = (RadioButton) findViewById(R.id.radio_delivery);
        countryCodePicker = (CountryCodePicker) findViewById(R.id.ccp);
        mobileLayout =(TextInputLayout)findViewById(R.id.mobile_layout);
        mobileInput = (EditText) findViewById(R.id.input_mobile);
        nextButton = (Button)findViewById(R.id.btn_next);
        nextButton.setEnabled(true);
        Intent intent = getIntent();
        societyId = intent.getStringExtra("society_id");
        societyName = intent.getStringExtra("society_name");
        scanType = intent.getStringExtra("scan_type");
        final RelativeLayout mobileNoLayout = (RelativeLayout) findViewById(R.id.mobile_no_layout);

        Switch switchVerifyMobileNo = (Switch) findViewById(R.id.switch_take_guest_mobile);
        switchVerifyMobileNo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if ( isChecked ) {
                    verifyMobile = true;
                    mobileNoLayout.setVisibility(View.VISIBLE);
                } else {
                    verifyMobile = false;
                    mobileNoLayout.setVisibility(View.GONE);
                }
            }
        });
        // Picks up a button already checked in the layout; if none is, guestType stays null until
        // one is clicked, and Next refuses to continue.
        if (radioCabs.isChecked()) {
            guestType = "cabs";
        } else if ( radioPrivate.isChecked() ) {
            guestType = "private";
        } else if ( radioDelivery.isChecked() ) {
            guestType = "delivery";
        }

        mobileInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start,int before, int count) {
                mobileLayout.setError(null);
            }
        });

        nextButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                // Checks stop at the first failure: no guest type, then verification on with an
                // empty number, then verification on with 1 to 9 digits. The length counts only
                // the typed digits, not the country code.
                if ( guestType == null ) {
                    Toast.makeText(UnknownVisitorMobile.this,"Select Guest Type",Toast.LENGTH_SHORT).show();
                    return;
                } else if ( mobileInput.getText().toString().isEmpty() && verifyMobile ) {
                    Toast.makeText(UnknownVisitorMobile.this,"Either switch off mobile verification need or enter guest mobile number",Toast.LENGTH_SHORT).show();
                    return;
                } else if ( verifyMobile && mobileInput.getText().toString().length() > 0 && mobileInput.getText().toString().length() < 10) {
                    mobileLayout.setError("Invalid Mobile No");
                    return;
                }
                // Disabled before leaving or posting, so further taps do nothing while the request
                // runs.
                nextButton.setEnabled(false);
                if ( !verifyMobile ) {
                    Intent intent = new Intent(UnknownVisitorMobile.this, UnknownVisResidentSrch.class);
                    intent.putExtra("society_name", societyName);
                    intent.putExtra("society_id", societyId);
                    intent.putExtra("guest_type", guestType);
                    intent.putExtra("scan_type", scanType);
                    intent.putExtra("visitor_mobile", "NA");
                    startActivity(intent);
                    finish();
                    return;
                }
                // The dialog cannot be cancelled, so the guard waits until processFinish dismisses
                // it.
                progress = new SpotsDialog(UnknownVisitorMobile.this,R.style.BallsDialog);
                progress.show();
                progress.setMessage("Authenticating....");
                progress.setCancelable(false);
                HashMap postData = new HashMap();
                String url = "https://visitor-portal.example/" + "services/karyakarta/unknown_visitor/mobile/verify";
                postData.put("society_id", societyId);
                postData.put("society_name", societyName);
                // Sent in the same "+", country code and number form that processFinish passes on.
                postData.put("visitor_mobile", "+"+countryCodePicker.getSelectedCountryCode()+mobileInput.getText().toString());

                AsyncHttpPost task = new AsyncHttpPost(postData);
                task.delegate = UnknownVisitorMobile.this;
                task.execute(url);
            }
        });
    }
}
