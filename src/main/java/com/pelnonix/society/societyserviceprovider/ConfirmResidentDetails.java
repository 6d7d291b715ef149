/*
 * Parses the validation reply from the launching intent once, in onCreate. It then either fills
 * the four detail views or swaps them for the error view. residentName, residentAddress and email
 * are set only on a successful parse. The Next listener is attached only after that parse, so a
 * tap always finds them filled. The society extras are not read here; they are passed on unchanged
 * to the next screen.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/**
 * Shows the resident that service/society/user/validate returned for the email typed on
 * ValidateUserAsResident, so the guard can confirm it is the right person. Next goes on as the
 * dashboard tile chose ("journey"): "add_vehicle" opens AddVehicle, "tag_maid" opens MaidScanner
 * to scan the pass of the helper to tag with this resident. A reply with an "error" shows its
 * message and offers no Next.
 */
public class ConfirmResidentDetails extends AppCompatActivity {

    /**
     * Copied from the launching intent and only forwarded as extras when Next is tapped.
     */
    String societyId = null;
    String societyName = null;
    String journey = null;
    String email = null;
    /**
     * Filled from the reply's data; only the tag_maid path forwards them, as "name" and "address".
     */
    String residentName = null;
    String residentAddress = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_resident_details);

        Intent intent = getIntent();
        societyId = intent.getStringExtra("society_id");
        societyName = intent.getStringExtra("society_name");
        journey = intent.getStringExtra("journey");
        email = intent.getStringExtra("email");
        // A missing or malformed reply makes the JSONObject constructor throw inside the try, so
        // the error view shows "Resident not found".
        String incomingJson = intent.getStringExtra("incoming_json");

        TextView nameView = (TextView) findViewById(R.id.resident_name);
        TextView addressView = (TextView) findViewById(R.id.resident_address);
        TextView mobileView = (TextView) findViewById(R.id.resident_mobile);
        TextView emailView = (TextView) findViewById(R.id.resident_email);
        TextView errorView = (TextView) findViewById(R.id.error_text);
        RelativeLayout nextLayout = (RelativeLayout) findViewById(R.id.rellayout_next);

        try {
            JSONObject reply = new JSONObject(incomingJson);
            if (reply.has("error")) {
                // Thrown as IllegalArgumentException so the catch can tell a message sent by the
                // server from any other failure and show it. An error object without "message"
                // falls back to "Resident not found".
                throw new IllegalArgumentException(reply.getJSONObject("error").optString("message", "Resident not found"));
            }
            JSONObject data = reply.getJSONObject("data");
            // Joined and then trimmed, so a missing lastname leaves no trailing space; with both
            // missing the name is empty.
            residentName = (data.optString("firstname", "") + " " + data.optString("lastname", "")).trim();
            residentAddress = data.optString("address", "");
            // The server's email replaces the typed one only when it is non-empty; an absent or
            // blank field keeps what was typed.
            if (!data.optString("email", "").isEmpty()) {
                email = data.getString("email");
            }

            nameView.setText("Name: " + residentName);
            addressView.setText("Address: " + residentAddress);
            mobileView.setText("Mobile: " + data.optString("mobile", "-"));
            emailView.setText("Email: " + email);
            errorView.setVisibility(View.GONE);
        } catch (Exception e) {
            // Unknown email, a malformed reply or none at all: nothing to confirm.
            String message = e instanceof IllegalArgumentException ? e.getMessage() : "Resident not found";
            nameView.setVisibility(View.GONE);
            addressView.setVisibility(View.GONE);
            mobileView.setVisibility(View.GONE);
            emailView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(message);
            // Hiding Next and returning before the listener is set leaves Back as the only way
            // out.
            nextLayout.setVisibility(View.GONE);
            return;
        }

        nextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent next;
                // Any other journey, including a null one, goes to AddVehicle.
                if ("tag_maid".equals(journey)) {
                    next = new Intent(ConfirmResidentDetails.this, MaidScanner.class);
                    next.putExtra("name", residentName);
                    next.putExtra("address", residentAddress);
                } else {
                    next = new Intent(ConfirmResidentDetails.this, AddVehicle.class);
                }
                next.putExtra("society_id", societyId);
                next.putExtra("society_name", societyName);
                next.putExtra("email", email);
                startActivity(next);
                // finish() drops this screen, so Back from the next screen skips the confirmation.
                finish();
            }
        });
    }
}
