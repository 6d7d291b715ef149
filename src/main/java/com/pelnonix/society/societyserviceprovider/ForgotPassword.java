/*
 * Asks for a 10-character mobile number, posts it to the forgot-password endpoint, and switches to
 * a success message when the response's data field equals "success". Errors appear on the
 * TextInputLayout: each edit clears them, focus leaving the field with the wrong length sets one,
 * and an invalid submit sets one. processFinish, called through the AsyncResponse delegate,
 * dismisses the progress dialog and then either hides the input and submit button or shows a
 * generic error with the input visible.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import dmax.dialog.SpotsDialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassword extends AppCompatActivity implements AsyncResponse {

    /**
     * Holds the mobile field and its error text; it is hidden only after a successful response.
     */
    TextInputLayout mobileLayout = null;
    EditText mobileInput = null;
    RelativeLayout successLayout;
    private SpotsDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_password);

        successLayout = (RelativeLayout)findViewById(R.id.rel_success_message);
        successLayout.setVisibility(View.GONE);

        mobileLayout = (TextInputLayout) findViewById(R.id.outer_text_layout);
        mobileLayout.setVisibility(View.VISIBLE);

        mobileInput = (EditText)findViewById(R.id.mobile);

        mobileInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears any error as soon as the text changes, so a stale message does not stay
                // while the user corrects the number.
                mobileLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mobileInput.setOnFocusChangeListener(new View.OnFocusChangeListener(){

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The layout's hasFocus is true while the input inside it is focused, so the error
                // appears only once focus has moved elsewhere. The length counts characters, not
                // digits.
                if(!mobileLayout.hasFocus() && (mobileInput.getText().toString().isEmpty() || mobileInput.getText().length()!=10)) {
                    mobileLayout.setError("Invalid Mobile No.");
                }
            }
        });

        RelativeLayout rel_submit = (RelativeLayout) findViewById(R.id.rel_submit);

        rel_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This is the same rule as the focus check: exactly 10 characters, whatever their
                // content.
                if(!mobileInput.getText().toString().isEmpty() && mobileInput.getText().length()==10)
                {
                    mobileLayout.setError(null);

                    progress = new SpotsDialog(ForgotPassword.this, R.style.BallsDialog);
                    progress.show();

                    HashMap<String, String> data = new HashMap<String,String>();
                    String urlString = "https://app.example/"
                            + "service/society/sp/forgot_passwd";

                    // The mobile number is the only value sent.
                    data.put("mobile", mobileInput.getText().toString());

                    AsyncHttpPost asyncHttpPost = new AsyncHttpPost(data);

                    asyncHttpPost.delegate = ForgotPassword.this;

                    asyncHttpPost.execute(urlString);
                }
                else
                {
                    mobileLayout.setError("Invalid Mobile No.");
                }
            }
        });
    }

    @Override
    public void processFinish(String output) {

        // Dismisses the dialog shown on submit, before the response is examined.
        progress.dismiss();

        if(output != null)
        {
            try{
                JSONObject jsonObject = new JSONObject(output);

                // getString throws JSONException when data is missing, and that lands in the same
                // generic error handling below.
                String result = jsonObject.getString("data");

                if(result.equals("success"))
                {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden, whatever its current state, because the success
                    // message has no input field.
                    inputMethodManager.hideSoftInputFromWindow(mobileInput.getWindowToken(), 0);

                    // On success both the input and the submit button are hidden, so the request
                    // cannot be sent again from this screen.
                    mobileLayout.setVisibility(View.GONE);
                    successLayout.setVisibility(View.VISIBLE);

                    RelativeLayout rel_submit = (RelativeLayout) findViewById(R.id.rel_submit);
                    rel_submit.setVisibility(View.GONE);
                }
                else
                {
                    // Any data value other than "success" shows a generic error and keeps the
                    // input visible for another try.
                    mobileLayout.setError("An error occurred in processing your request ");
                    mobileLayout.setVisibility(View.VISIBLE);
                    successLayout.setVisibility(View.GONE);
                }
            }
            catch (JSONException e)
            {
                mobileLayout.setError("An error occurred in processing your request ");
                mobileLayout.setVisibility(View.VISIBLE);
                successLayout.setVisibility(View.GONE);
            }
        }
        else
        {
            // A null output is handled the same way as a failed response.
            mobileLayout.setError("An error occurred in processing your request ");
            mobileLayout.setVisibility(View.VISIBLE);
            successLayout.setVisibility(View.GONE);
        }
    }
}
