/*
 * Service-desk screen for one order whose details arrive as intent extras. onCreate shows the
 * order, hides whichever of the park and resume options does not fit its current status, and wires
 * the update button. That button checks the chosen status and posts it through AsyncHttpPost. The
 * fields are set once from the intent and read by the click handler, with statusToUpdate carrying
 * the chosen status into the request. processFinish closes the screen only when the server answers
 * with a data member.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import dmax.dialog.SpotsDialog;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Lets the society's service desk update an order a provider holds (picked or temporarily
 * parked): completed with the customer's closure OTP, cancelled by the customer, customer not
 * available, or parked with a comment. A parked order can also be handed back to its provider.
 */
public class MarkOrderStatusByRWA extends AppCompatActivity implements AsyncResponse {

    /**
     * Each of these is filled from an intent extra in onCreate. A missing extra stays null,
     * appears as the text "null" in the order summary, and goes into the request as a null value.
     */
    String orderStatus = null, customerName = null, customerMobile = null, customerAddress = null;
    String customerEmail = null, orderId = null, serviceType = null, societyId = null;
    /**
     * otpClosure is the code the resident must read out. While it is null, every attempt to mark
     * the order complete is refused.
     */
    String updatedBy = null, updatedByName = null, otpClosure = null;
    /**
     * This is set on each click from the checked radio button and sent as status_to_update.
     */
    String statusToUpdate = null;
    /**
     * A new dialog is created for each submit and dismissed in processFinish.
     */
    private SpotsDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mark_order_status_by_rwa);

        Intent intent = getIntent();
        orderStatus = intent.getStringExtra("order_status");
        customerName = intent.getStringExtra("customer_name");
        customerMobile = intent.getStringExtra("customer_mobile");
        customerAddress = intent.getStringExtra("customer_address");
        customerEmail = intent.getStringExtra("customer_email");
        orderId = intent.getStringExtra("order_id");
        serviceType = intent.getStringExtra("servicetype");
        societyId = intent.getStringExtra("society_id");
        updatedBy = intent.getStringExtra("updated_by");
        updatedByName = intent.getStringExtra("updated_by_name");
        otpClosure = intent.getStringExtra("otp_closure");

        TextView orderInfo = (TextView) findViewById(R.id.order_info);
        orderInfo.setText("Order: " + orderId + " (" + orderStatus + ")\nService: " + serviceType
                + "\nCustomer: " + customerName + ", " + customerAddress + "\nMobile: " + customerMobile
                + "\nService Provider: " + updatedByName + " [" + updatedBy + "]");

        final RadioGroup statusGroup = (RadioGroup) findViewById(R.id.status_group);
        final EditText otpInput = (EditText) findViewById(R.id.closure_otp);
        final EditText commentInput = (EditText) findViewById(R.id.status_comment);
        RadioButton resume = (RadioButton) findViewById(R.id.status_resume);
        RadioButton park = (RadioButton) findViewById(R.id.status_parked);
        // A parked order can be handed back to its provider; a picked one can be parked.
        if (orderStatus != null && orderStatus.equals("temporarily_parked")) {
            // For a parked order the park option is hidden, leaving resume. Any other status,
            // including a null one, hides resume instead.
            park.setVisibility(View.GONE);
        } else {
            resume.setVisibility(View.GONE);
        }

        statusGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The OTP box is visible only while Completed is checked.
                otpInput.setVisibility(checkedId == R.id.status_complete ? View.VISIBLE : View.GONE);
            }
        });

        Button updateButton = (Button) findViewById(R.id.update_status);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getCheckedRadioButtonId returns -1 when nothing is checked, which falls through
                // to the final else and asks the user to pick a status.
                int checkedId = statusGroup.getCheckedRadioButtonId();
                // The comment is read for every status and sent even when empty; only parking
                // requires one.
                String comment = commentInput.getText().toString().trim();
                if (checkedId == R.id.status_complete) {
                    // The resident shares the closure OTP only once the work is done.
                    if (otpClosure == null || !otpInput.getText().toString().trim().equals(otpClosure)) {
                        // Both sides are compared after trimming the typed text, so " 1234 "
                        // matches 1234. A mismatch stops here, before any request is sent.
                        otpInput.setError("Invalid OTP");
                        return;
                    }
                    statusToUpdate = "complete";
                } else if (checkedId == R.id.status_cancelled) {
                    statusToUpdate = "cancelled_by_customer";
                } else if (checkedId == R.id.status_customer_not_available) {
                    statusToUpdate = "customer_not_available";
                } else if (checkedId == R.id.status_parked) {
                    if (comment.isEmpty()) {
                        commentInput.setError("Enter the reason for parking");
                        return;
                    }
                    statusToUpdate = "temporarily_parked";
                } else if (checkedId == R.id.status_resume) {
                    // Resume sends "picked", the status for which this screen offers parking
                    // again.
                    statusToUpdate = "picked";
                } else {
                    Toast.makeText(MarkOrderStatusByRWA.this, "Select a status", Toast.LENGTH_SHORT).show();
                    return;
                }

                progress = new SpotsDialog(MarkOrderStatusByRWA.this, R.style.BallsDialog);
                progress.show();
                // Making the dialog non-cancelable keeps the spinner up until processFinish
                // dismisses it.
                progress.setCancelable(false);

                HashMap<String, String> postData = new HashMap<String, String>();
                String endPoint = "https://api.example/" + "service/society/status/update";
                postData.put("order_id", orderId);
                postData.put("society_id", societyId);
                postData.put("servicetype", serviceType);
                postData.put("customer_name", customerName);
                postData.put("customer_address", customerAddress);
                postData.put("customer_mobile", customerMobile);
                postData.put("status_to_update", statusToUpdate);
                // The order stays recorded against the provider who holds it.
                postData.put("updated_by", updatedBy);
                postData.put("updated_by_name", updatedByName);
                postData.put("comment_on_status_change", comment);
                if (statusToUpdate.equals("complete")) {
                    // The typed OTP is sent only for completion, and it has already matched
                    // otpClosure above.
                    postData.put("closure_otp", otpInput.getText().toString().trim());
                }

                AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postData);
                asyncHttpPost.delegate = MarkOrderStatusByRWA.this;
                asyncHttpPost.execute(endPoint);
            }
        });
    }

    @Override
    public void processFinish(String output) {
        // The dialog is dismissed first, so the spinner goes away whatever the outcome.
        progress.dismiss();
        if (output != null) {
            try {
                JSONObject reply = new JSONObject(output);
                // A data member means the update was accepted and the screen closes. Otherwise the
                // server's message is shown and the user can choose again.
                if (reply.has("data")) {
                    Toast.makeText(MarkOrderStatusByRWA.this, "Order status updated", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // A reply with neither data nor error.message throws here and is reported by
                    // the catch below.
                    Toast.makeText(MarkOrderStatusByRWA.this, reply.getJSONObject("error").getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // Replies that are not JSON end up here too.
                Toast.makeText(MarkOrderStatusByRWA.this, "Error happened while processing. Please try again later", Toast.LENGTH_SHORT).show();
            }
        } else {
            // A null output gets the same general message as an unreadable reply.
            Toast.makeText(MarkOrderStatusByRWA.this, "Error happened while processing. Please try again later", Toast.LENGTH_SHORT).show();
        }
    }
}
