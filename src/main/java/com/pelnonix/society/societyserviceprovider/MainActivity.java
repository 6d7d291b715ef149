/*
 * Sign-in screen that reads the mobile, the password and a role chosen from a fixed list, then
 * posts them through AsyncHttpPost to the URL picked for that role. The reply is handled in
 * processFinish once the request completes. The click handler fills the mobile, password and role
 * fields, and processFinish later writes them to storage and passes them on, so they must be set
 * before the post starts. Any JSON reply without a top-level error object counts as a successful
 * sign-in.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import dmax.dialog.SpotsDialog;

import java.io.FileOutputStream;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Sign-in. Posts mobile, password and role to the role's login path as SplashScreen does; on
 * success stores them in the private file "soc_sp" (mobile[...], password[...], role[...], the
 * format SplashScreen reads) and opens AuthSuccessDashboard. A refused sign-in shows the server's
 * error and stays.
 */
public class MainActivity extends AppCompatActivity implements AsyncResponse {

    /**
     * The order here matches the spinner entries built from this array in onCreate, so the
     * selected position indexes straight back into it.
     */
    static final String[] ROLES = {"security_guard", "sp", "rwa_support", "accounts", "instructor"};
    EditText mobileInput;
    EditText passwordInput;
    Spinner roleSpinner;
    String mobile, password, role;
    /**
     * A new dialog is created for each login attempt and dismissed in processFinish.
     */
    private SpotsDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mobileInput = (EditText) findViewById(R.id.mobile);
        passwordInput = (EditText) findViewById(R.id.password);
        roleSpinner = (Spinner) findViewById(R.id.role);
        roleSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, ROLES));

        RelativeLayout rel_login = (RelativeLayout) findViewById(R.id.rel_login);
        rel_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mobile is trimmed but the password is taken exactly as typed, so spaces
                // inside it are kept.
                mobile = mobileInput.getText().toString().trim();
                password = passwordInput.getText().toString();
                role = ROLES[roleSpinner.getSelectedItemPosition()];
                if (mobile.isEmpty() || password.isEmpty()) {
                    Toast.makeText(MainActivity.this, "Enter mobile and password", Toast.LENGTH_SHORT).show();
                    return;
                }
                String url = "https://api.example/";
                // each role logs in at its own endpoint; "accounts" uses the base URL
                if (role.equals("sp") || role.equals("security_guard") || role.equals("rwa_support"))
                    url += "service/society/sp/login/";
                else if (role.equals("instructor"))
                    url += "service/society/instructor/login/";
                HashMap<String, String> postDataParams = new HashMap<>();
                postDataParams.put("mobile", mobile);
                postDataParams.put("password", password);
                postDataParams.put("role_user", role);
                // The dialog is shown before the request starts and is dismissed only when
                // processFinish runs.
                progress = new SpotsDialog(MainActivity.this, R.style.BallsDialog);
                progress.show();
                progress.setMessage("Authenticating....");
                AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postDataParams);
                // Setting the delegate before execute makes the reply come back to processFinish
                // on this activity.
                asyncHttpPost.delegate = MainActivity.this;
                asyncHttpPost.execute(url);
            }
        });

        TextView forgot = (TextView) findViewById(R.id.forgot_password);
        forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ForgotPassword.class));
            }
        });
    }

    @Override
    public void processFinish(String result) {
        progress.dismiss();
        // A null result is reported as an unreachable server before any parsing is tried.
        if (result == null) {
            Toast.makeText(this, "Could not reach the server", Toast.LENGTH_LONG).show();
            return;
        }
        String error = null;
        try {
            // Only a top-level "error" object marks a refusal, so a reply such as {"data":{...}}
            // counts as success. If the error has no "message", its whole JSON text is shown
            // instead.
            JSONObject errorObject = new JSONObject(result).optJSONObject("error");
            if (errorObject != null)
                error = errorObject.optString("message", errorObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
            // A reply that is not a JSON object, such as an HTML page, ends up here and is shown
            // as an error.
            error = "Unexpected response from server";
        }
        if (error != null) {
            TextView errorText = (TextView) findViewById(R.id.login_error);
            errorText.setText(error);
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return;
        }
        // MODE_PRIVATE overwrites any earlier file, so only the latest sign-in is kept. A write
        // failure is only logged, and the dashboard still opens.
        try (FileOutputStream fos = openFileOutput("soc_sp", MODE_PRIVATE)) {
            fos.write(("mobile[" + mobile + "]\npassword[" + password + "]\nrole[" + role + "]\n").getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(this, AuthSuccessDashboard.class);
        intent.putExtra("role", role);
        intent.putExtra("mobile", mobile);
        // The raw login reply is passed along whole, as text.
        intent.putExtra("incomingJSON", result);
        startActivity(intent);
        // Finishing removes the sign-in screen from the back stack, so Back from the dashboard
        // does not return here.
        finish();
    }
}
