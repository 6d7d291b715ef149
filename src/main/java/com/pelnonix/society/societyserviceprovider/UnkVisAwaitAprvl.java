/*
 * Shows a 60-second wait while an unknown visitor's entry awaits the resident's approval, polling
 * the server at fixed remaining seconds. Each status poll and the manual-approval request posts
 * through AsyncHttpPost with this activity as delegate. Every reply therefore arrives in
 * processFinish, which reads lastAction to tell which request answered. An "approved" state turns
 * the screen green. A refusal, an error, or "unapproved" after the time is over turns it red with
 * call buttons chosen from the preferred contact; pressing one approves manually, dials the
 * resident and passes all intent extras on to UnkVisitFinalResult.
 */
package com.pelnonix.society.societyserviceprovider;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnonix.society.societyserviceprovider.permissive.PermissionsGrantedListener;
import com.pelnonix.society.societyserviceprovider.permissive.PermissionsRefusedListener;
import com.pelnonix.society.societyserviceprovider.permissive.Permissive;

import dmax.dialog.SpotsDialog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnkVisAwaitAprvl extends AppCompatActivity implements AsyncResponse {
    /**
     * Created and started in onCreate; cancelled when a result screen is shown, in onFinish and in
     * onDestroy, so that no further status polls are posted after that point.
     */
    CountDownTimer countDownTimer;
    private boolean scan_successful = false;
    private SpotsDialog progress; // Progress Indicator
    private boolean onBackPressed = false;
    TextView timerText; // Displays Remaining time and final result
    ImageView successImage; // Thumbs up image
    ImageView failImage;
    RelativeLayout okButton, callNowButton;
    /**
     * Set to "check_status" by checkStatus or "manual_entry" by approveManually; processFinish
     * branches on it to decide how to read the reply.
     */
    String lastAction;  // notifies the last action
    RelativeLayout mainLayout;
    /**
     * Set only at the tick with 1 s left or in onFinish; until then an "unapproved" reply is
     * ignored, and afterwards it counts as a failure.
     */
    private boolean timecomplete = false; // mark when the waiting time for approval is over
    /**
     * Set by the call button listeners; processFinish dials the landline only when this is
     * "Landline", and any other value dials the mobile number.
     */
    String contactMode = "NA"; // pass landline or mobile

    /**
     * Switches the screen to the red failure state and picks the call buttons from the
     * preferred_contact_resident extra. The mobile call button is always shown. "NA" hides both
     * landline buttons, "Landline" shows only the preferred-landline button, and any other value
     * shows the unpreferred landline button beside the mobile one.
     */
    void showFailure() {
        // Notify that a error occured
        countDownTimer.cancel();
        // Stopping the timer first means no later tick can post another poll whose reply would
        // redraw this state.
        TextView textView = (TextView) findViewById(R.id.messageedittext);
        textView.setText("Authorisation cannot be done.");
        textView.setTextColor(getResources().getColor(R.color.white));
        timerText.setVisibility(View.GONE); // hide the timer
        okButton.setVisibility(View.GONE);
        callNowButton.setVisibility(View.VISIBLE);
        successImage.setVisibility(View.GONE);
        mainLayout.setBackgroundColor(getResources().getColor(R.color.red_700));
        Intent intent = getIntent();
        String residentLandline = intent.getStringExtra("resident_landline");
        String preferredContact = intent.getStringExtra("preferred_contact_resident");
        if (preferredContact.equals("NA")){
            // we have no option other than mobile
            RelativeLayout callLandline = (RelativeLayout) findViewById(R.id.call_landline_unpreffered);
            callLandline.setVisibility(View.GONE);
        }
        else {
            if (preferredContact.equals("Landline")){
                // Landline
                RelativeLayout callLandline = (RelativeLayout) findViewById(R.id.call_landline_unpreffered);
                callLandline.setVisibility(View.GONE);
                RelativeLayout callPreferredLandline = (RelativeLayout) findViewById(R.id.call_now_button_landline_preffered);
                callPreferredLandline.setVisibility(View.VISIBLE);
                // Returning here skips the hiding of the preferred-landline button at the end,
                // which would otherwise undo the line above.
                return;
            }
            else {

                RelativeLayout callLandline = (RelativeLayout) findViewById(R.id.call_landline_unpreffered);
                callLandline.setVisibility(View.VISIBLE);
            }

        }
        // Reached for "NA" and for any value other than "Landline", so the preferred-landline
        // button stays hidden in both cases.
        RelativeLayout cPreferredLandline = (RelativeLayout) findViewById(R.id.call_now_button_landline_preffered);
        cPreferredLandline.setVisibility(View.GONE);
        return;

    }

    /**
     * Posts only the visit_id; the reply is read in the check_status branch of processFinish.
     * Called from the timer on each scheduled tick and once more from onFinish.
     */
    void checkStatus() {
        // call visitor API to know whether the visitor has been approved, disapproved etc
        final String computeURL = "https://society-app.example/" + "services/karyakarta/approval/status";
        Intent intent = getIntent();
        String residentMobile = intent.getStringExtra("resident_mobile");
        String visitId = intent.getStringExtra("visit_id");
        HashMap<String, String> dataToSend = new HashMap<>();

        dataToSend.put("visit_id", visitId);

        // setup request
        AsyncHttpPost asyncHttpRequest = new AsyncHttpPost(dataToSend);
        asyncHttpRequest.delegate = UnkVisAwaitAprvl.this;

        //noinspection unchecked
        asyncHttpRequest.execute(computeURL);
        lastAction = "check_status"; // resident has been trigger and we re checking this resident data
    }

    /**
     * Shows a non-cancellable progress dialog and posts the visit as manually_approved with
     * approver "manual". The dialog is dismissed in the manual_entry branch of processFinish,
     * which also dials the resident and opens the result screen.
     */
    void approveManually() {
        // Manually approve this guest
        final String computeURL = "https://society-app.example/" + "services/resident/unknown_visitor/update_status";
        final Intent thisIntent = getIntent();
        String visitId = thisIntent.getStringExtra("visit_id"); // wea re going to approve this visit id
        progress = new SpotsDialog(this, R.style.BallsDialog);
        progress.show();
        progress.setCancelable(false);
        HashMap<String, String> dataToSend = new HashMap<>();
        dataToSend.put("visit_id", visitId);
        dataToSend.put("approver_name", "manual");
        dataToSend.put("approval_state", "manually_approved"); // we are doing it manually
        // setup request
        AsyncHttpPost asyncHttpRequest = new AsyncHttpPost(dataToSend);
        asyncHttpRequest.delegate = UnkVisAwaitAprvl.this;

        //noinspection unchecked
        asyncHttpRequest.execute(computeURL);
        lastAction = "manual_entry"; // notify we have come here after manual entry

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unk_vis_await_aprvl);
        TextView textView = (TextView) findViewById(R.id.messageedittext);
        textView.setText("Waiting for Authorisation. Please Wait...");
        okButton = (RelativeLayout) findViewById(R.id.ok_button);
        callNowButton = (RelativeLayout) findViewById(R.id.call_now_button);
        RelativeLayout callLandline = (RelativeLayout) findViewById(R.id.call_landline_unpreffered);
        RelativeLayout cPreferredLandline = (RelativeLayout) findViewById(R.id.call_now_button_landline_preffered);
        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        // hide the buttons until a result is known
        okButton.setVisibility(View.GONE);
        callNowButton.setVisibility(View.GONE);
        callLandline.setVisibility(View.GONE);
        cPreferredLandline.setVisibility(View.GONE);
        // Hook on call now
        callNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plain call-now button dials the mobile number; both landline buttons below
                // set "Landline" instead, and all three go through the same manual approval.
                contactMode = "Mobile";
                approveManually(); // approve this guest
            }
        });
        callLandline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactMode = "Landline";
                approveManually(); // approve this guest
            }
        });
        cPreferredLandline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactMode = "Landline";
                approveManually(); // approve this guest
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The OK button is shown only after approval; it closes the screen through the
                // default back behaviour.
                onBackPressed();
            }
        });
        timerText = (TextView) findViewById(R.id.timer);
        failImage = (ImageView) findViewById(R.id.image_fail);
        successImage = (ImageView) findViewById(R.id.image_success);
        successImage.setVisibility(View.GONE);
        successImage.setVisibility(View.GONE);
        timerText.setVisibility(View.VISIBLE);
        mainLayout.setBackgroundColor(getResources().getColor(R.color.white));
        // 60 s in total with a tick every second. Integer division turns millisUntilFinished into
        // whole seconds, so for example 54,980 ms shows and compares as 54.
        countDownTimer = new CountDownTimer(60000, 1000) {

            public void onTick(long millisUntilFinished) {
                timerText.setText("" + millisUntilFinished / 1000);
                // Check the approval status at fixed remaining seconds
                if (millisUntilFinished / 1000 == 55 || millisUntilFinished / 1000 == 50) {
                    checkStatus();
                }
                // Together with the check above, this polls at 55, 50, 45 and every fifth second
                // down to 5, and at 1: twelve polls, if each of those seconds gets a tick.
                if (millisUntilFinished / 1000 == 45 || millisUntilFinished / 1000 == 40 || millisUntilFinished / 1000 == 35 ||
                        millisUntilFinished / 1000 == 30 || millisUntilFinished / 1000 == 25 || millisUntilFinished / 1000 == 20 || millisUntilFinished / 1000 == 15 || millisUntilFinished / 1000 == 10 || millisUntilFinished / 1000 == 5 || millisUntilFinished / 1000 == 1) {
                    // At 1 s left the flag is set before polling, so an "unapproved" reply to this
                    // last poll already counts as a failure.
                    if (millisUntilFinished / 1000 == 1) {
                        timecomplete = true; // right now

                    }
                    checkStatus();
                }


            }

            public void onFinish() {
                // Sets the flag and polls once more; the screen changes when that reply
                // arrives.
                timecomplete = true; // the countdown has finished
                countDownTimer.cancel();
                checkStatus();
            }

        }.start();

    }

    @Override
    protected void onDestroy() {
        // Stops the timer so that its ticks do not keep posting polls for a screen that is being
        // destroyed.
        countDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void processFinish(String server_response) {
        if (lastAction.equals("check_status")) {
            // A null reply, a missing data array or approval_state key, or any parse error falls
            // through to showFailure below.
            if (server_response != null) {
                try {
                    JSONObject rawServerAnswerJSon =
                            new JSONObject(server_response);
                    JSONArray data = rawServerAnswerJSon.getJSONArray("data");
                    // Only the first entry of the data array is read.
                    JSONObject nameValue = data.getJSONObject(0);
                    String approvalStatus = nameValue.getString("approval_state");
                    // While time remains, an "unapproved" reply leaves the screen unchanged until
                    // the next scheduled poll. Once timecomplete is set it falls through to
                    // showFailure, as does any state other than "approved".
                    if (approvalStatus.equals("unapproved")) {
                        if (!timecomplete) {
                            return;
                        }
                    } else if (approvalStatus.equals("approved")) {
                        countDownTimer.cancel();
                        // Notify Approved
                        TextView textView = (TextView) findViewById(R.id.messageedittext);
                        textView.setText("Authorisation complete");
                        textView.setTextColor(getResources().getColor(R.color.white));
                        timerText.setVisibility(View.GONE); // hide the timer
                        okButton.setVisibility(View.VISIBLE);
                        callNowButton.setVisibility(View.GONE);
                        failImage.setVisibility(View.GONE);
                        successImage.setVisibility(View.VISIBLE);
                        mainLayout.setBackgroundColor(getResources().getColor(R.color.green_700));
                        return;

                    }
                    showFailure(); // We have an issue

                    return;
                } catch (Exception e) {
                }
            }
            showFailure(); // We have a issue

            return;

        } else if (lastAction.equals("manual_entry")) {
            // Closes the dialog opened in approveManually.
            progress.dismiss();
            // we have approved manually , thus dial the preferred contact of resident
            Intent thisIntent = getIntent();
            String residentLandline = thisIntent.getStringExtra("resident_landline");
            String preferredContact = thisIntent.getStringExtra("preferred_contact_resident");
            final String residentMobile = thisIntent.getStringExtra("resident_mobile");
            final Intent actualCallIntent = new Intent(Intent.ACTION_CALL);
            // Copies every extra of this screen's intent, so the next screen gets the same visit
            // and resident data.
            Intent finalResult = new Intent(this, UnkVisitFinalResult.class).putExtras(thisIntent);

            // Update receiver
            if (contactMode.equals("Landline")) {
                // use landline
                actualCallIntent.setData(Uri.parse("tel:" + residentLandline));
            } else {
                // use mobile
                actualCallIntent.setData(Uri.parse("tel:" + residentMobile));
            }

            actualCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The call intent is started only in the granted callback; on refusal only a short
            // toast is shown.
            new Permissive.Request(Manifest.permission.CALL_PHONE)
                    .whenPermissionsGranted(new PermissionsGrantedListener() {
                        @Override
                        public void onPermissionsGranted(String[] permissions) {
                            // Permission is granted

                            startActivity(actualCallIntent);
                        }
                    })
                    .whenPermissionsRefused(new PermissionsRefusedListener() {
                        @Override
                        public void onPermissionsRefused(String[] permissions) {
                            Toast.makeText(UnkVisAwaitAprvl.this, "Allow GateMate to use camera to take picture", Toast
                                    .LENGTH_SHORT).show();
                        }
                    })
                    .execute(this);
            // These run right after the permission request is issued, not from its callbacks, so
            // the result screen opens whether or not the call is placed.
            startActivity(finalResult);
            finish();

        }

    }
}
