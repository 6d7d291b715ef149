/*
 * Lets the guard record how the phone call to the resident ended after a manual approval. The
 * allow and deny cards post the matching approval state, try to message the resident through
 * WhatsApp with the time and scan location, and close the screen. The give-up card posts
 * no_answer_from_resident, and once the reply arrives in processFinish it opens
 * UnkValidateMobileWhenNoResponse. The call-again card opens UnkCallResident and leaves this
 * screen on the stack. Back presses are ignored, so tapping a card is the only way out.
 */
package com.pelnonix.society.societyserviceprovider;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import dmax.dialog.SpotsDialog;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class UnkVisitFinalResult extends AppCompatActivity implements AsyncResponse {

    /**
     * These fields are copied from the launching intent in onCreate and forwarded as extras to the
     * next screens.
     */
    String residentLandline;
    String residentMobile;
    String preferredContact;
    String visitId;
    String customerEmail;
    String societyId;
    /**
     * processFinish acts only when this is "not_reachable", which the give-up card sets; replies
     * to the allow and deny posts leave it as a space and are ignored.
     */
    String pendingAction = " ";
    private SpotsDialog progress;

    /**
     * With SEND_SMS granted, splits the message into parts and sends them as one multipart SMS,
     * showing any exception's message in a toast. Without the permission, it asks for it on API 23
     * and above with request code 10 and sends nothing on this call; below API 23 it does nothing.
     */
    void sendSms(String phonenumber, String message) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
                == PackageManager.PERMISSION_GRANTED) {

            try {
                SmsManager smgr = SmsManager.getDefault();
                ArrayList<String> multipartMessage = smgr.divideMessage(message); // Your message
                smgr.sendMultipartTextMessage(phonenumber, null, multipartMessage, null, null);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), e.getMessage().toString(),
                        Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            this.requestPermissions(new String[]{Manifest.permission.SEND_SMS}, 10);
    }

    /**
     * Builds a WhatsApp send link with the message URL-encoded as UTF-8 and limits the intent to
     * the WhatsApp package. If no activity resolves, nothing opens; any exception is printed and
     * not rethrown. Callers strip '+' from the number with trim first.
     */
    void sendWhatsApp(String phonenumber, String message, String action) {
        PackageManager packageManager = getPackageManager();
        Intent i = new Intent(Intent.ACTION_VIEW);

        try {
            String url = "https://api.whatsapp.com/send?phone=" + phonenumber + "&text=" + URLEncoder.encode(message,
                    "UTF-8");
            i.setPackage("com.whatsapp");
            i.setData(Uri.parse(url));
            if (i.resolveActivity(packageManager) != null) {
                startActivity(i);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the visit_id from the launching intent with approver "manual" and the given state. The
     * reply reaches processFinish, which acts on it only on the give-up path.
     */
    void updateApprovalState(String approvalState) {
        final String computeURL = "https://society-app.example/" + "services/resident/unknown_visitor/update_status";
        final Intent thisIntent = getIntent();
        String visitId = thisIntent.getStringExtra("visit_id"); // wea re going to update this visit id
        HashMap<String, String> dataToSend = new HashMap<>();
        dataToSend.put("visit_id", visitId);
        dataToSend.put("approver_name", "manual");
        dataToSend.put("approval_state", approvalState); // we are doing it manually
        // setup request
        AsyncHttpPost asyncHttpRequest = new AsyncHttpPost(dataToSend);
        asyncHttpRequest.delegate = UnkVisitFinalResult.this;

        //noinspection unchecked
        asyncHttpRequest.execute(computeURL);

    }

    /**
     * Empty override, so the back key never leaves this screen; the guard must choose one of the
     * cards.
     */
    @Override
    public void onBackPressed() {
        // Not allowed to press back
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unk_visit_final_result);
        Intent intent = getIntent();
        residentLandline = intent.getStringExtra("resident_landline");
        residentMobile = intent.getStringExtra("resident_mobile");
        preferredContact = intent.getStringExtra("preferred_contact_resident");
        visitId = intent.getStringExtra("visit_id");
        customerEmail = intent.getStringExtra("customer_email");
        societyId = intent.getStringExtra("society_id");
        CardView callAgainCard = (CardView) findViewById(R.id.call_again);
        CardView residentDidNotAllowCard = (CardView) findViewById(R.id.resident_did_not_allow);
        CardView residentAllowedCard = (CardView) findViewById(R.id.resident_allowed);
        CardView gaveUpCard = (CardView) findViewById(R.id.gave_up_card);
        // Formatted once when the screen opens, so both messages carry that time rather than the
        // moment a card is tapped.
        String currentDateTimeString = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        residentAllowedCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Notify resident on call approved
                updateApprovalState("approved_on_call");
                // trim strips leading and trailing '+' for the link, e.g. "+15550100" becomes
                // "15550100"; the SMS fallback below uses the unchanged number.
                String residentWhatsAppMobileNumber = trim(residentMobile, "+");
                // The SMS path runs only when an exception escapes sendWhatsApp.
                try {
                    // attemt to send whats app message
                    sendWhatsApp(residentWhatsAppMobileNumber, "<Whatsapp Notification sent via GateMate>" + "\n\n" + "Dear Resident, \n\nWe're glad to inform that on " + currentDateTimeString + ", we have approved the entry of your visitor at '" + readsLocationOfScan() + "'. If this is not as expected, please call back at this number." + "\n\n" + "Regards,\nSecurity Team,\n" + readsSelectedSocietyName(), "sent");
                } catch (Exception ex) {
                    sendSms(residentMobile, "Dear Resident, \n\nWe're glad to inform that on " + currentDateTimeString + ", we have approved the entry of your visitor at '" + readsLocationOfScan() + "'. If this is not as expected, please call back at this number." + "\n\n" + "Regards,\nSecurity Team,\n" + readsSelectedSocietyName());
                }
                // Finishes straight after posting, so this screen does not wait for the server
                // reply to the update.
                finish();

            }
        }); // From here on, further action happens
        gaveUpCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mark the resident as not reachable
                progress = new SpotsDialog(UnkVisitFinalResult.this, R.style.BallsDialog);
                progress.show();
                progress.setCancelable(false);
                String residentWhatsAppMobileNumber = trim(residentMobile, "+");
                updateApprovalState("no_answer_from_resident");
                // Set after the post has been sent; processFinish reads it when the reply comes
                // and moves on to mobile validation.
                pendingAction = "not_reachable";
            }
        }); // From here on, further action happens
        residentDidNotAllowCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Notify resident on call disapproved
                updateApprovalState("disapproved_on_call");
                String residentWhatsAppMobileNumber = trim(residentMobile, "+");
                try {
                    // attemt to send whats app message
                    sendWhatsApp(residentWhatsAppMobileNumber, "<Whatsapp Notification sent via GateMate>" + "\n\n" + "Dear Resident, \n\nBased on our call on " + currentDateTimeString + ", we have disapproved the entry of your visitor at '" + readsLocationOfScan() + "'. If this is not true, please call back at this number." + "\n\n" + "Regards,\nSecurity Team,\n" + readsSelectedSocietyName(), "sent");
                } catch (Exception ex) {
                    sendSms(residentMobile, "Dear Resident, \n\nBased on our call on " + currentDateTimeString + ", we have disapproved the entry of your visitor at '" + readsLocationOfScan() + "'. If this is not true, please call back at this number." + "\n\n" + "Regards,\nSecurity Team,\n" + readsSelectedSocietyName());
                }
                finish();
            }
        }); // From here on, further action happens
        callAgainCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the call screen with the visit and resident extras but no society_id, and
                // does not finish this screen, so returning from it lands here again.
                Intent intent = new Intent(UnkVisitFinalResult.this, UnkCallResident.class);
                intent.putExtra("visit_id", visitId);
                intent.putExtra("resident_mobile", residentMobile);
                intent.putExtra("resident_landline", residentLandline);
                intent.putExtra("preferred_contact_resident", preferredContact);
                intent.putExtra("customer_email", customerEmail);
                startActivity(intent);
            }
        }); // From here on, further action happens


    }

    @Override
    public void processFinish(String jsonPassData) {
        // Ignores the reply's content and forwards all six extras, including society_id, to the
        // mobile validation screen.
        if (pendingAction.equals("not_reachable")) {
            progress.dismiss();
            Intent nextPage = new Intent(this, UnkValidateMobileWhenNoResponse.class);
            nextPage.putExtra("visit_id", visitId);
            nextPage.putExtra("resident_mobile", residentMobile);
            nextPage.putExtra("resident_landline", residentLandline);
            nextPage.putExtra("preferred_contact_resident", preferredContact);
            nextPage.putExtra("customer_email", customerEmail);
            nextPage.putExtra("society_id", societyId);
            startActivity(nextPage);
            finish(); // Finish here
        }
    }

    /**
     * Returns the scan location from its own preferences file, or a single space when none is
     * stored, so the messages never carry "null".
     */
    public String readsLocationOfScan() {
        SharedPreferences sharedPreferences = getSharedPreferences("location_of_scan", 0);
        if (sharedPreferences.getString("location_of_scan", null) != null) {
            return sharedPreferences.getString("location_of_scan", " ");
        }
        return " ";
    }

    /**
     * Same lookup as readsLocationOfScan, for the society name that signs the resident messages.
     */
    public String readsSelectedSocietyName() {
        SharedPreferences sharedPreferences = getSharedPreferences("selected_society_name", 0);
        if (sharedPreferences.getString("selected_society_name", null) != null) {
            return sharedPreferences.getString("selected_society_name", " ");
        }
        return " ";
    }

    /**
     * Strips repeated occurrences at both ends only, e.g. trim("++91+", "+") gives "91";
     * occurrences in the middle are kept.
     */
    public String trim(String inputString, String charRemoval) {
        // Remove leading and trailing occurrences of charRemoval
        while (inputString.startsWith(charRemoval)){
            inputString = inputString.substring(charRemoval.length());
        }
        while (inputString.endsWith(charRemoval)){
            inputString = inputString.substring(0,inputString.length() - charRemoval.length());
        }
        return inputString;
    }
}
