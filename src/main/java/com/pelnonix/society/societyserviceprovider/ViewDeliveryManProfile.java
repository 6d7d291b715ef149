/*
 * Shows a delivery person's photo, brand and mobile number taken from the launching Intent. All
 * extras are copied into fields in onCreate so the submit card's click listener can use them
 * later. On that tap it forwards them, together with society, vehicle and scan details, to
 * ResidentSearchQuick, resets the stored call count to zero, and finishes so Back does not return
 * to this screen.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;

public class ViewDeliveryManProfile extends AppCompatActivity {
    /**
     * Each field stays null when the launching Intent lacks that extra, and is then forwarded as
     * null.
     */
    String mobile = null;
    String photoUrl = null;
    String vehicleRegistrationNumber = null;
    String brand = null;
    String societyId = null;
    String vehicleType = null;
    String guestType = null;
    String scanType = null;
    String scanLocation = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_delivery_man_profile);

        Intent i = getIntent();
        mobile = i.getStringExtra("mobile");
        photoUrl = i.getStringExtra("photo_url");
        vehicleRegistrationNumber = i.getStringExtra("vehicle_registration_number");
        brand = i.getStringExtra("brand");
        societyId = i.getStringExtra("society_id");
        vehicleType = i.getStringExtra("vehicle_type");
        guestType = i.getStringExtra("guest_type");
        scanType = i.getStringExtra("scan_type");
        scanLocation = i.getStringExtra("scan_location");
        ImageView imageView2 = (ImageView) findViewById(R.id.my_image);
        // The image is loaded asynchronously with the context from AppController.getInstance(),
        // not this activity.
        Glide.with(AppController.getInstance()).load(photoUrl).into(imageView2);

        TextView brandName = findViewById(R.id.brand_name);
        TextView mobileView = findViewById(R.id.mobile);
        brandName.setText(brand);
        mobileView.setText(mobile);

        CardView submitButton = (CardView) findViewById(R.id.card_view_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent1 = new Intent(ViewDeliveryManProfile.this, ResidentSearchQuick.class);
                intent1.putExtra("society_id", societyId);
                intent1.putExtra("vehicle_type", vehicleType);
                intent1.putExtra("guest_type", guestType);
                intent1.putExtra("brand", brand);
                // The incoming "mobile" extra is passed on under the key guest_mobile_number.
                intent1.putExtra("guest_mobile_number", mobile);
                intent1.putExtra("vehicle_registration_number", vehicleRegistrationNumber);
                intent1.putExtra("scan_type", scanType);
                intent1.putExtra("scan_location", scanLocation);
                // Always "yes" here, since this screen only runs with a profile to show.
                intent1.putExtra("profile_exists", "yes");
                // The counter is reset before the next screen starts.
                writecountofCall(0);
                startActivity(intent1);
                finish();
            }
        });
    }
    /**
     * Stores value under key call_count in the private preferences file of the same name; commit
     * writes synchronously and its boolean result is ignored.
     */
    public void writecountofCall(int value)
    {
        SharedPreferences sharedPreferences = getSharedPreferences("call_count",MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt("call_count",value);
        editor.commit();
    }
}
