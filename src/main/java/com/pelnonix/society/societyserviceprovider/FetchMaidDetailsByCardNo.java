/*
 * The Next tap checks the number locally, shows a progress dialog and posts society_id and card_no
 * through AsyncHttpPost. processFinish is the callback for that post, since this activity is set
 * as its delegate. processFinish dismisses the dialog first and then either shows an error and
 * stays, or starts AddPVProof. cardNo carries the number from the tap to the reply, so the error
 * text and the extras name the number that was sent. This activity is not finished after
 * AddPVProof starts.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import dmax.dialog.SpotsDialog;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Start of the police verification upload: reads a helper's card number, fetches that helper and
 * opens AddPVProof with the whole reply as "incoming_data" (its "data" holds maid_name,
 * maid_address and, once uploaded, maid_pv_url). ResultPVUpload restarts here.
 */
public class FetchMaidDetailsByCardNo extends AppCompatActivity implements AsyncResponse {

    /**
     * Created on each Next tap and dismissed in processFinish; made non-cancelable, so Back cannot
     * close it while the request runs.
     */
    private SpotsDialog progress;
    TextInputLayout cardNoLayout = null;
    EditText cardNoInput = null;
    String societyId = null;
    String societyName = null;
    /**
     * Set on the tap before the request is sent, and read again when the reply arrives.
     */
    String cardNo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fetch_maid_details_by_card_no);

        cardNoLayout = (TextInputLayout) findViewById(R.id.card_no_layout);
        cardNoInput = (EditText) findViewById(R.id.card_no);

        Intent intent = getIntent();
        societyId = intent.getStringExtra("society_id");
        societyName = intent.getStringExtra("society_name");

        cardNoInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the previous error from the field.
                cardNoLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        RelativeLayout nextLayout = (RelativeLayout) findViewById(R.id.rellayout_next);
        nextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardNo = cardNoInput.getText().toString().trim();
                // Only digits are accepted after trimming: " 123 " is sent as "123", while "12a"
                // or an empty field is rejected with no request.
                if (cardNo.isEmpty() || !cardNo.matches("[0-9]+")) {
                    cardNoLayout.setError("Enter valid Card No. of the helper");
                    return;
                }
                progress = new SpotsDialog(FetchMaidDetailsByCardNo.this, R.style.BallsDialog);
                progress.show();
                progress.setCancelable(false);

                HashMap<String, String> postData = new HashMap<String, String>();
                // The same endpoint as FetchCardNo, but read the other way round: here a named
                // helper must exist.
                String url = "https://api.example/" + "service/society/maid/details/by_card_no";
                postData.put("society_id", societyId);
                postData.put("card_no", cardNo);

                AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postData);
                asyncHttpPost.delegate = FetchMaidDetailsByCardNo.this;
                asyncHttpPost.execute(url);
            }
        });
    }

    @Override
    public void processFinish(String output) {
        progress.dismiss();
        // A null output gets the generic toast, and the screen stays so Next can be tapped again.
        if (output == null) {
            Toast.makeText(this, "Your request cannot be processed at the moment", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject reply = new JSONObject(output);
            // A PV document can only be added to a helper whose details are registered.
            JSONObject data = reply.optJSONObject("data");
            // A missing data object and an absent or empty maid_name are treated alike, so no
            // screen opens for an unregistered card.
            if (data == null || data.optString("maid_name", "").isEmpty()) {
                cardNoLayout.setError("No helper is registered with Card No. " + cardNo);
                return;
            }
        } catch (Exception e) {
            // Output that is not JSON gets the same toast as a null reply.
            Toast.makeText(this, "Your request cannot be processed at the moment", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(FetchMaidDetailsByCardNo.this, AddPVProof.class);
        intent.putExtra("society_id", societyId);
        intent.putExtra("society_name", societyName);
        intent.putExtra("card_no", cardNo);
        // The raw reply text is passed on rather than the parsed object, so AddPVProof parses it
        // again.
        intent.putExtra("incoming_data", output);
        startActivity(intent);
    }
}
