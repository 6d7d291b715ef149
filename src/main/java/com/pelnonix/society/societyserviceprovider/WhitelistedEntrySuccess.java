/*
 * Confirms a whitelisted visitor's entry. On first creation it posts the visit details from the
 * launching Intent to visitor_entry_new with approval_state whitelisted_approved, and shows the
 * tagged resident, address and last visit time. When the stored ensure_exit setting is ENABLED, a
 * card opens BarCodeGeneric for a result, and a returned code containing unknown_v is linked to
 * this visit through a second POST. Both posts use AsyncHttpPost with this activity as delegate,
 * and requestType lets processFinish act only on the link reply. Two floating buttons send open
 * and close commands to a barrier relay.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import dmax.dialog.SpotsDialog;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

public class WhitelistedEntrySuccess extends AppCompatActivity implements AsyncResponse {
    String visitId = "";
    String requestType = "";
    /**
     * Created and shown only in linkQrToVisit; processFinish dismisses it only for the link reply,
     * the one case where it exists.
     */
    private SpotsDialog progress;
    FloatingActionButton closeButton = null;
    FloatingActionButton openButton = null;

    private void closeBarrier(SendCommandToRelay sendCommandToRelay, View view)
    {
        // Both buttons call OpenBarrier; the string argument alone picks the direction.
        sendCommandToRelay.OpenBarrier(this, "close");
    }
    private void openBarrier(SendCommandToRelay sendCommandToRelay, View view)
    {
        sendCommandToRelay.OpenBarrier(this, "open");
    }


    void setupRelayButtons()
    {
        // A single relay instance is shared by both button listeners.
        SendCommandToRelay sendCommandToRelay = new SendCommandToRelay();
        closeButton.setOnClickListener((View view) -> {
            closeBarrier(sendCommandToRelay, view);
        });
        openButton.setOnClickListener((View view) -> {
            openBarrier(sendCommandToRelay, view);
        });
    }

    void linkQrToVisit(String qrCode, String visitId){
        HashMap<String, String> myData = new HashMap<String, String>();
        String baseUrl = "https://gate-portal.example/";

        String myUrl = baseUrl + "services/link/visit_id_to_qr";

        progress = new SpotsDialog(this, R.style.BallsDialog);
        progress.show();
        progress.setMessage("Authenticating....");
        // Not cancelable, so the dialog stays until processFinish dismisses it.
        progress.setCancelable(false);

        myData.put("visit_id", visitId);
        myData.put("qr_code", qrCode);

        // Must be set before execute so the reply, whenever it arrives, is recognised as the link
        // result.
        requestType = "link_to_qr";

        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(myData);
        asyncHttpPost.delegate = this;
        asyncHttpPost.execute(myUrl);
    }

    /**
     * Re-reads the extras from the Intent and posts them as form fields; requestType is left
     * unchanged, so while it is still empty processFinish ignores this reply.
     */
    void submitVisitorEntry() {
        Intent i = getIntent();
        String customerName = i.getStringExtra("customer_name");
        String customerAddress = i.getStringExtra("customer_address");
        i.getStringExtra("last_visited_on");
        String customerEmail = i.getStringExtra("customer_email");
        String vehicleRegistrationNumber = i.getStringExtra("vehicle_registration_number");
        String guestType = i.getStringExtra("guest_type");
        String societyId = i.getStringExtra("society_id");
        String vehicleType = i.getStringExtra("vehicle_type");
        String customerNumber = i.getStringExtra("customer_mobile");
        String scanType = i.getStringExtra("scan_type");
        String scanLocation = i.getStringExtra("scan_location");



        HashMap<String, String> myData = new HashMap<String, String>();
        String baseUrl = "https://gate-portal.example/";

        String myUrl = baseUrl + "services/karyakarta/visitor_entry_new";

        myData.put("visit_id", visitId);
        myData.put("email", customerEmail);
        myData.put("address", customerAddress);
        myData.put("vehicle_registration_number", vehicleRegistrationNumber);
        myData.put("guest_type", guestType);
        myData.put("society_id", societyId);
        myData.put("scan_location", scanLocation);
        myData.put("scan_type", scanType);
        myData.put("vehicle_type", vehicleType);
        // The customer mobile and name extras are sent as the resident's mobile and name.
        myData.put("resident_mobile", customerNumber);
        myData.put("resident_name", customerName);

        myData.put("approval_state", "whitelisted_approved");

        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(myData);
        asyncHttpPost.delegate = this;
        asyncHttpPost.execute(myUrl);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from the exit card; any other request code closes the screen.
        if (requestCode == 1) {
            // Only result code -2222 carries a qr_code extra to read; for request 1 other result
            // codes leave the screen open.
            if (resultCode == -2222) {
                String qrCode = data.getStringExtra("qr_code");
                // Only codes containing unknown_v are linked to the visit; other codes are ignored
                // and the screen stays open.
                if(qrCode.contains("unknown_v")) {
                    linkQrToVisit(qrCode, visitId);
                }
            }
        }
        else
        {
            finish();
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whitelisted_entry_success);

        closeButton = (FloatingActionButton) findViewById(R.id.fab_close);
        openButton = (FloatingActionButton) findViewById(R.id.fab_open);
        setupRelayButtons();

        Intent i = getIntent();
        String customerName = i.getStringExtra("customer_name");
        String customerAddress = i.getStringExtra("customer_address");
        String lastVisitDate = i.getStringExtra("last_visited_on");
        i.getStringExtra("customer_email");
        i.getStringExtra("vehicle_registration_number");
        i.getStringExtra("guest_type");
        i.getStringExtra("society_id");
        i.getStringExtra("vehicle_type");
        i.getStringExtra("customer_mobile");
        i.getStringExtra("scan_type");
        i.getStringExtra("scan_location");
        i.getStringExtra("photo_uuid");
        // The same visit id is used by the entry post and by any later QR link.
        visitId =  i.getStringExtra("visit_id_this");

        // Runs only on first creation, so a recreated activity does not post the entry again.
        if (savedInstanceState == null) {
            submitVisitorEntry();
        }

        TextView tag_resident = (TextView)findViewById(R.id.tagged_resident_value);
        tag_resident.setText(customerName);

        TextView tag_address = (TextView)findViewById(R.id.tagged_resident_address_value);
        tag_address.setText(customerAddress);

        TextView last_visit_date = (TextView)findViewById(R.id.last_visited_value);
        // Expects a UTC timestamp with one fractional-second field and a literal Z, parsed in GMT
        // and shown through toLocaleString in the device's default zone with a trailing newline.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            // If parsing fails, including on a null extra, the exception is caught and the raw
            // string is shown unchanged.
            lastVisitDate = sdf.parse(lastVisitDate).toLocaleString() + "\n";
        } catch (Exception e) { e.printStackTrace(); }
        last_visit_date.setText(lastVisitDate);

        RelativeLayout okLayout = findViewById(R.id.ok_layout);
        okLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 finish();
            }
        });

        CardView exitLayout = findViewById(R.id.layout_ensure_exit);
        // readEnsureExit returns a single space when the setting is unset, so equals here never
        // meets null.
        if(readEnsureExit().equals("ENABLED")) {
            exitLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            exitLayout.setVisibility(View.GONE);
            // The screen closes at once, but the entry post started above has already been sent.
            finish();
        }
        exitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(WhitelistedEntrySuccess.this, BarCodeGeneric.class);
                // Request code 1 is the value onActivityResult checks for.
                startActivityForResult(i, 1);
            }
        });

    }


    @Override
    public void processFinish(String result) {
        // Only the QR link reply is handled; a null result shows an error and keeps the screen
        // open so the scan can be retried.
        if(requestType.equals("link_to_qr")) {
            progress.dismiss();
            if (result != null ) {

                Toast.makeText(this, "Linked succesfully", Toast.LENGTH_SHORT).show();
                finish();
            }
            else
            {

                Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns the stored ensure_exit string, or a single space when none is stored, so callers can
     * compare it without a null check.
     */
    public String readEnsureExit()
    {
        SharedPreferences sharedPref = getSharedPreferences(
                "ensure_exit", MODE_PRIVATE);
        String status = " ";
        if(sharedPref.getString("ensure_exit", null) != null)
        {
            status = sharedPref.getString("ensure_exit", " ");
        }
        return status;
    }

}
