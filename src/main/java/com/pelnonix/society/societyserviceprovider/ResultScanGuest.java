/*
 * Shows a pre-invited guest's pass, read from a scanned QR payload, and drives the gate barrier.
 * onCreate sends an open command to the relay straight away. It then parses the "output" extra's
 * data object into fields and views, and wires two cards: submit notifies the resident and goes
 * back, and exit starts a second scan. A scan that comes back through onActivityResult is linked
 * to the visit by linkToQr. linkToQr records pendingAction and posts asynchronously, and
 * processFinish reads pendingAction to handle the reply and show or hide the exit card.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ResultScanGuest extends AppCompatActivity implements AsyncResponse {

    /**
     * Parsed from the QR data object in onCreate. They start as empty strings, so a missing
     * optional guest_mobile, or a parse failure part-way, leaves "" rather than null in the
     * resident message.
     */
    String guestName = "", customerName = "", customerAddress = "", vehicleNumber = "", customerEmail = "", customerMobile = "", guestMobile = "";
    private SpotsDialog progress = null;
    ImageView blankImage = null;
    CardView exitLayout = null;
    /**
     * Comes from the "visit_id" extra and is reused as the visit reference in the message, the
     * picture request and the QR link.
     */
    String visitId = null;
    private ArrayList<Object> listOfEmails;
    FloatingActionButton closeFab = null;
    FloatingActionButton openFab = null;
    /**
     * Set just before each asynchronous post so processFinish knows which request the reply
     * belongs to. linkToQr is the only setter here.
     */
    String pendingAction = null;

    /**
     * Must run after closeFab and openFab are found in onCreate, otherwise setOnClickListener is
     * called on null.
     */
    void bindButtons() {

        // One relay sender is shared by both buttons; they differ only in the command string
        // passed to OpenBarrier.
        SendCommandToRelay sendCommandToRelay = new SendCommandToRelay();
        closeFab.setOnClickListener((view) -> {
            closeBarrier(sendCommandToRelay, view);

        });

        openFab.setOnClickListener((view) -> {
            openBarrier(sendCommandToRelay, view);

        });

    }


    private void openBarrier(SendCommandToRelay sendCommandToRelay, View view) {
        sendCommandToRelay.OpenBarrier(this, "open");
    }

    private void closeBarrier(SendCommandToRelay sendCommandToRelay, View view) {
        sendCommandToRelay.OpenBarrier(this, "close");
    }


    /**
     * Posts the visit id and the newly scanned code to the link service behind a non-cancelable
     * progress dialog. The reply comes back to processFinish through the delegate.
     */
    void linkToQr(String qrCode, String visitId) {

        HashMap<String, String> postDataParams = new HashMap<String, String>();

        String serviceUrl = "https://backend.example/" + "services/link/visit_id_to_qr";

        progress = new SpotsDialog(this, R.style.BallsDialog);
        progress.show();
        progress.setMessage("Authenticating....");
        progress.setCancelable(false);


        postDataParams.put("visit_id", visitId);
        postDataParams.put("qr_code", qrCode);


        // Must be set before execute so the callback branch in processFinish matches.
        pendingAction = "link_to_qr";


        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postDataParams);
        asyncHttpPost.delegate = this;
        asyncHttpPost.execute(serviceUrl);


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the startActivityForResult call in the exit card's click handler.
        if (requestCode == 1) {
            // Only a result code of -2222 is treated as a returned scan; any other code, such as a
            // cancelled scan, is ignored.
            if (resultCode == -2222) {
                String scanResult = data.getStringExtra("qr_code");
                // Only codes containing "unknown_v" are linked to the visit; any other scanned
                // content is dropped without feedback.
                if (scanResult.contains("unknown_v")) {
                    linkToQr(scanResult, visitId);

                }
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_scan_guest);

        blankImage = findViewById(R.id.blank_image);

        // The barrier is told to open as soon as the screen is created, before the QR data is
        // parsed or shown.
        SendCommandToRelay sendCommandToRelay = new SendCommandToRelay();
        sendCommandToRelay.OpenBarrier(this, "open");

        closeFab = (FloatingActionButton) findViewById(R.id.fab_close);
        openFab = (FloatingActionButton) findViewById(R.id.fab_open);

        bindButtons();
        Intent intent = getIntent();
        // JSON text of the guest QR, expected to have a "data" object; it is parsed further down.
        String qrCode = intent.getStringExtra("output");
        visitId = intent.getStringExtra("visit_id");

        CardView buttonSubmit = findViewById(R.id.button_submit);
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sends the pre-invited guest notice to the resident's mobile, with the stored
                // scan location and a label built as "<guest> [<vehicle>]", for example "Guest
                // [AB12]".
                SendWhatsappMessage sendWhatsappMessage = new SendWhatsappMessage();
                sendWhatsappMessage.sendMessageToResident(ResultScanGuest.this, "pre_invited_guest", "Pre Invited Guest",
                        customerMobile, readsLocationOfScan(), "private", guestMobile, guestName + " [" + vehicleNumber + "]",
                        visitId, "NA", "NA", "NA", null, visitId, 0, blankImage);

                // Closes the screen right after the message call, so the send does not wait for
                // the user.
                onBackPressed();
            }
        });

        // Tapping this card opens the generic scanner; its result is handled in onActivityResult.
        exitLayout = findViewById(R.id.layout_ensure_exit);

        exitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ResultScanGuest.this, BarCodeGeneric.class);
                startActivityForResult(intent, 1);
            }
        });


        // Each getString throws when its key is missing. The catch then shows a toast and disables
        // submit, while fields already set keep their values.
        try {
            JSONObject jsonObject = new JSONObject(qrCode);
            JSONObject dataObject = jsonObject.getJSONObject("data");

            guestName = dataObject.getString("guest_name");
            TextView nameTextView = findViewById(R.id.name);
            nameTextView.setText(guestName);

            customerName = dataObject.getString("customer_name");
            customerAddress = dataObject.getString("customer_address");
            customerEmail = dataObject.getString("customer_email");
            customerMobile = dataObject.getString("customer_mobile");

            // guest_mobile is optional: a missing key keeps the "" default instead of failing the
            // whole parse.
            try {
                guestMobile = dataObject.getString("guest_mobile");
            } catch (Exception e) {

            }

            vehicleNumber = dataObject.getString("vehicle_number");

            TextView goingToTextView = findViewById(R.id.going_to);

            goingToTextView.setText(customerName + " [" + customerAddress + "]");

            // Holds only the customer's email; the picture request below is given the email
            // directly.
            listOfEmails = new ArrayList<Object>();
            listOfEmails.add(customerEmail);
            // Asks for pictures for this visit, addressed to the customer's email.
            new SendPictureViaController().takePictures(this, customerEmail, visitId);


            vehicleNumber = dataObject.getString("vehicle_number");
            TextView vehicleTextView = findViewById(R.id.vehicle_no);
            vehicleTextView.setText(vehicleNumber);

            // Blinks the vehicle number: each 600 ms fade alternates direction, and a repeat count
            // of 15 gives 16 plays, about 9.6 s after the 20 ms offset.
            Animation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(600); //You can manage the blinking time with this parameter
            anim.setStartOffset(20);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(15);
            vehicleTextView.startAnimation(anim);


        } catch (Exception err) {
            Toast.makeText(this, "Invalid guest QR data", Toast.LENGTH_LONG).show();
            buttonSubmit.setEnabled(false);
        }
    }


    /**
     * Dismisses the dialog that linkToQr created, so this callback relies on linkToQr having run
     * first.
     */
    @Override
    public void processFinish(String output) {

        progress.dismiss();

        if (pendingAction.equals("link_to_qr")) {

            // Any non-null reply counts as success and hides the exit card. A null reply shows the
            // error and keeps the card visible so the user can scan again.
            if (output != null) {
                Toast toast = Toast.makeText(this, "Linking Successful", Toast.LENGTH_SHORT);
                toast.show();
                exitLayout.setVisibility(View.GONE);

            } else {
                Toast toast = Toast.makeText(this, "Error", Toast.LENGTH_SHORT);
                toast.show();
                exitLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the stored "scan_type" value, or a single space when nothing has been saved, never
     * null.
     */
    public String readScanType() {
        SharedPreferences settings = this.getSharedPreferences("scan_type", Context.MODE_PRIVATE);

        String defaultValue = " ";

        if (settings.getString("scan_type", null) == null) {
            String scanType = " ";
            return scanType;
        } else {
            String scanType = settings.getString("scan_type", defaultValue);
            return scanType;
        }

    }

    /**
     * Same pattern as readScanType for the "location_of_scan" preference. The value feeds the
     * resident message, and a single space is sent when it is unset.
     */
    public String readsLocationOfScan() {
        SharedPreferences settings = this.getSharedPreferences("location_of_scan", Context.MODE_PRIVATE);

        String defaultValue = " ";

        if (settings.getString("location_of_scan", null) == null) {
            String locationOfScan = " ";
            return locationOfScan;
        } else {
            String locationOfScan = settings.getString("location_of_scan", defaultValue);
            return locationOfScan;
        }

    }
}
