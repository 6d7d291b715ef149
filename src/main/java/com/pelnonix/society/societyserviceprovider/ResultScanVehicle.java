/*
 * Shows a resident vehicle's details and, when a registration number is known, posts the scan to
 * the backend entry-validation service. Details come from the "registration_no", "name" and
 * "address" extras. Only when the registration number is missing or empty are they read from the
 * "output" QR JSON, which also supplies the image and vehicle type. The reply arrives at
 * processFinish, which ignores it.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.util.HashMap;

import org.json.JSONObject;

public class ResultScanVehicle extends AppCompatActivity implements AsyncResponse {

    String registrationNo = null,ownerName = null, address = null;
    String vehicleImageUrl = null;
    String vehicleType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_scan_vehicle);


        TextView regNoText = (TextView) findViewById(R.id.vehicle_no);
        TextView nameText = (TextView) findViewById(R.id.name);
        TextView addressText = (TextView) findViewById(R.id.going_to);
        ImageView imageView = (ImageView) findViewById(R.id.image_vehicle);

        TextView vehicleTypeText = (TextView) findViewById(R.id.type);

        RelativeLayout buttonSubmit = findViewById(R.id.button_submit);

        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Intent intent = getIntent();

        try {

            // Extras take priority: when they carry a registration number, the QR JSON is not
            // parsed, and the image and type stay hidden or empty.
            registrationNo = intent.getStringExtra("registration_no");
            regNoText.setText(registrationNo);

            ownerName = intent.getStringExtra("name");
            nameText.setText(ownerName);

            address = intent.getStringExtra("address");
            addressText.setText(address);

            // Falls back to the QR payload when the extra is null or empty; any missing key shows
            // "Invalid QR code" and keeps the values read so far.
            if (registrationNo == null || registrationNo.isEmpty()) {
                try {
                    String qrCode = intent.getStringExtra("output");

                    JSONObject jsonObject = new JSONObject(qrCode);

                    JSONObject dataObject = jsonObject.getJSONObject("data");

                    registrationNo = dataObject.getString("registration_no");
                    regNoText.setText(registrationNo);

                    ownerName = dataObject.getString("name");
                    nameText.setText(ownerName);

                    address = dataObject.getString("address");
                    addressText.setText(address);

                    vehicleImageUrl = dataObject.getString("vehicle_image");

                    // The image view is shown only on this fallback path, once the vehicle_image
                    // URL has been read.
                    imageView.setVisibility(View.VISIBLE);
                    Glide.with(AppController.getInstance()).load(vehicleImageUrl).into(imageView);

                    vehicleType = dataObject.getString("vehicle_type");
                    vehicleTypeText.setText(vehicleType);
                } catch (Exception e) {
                    Toast.makeText(this, "Invalid QR code", Toast.LENGTH_LONG).show();
                }

            }

            // Blinks the registration number in 16 alternating 600 ms fades, about 9.6 s in all.
            Animation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(600); //You can manage the blinking time with this parameter
            anim.setStartOffset(20);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(15);
            regNoText.startAnimation(anim);

            // Validation is skipped when no registration number was found from either source.
            if (registrationNo != null && !registrationNo.isEmpty()) {
                HashMap<String, String> postDataParams = new HashMap<String, String>();

                String serviceUrl = "https://backend.example/" + "service/resident/vehicle/entry/validate";

                // The request sends the scan context from the intent extras, not the parsed
                // vehicle fields.
                postDataParams.put("society_id", intent.getStringExtra("society_id"));
                postDataParams.put("qr_code", intent.getStringExtra("qr_code"));
                postDataParams.put("scan_location", intent.getStringExtra("scan_location"));
                postDataParams.put("scan_type", intent.getStringExtra("scan_type"));

                AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postDataParams);
                asyncHttpPost.delegate = this;
                asyncHttpPost.execute(serviceUrl);

            }

        } catch (Exception err) {

        }
    }

    @Override
    public void processFinish(String output) {

    }
}
