/*
 * Shows a unit's details from a JSON response passed in the "output" extra, then forwards to meter
 * capture. onCreate parses the "data" object, fills the name, unit number, address and previous
 * reading, and loads the previous reading photo with Glide. The submit card passes the ids and
 * previousReading to V2CaptureMeterReading and finishes. A parse failure is swallowed, leaving the
 * views empty and previousReading null, which makes the capture screen hide its reading inputs.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;

import org.json.JSONObject;

public class V2CommercialDtlsShow extends AppCompatActivity {

    String entityId=null;
    String societyId=null;

    /**
     * Assigned only if parsing reaches that key; forwarded as previous_meter_reading, where null
     * or "-" turns off reading capture.
     */
    String previousReading=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v2_commercial_dtls_show);

        Intent intent = getIntent();
        societyId=intent.getStringExtra("society_id");
        entityId=intent.getStringExtra("entity_id");
        String output=intent.getStringExtra("output");

        // A missing key or malformed text throws, skipping every view update below; the catch
        // block shows nothing.
        try {
            JSONObject responseObj = new JSONObject(output);
            JSONObject dataObj = responseObj.getJSONObject("data");
            // Unused fields are still read so that a missing key aborts the display
            dataObj.getString("project_name");
            dataObj.getString("unit_type");
            String name =dataObj.getString("name");

            String unitNumber =dataObj.getString("unit_number");
            String unitAddress =dataObj.getString("address");
            dataObj.getString("contact_number");
            dataObj.getString("email");

            dataObj.getString("previous_reading_type");
            // getString also converts non-string values, so a numeric 120 arrives as "120".
            previousReading =dataObj.getString("previous_reading");
            String previousReadingImgUrl =dataObj.getString("previous_reading_image");
            dataObj.getString("previous_reading_date");

            TextView name2 = findViewById(R.id.name);
            TextView unitNo = findViewById(R.id.unit_no);
            TextView address = findViewById(R.id.address);
            TextView prevReading = findViewById(R.id.previous_meter_reading);

            ImageView prevReadingImg = findViewById(R.id.previous_meter_reading_image);

            name2.setText(name);
            unitNo.setText(unitNumber);
            address.setText(unitAddress);
            prevReading.setText("Previous Water Reading: "+previousReading);

            // Glide fetches the image in the background and sets it on the view when ready.
            Glide.with(this)
                    .load(previousReadingImgUrl)
                    .into(prevReadingImg);



        }catch (Exception e){

        }

        CardView card_view1 = findViewById(R.id.card_view_submit);
        card_view1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ids are passed through unchanged; the capture screen needs them for its bill
                // request.
                Intent intent = new Intent(V2CommercialDtlsShow.this, V2CaptureMeterReading.class);
                intent.putExtra("society_id",societyId);
                intent.putExtra("entity_id",entityId);
                intent.putExtra("previous_meter_reading",previousReading);
                startActivity(intent);
                finish();
            }
        });
    }
}
