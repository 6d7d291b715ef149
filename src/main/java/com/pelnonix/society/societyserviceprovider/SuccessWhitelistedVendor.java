/*
 * Screen shown after a pre-approved vendor is admitted at the gate. Vendor and resident details
 * come in a serialized HashMap extra, alongside visit id, photo id and base64 picture extras. The
 * floating buttons drive the barrier relay, and the exit card opens a generic barcode scanner with
 * request code 1. A scanned code containing "unknown_v" is posted to the server to link it to the
 * visit. Submit sends the resident a WhatsApp message through SendWhatsappMessage and finishes.
 * pendingAction marks which request is in flight, so processFinish can tell the link reply from
 * any other.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import dmax.dialog.SpotsDialog;

import java.util.HashMap;

public class SuccessWhitelistedVendor extends AppCompatActivity implements AsyncResponse {

    private SpotsDialog progress;

    FloatingActionButton closeButton = null;
    FloatingActionButton openButton = null;

    String vehicleRegistrationNumber = null;
    String guestMobile = null;
    String guestType = null;
    String scanLocation = null;
    String vehicleType = null;
    String vendorName = null;
    String residentMobile = null;
    String photoUuid = null;
    String visitId = null;
    String picBase64 = null;
    /**
     * Set to "link_to_qr" before the link post. processFinish finishes the activity for any other
     * value, including this initial empty string.
     */
    String pendingAction = "";

    ImageView blankImage = null;

    private void closeBarrier(SendCommandToRelay command, View v){

        command.OpenBarrier(SuccessWhitelistedVendor.this, "close");
    }

    private void openBarrier(SendCommandToRelay command, View v){
        command.OpenBarrier(SuccessWhitelistedVendor.this, "open");
    }

    /**
     * Must run after onCreate has found both buttons. One relay sender serves both listeners.
     */
    void setupButtons(){
        final SendCommandToRelay command = new SendCommandToRelay();
        closeButton.setOnClickListener(v -> closeBarrier(command, v));
        openButton.setOnClickListener(v -> openBarrier(command, v));
    }

    /**
     * Shows a progress dialog the user can't cancel, then posts visit_id and qr_code
     * asynchronously with this activity as the delegate. processFinish dismisses the dialog.
     */
    void linkVisitToQr(String qrCode, String visitId){
        HashMap<String, String> postData = new HashMap<String, String>();
        String urlStr = "https://gatewise.example/";
        String url = urlStr + "services/link/visit_id_to_qr";

        progress = new SpotsDialog(this, R.style.BallsDialog);
        progress.show();
        progress.setMessage("Authenticating....");
        progress.setCancelable(false);

        postData.put("visit_id", visitId);
        postData.put("qr_code", qrCode);

        // Set before execute so the reply lands in the link branch of processFinish.
        pendingAction = "link_to_qr";

        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postData);
        asyncHttpPost.delegate = SuccessWhitelistedVendor.this;
        asyncHttpPost.execute(url);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);

        // Only request code 1 comes from the exit-card scan, and any other request code finishes
        // the screen. For code 1, any result other than -2222 is ignored and the screen stays
        // open.
        if(requestCode == 1){
            if(resultCode == -2222){
                String maidQRCode = intent.getStringExtra("qr_code");
                // Codes without the "unknown_v" marker are not linked and give no feedback.
                if(maidQRCode.contains("unknown_v")){
                    linkVisitToQr(maidQRCode, visitId);
                }
            }
        } else {
            finish();
        }

    }

    /**
     * Back does nothing; the screen is left through submit, a reply, or a result with another
     * request code.
     */
    @Override
    public void onBackPressed(){

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success_whitelisted_vendor);

        blankImage = (ImageView) findViewById(R.id.blank_image);
        closeButton = findViewById(R.id.fab_close);
        openButton = findViewById(R.id.fab_open);

        setupButtons();
        
        Intent i = getIntent();
        photoUuid = i.getStringExtra("photo_uuid");
        picBase64 = i.getStringExtra("pic_base64");
        
        // The "data" extra must be present, because the reads below dereference the map directly.
        // A missing key only yields null for that field.
        HashMap<String, String> maidData = (HashMap<String, String>) i.getSerializableExtra("data");

        vehicleRegistrationNumber = maidData.get("vehicle_registration_number");
        guestMobile = maidData.get("guest_mobile");
        guestType  = maidData.get("guest_type");
        String societyId  = maidData.get("society_id");
        scanLocation = maidData.get("scan_location");
        vehicleType = maidData.get("vehicle_type");
        vendorName = maidData.get("vendor_name");
        residentMobile = maidData.get("resident_mobile");
        String residentName = maidData.get("resident_name");
        String residentEmail = maidData.get("email");
        String customerAddress = maidData.get("address");
        visitId = i.getStringExtra("visit_id");





        CardView ensureExitCard = findViewById(R.id.layout_ensure_exit);
        ensureExitCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent scanIntent = new Intent(SuccessWhitelistedVendor.this, BarCodeGeneric.class);
                // Request code 1 routes the scanner's result to the linking branch in
                // onActivityResult.
                startActivityForResult(scanIntent, 1);

            }
        });

        CardView submit = (CardView) findViewById(R.id.button_submit);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SendWhatsappMessage sendWhatsapp = new SendWhatsappMessage();
                // Passes the fields read in onCreate, including picBase64, photoUuid and the blank
                // image view. finish follows as soon as this call returns.
                sendWhatsapp.sendMessageToResident(SuccessWhitelistedVendor.this, "pre_approved_vendor", "PRE_APPROVED_VENDOR", residentMobile,
                        scanLocation, guestType, guestMobile, vehicleRegistrationNumber,visitId ,"NA", vendorName, vehicleType, picBase64, photoUuid, 0,blankImage);

                finish();
            }
        });
    }

    @Override
    public void processFinish(String output){

        // Only a link reply dismisses the dialog. A null output shows "Error", and any other
        // output counts as linked without its content being read.
        if(pendingAction.equals("link_to_qr")){
            progress.dismiss();
            if(output != null){
                Toast.makeText(this, "Linked succesfully", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
            }
        } else {
            finish();
        }


    }

    /**
     * Stored society name, or a single space when none is saved.
     */
    public String readsSelectedSocietyName(){
        SharedPreferences settings =
                getSharedPreferences("selected_society_name",
                        Context.MODE_PRIVATE);
        String fetchedSocietyName = null;
        if(settings.getString("selected_society_name", null)!= null){
            fetchedSocietyName = settings.getString("selected_society_name", " ");
        } else {
            fetchedSocietyName = " ";
        }

        return fetchedSocietyName;
    }

}
