/*
 * Asks for a resident's email address, checks its format, and sends it with the society id to the
 * server for validation. The form shows an error when the field loses focus, or when submit is
 * tapped, with an empty or malformed address, and it clears that error while the user types. A
 * non-null reply is forwarded to ConfirmResidentDetails together with the society name, id,
 * journey and email, and this screen closes; a null reply shows an error in place.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import dmax.dialog.SpotsDialog;

import java.util.HashMap;

public class ValidateUserAsResident extends AppCompatActivity implements AsyncResponse {
    private SpotsDialog progress;
    RelativeLayout nextLayout = null;
    TextInputLayout emailLayout = null;
    EditText emailInput = null;
    String societyName = null;
    /**
     * Society name, id and journey come from the launching intent and are passed on unchanged to
     * the next screen.
     */
    String societyId = null;
    String journey = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validate_user_as_resident);

        nextLayout= (RelativeLayout) findViewById(R.id.rellayout_next);
        emailInput = (EditText) findViewById(R.id.customer_email);
        emailLayout= (TextInputLayout) findViewById(R.id.email_layout);

        Intent incoming = getIntent();
        incoming.getStringExtra("role");
        societyName = incoming.getStringExtra("society_name");
        societyId = incoming.getStringExtra("society_id");
        journey = incoming.getStringExtra("journey");

        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears any previous error as soon as the text changes, so a stale message does
                // not stay while the user corrects it.
                emailLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Checked only on losing focus, so the error does not appear while the user is
                // still typing.
                if (!emailInput.hasFocus()) {
                    if(emailInput.getText().toString().isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(emailInput.getText().toString()).matches())
                        emailLayout.setError("Enter valid Resident's Email");
                }
            }
        });

        nextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the focus check: empty text, or a string that
                // Patterns.EMAIL_ADDRESS rejects, blocks the request.
                if(emailInput.getText().toString().isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(emailInput.getText().toString()).matches())
                    emailLayout.setError("Enter valid Resident's Email");
                else {
                    emailLayout.setError(null);
                    // Non-cancelable spinner that stays up until processFinish dismisses it.
                    progress = new SpotsDialog(ValidateUserAsResident.this, R.style.BallsDialog);
                    progress.show();
                    progress.setCancelable(false);
                    HashMap<String, String> networkCredentials = new HashMap<String, String>();

                    String server_url_to_connect = "https://society-services.example/" + "service/society/user/validate";

                    networkCredentials.put("society_id", societyId);
                    networkCredentials.put("customer_email", emailInput.getText().toString());
                    AsyncHttpPost asyncHttpPost = new AsyncHttpPost(networkCredentials);
                    asyncHttpPost.delegate = ValidateUserAsResident.this;
                    asyncHttpPost.execute(server_url_to_connect);
                }
            }
        });
    }

    /**
     * Called with the server reply, where null means the request failed. On success the raw reply
     * goes on as "incoming_json", and finish removes this screen from the back stack.
     */
    @Override
    public void processFinish(String output) {
        progress.dismiss();
        if(output!=null) {
            Intent intent = new Intent(ValidateUserAsResident.this, ConfirmResidentDetails.class);
            intent.putExtra("society_name", societyName);
            intent.putExtra("society_id", societyId);
            intent.putExtra("journey", journey);
            intent.putExtra("incoming_json", output);
            intent.putExtra("email", emailInput.getText().toString());
            startActivity(intent);
            finish();
        }else {
            emailLayout.setError("Your request cannot be processed at the moment");
        }
    }
}
