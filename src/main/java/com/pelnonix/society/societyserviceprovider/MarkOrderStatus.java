package com.pelnonix.society.societyserviceprovider;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import dmax.dialog.SpotsDialog;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Lets a service provider close out the order picked from the queue: finished (with the closure
 * OTP the customer reads out), temporarily parked (with a comment), or customer not available.
 * The status goes to service/society/status/update and the screen closes on success.
 */
public class MarkOrderStatus extends AppCompatActivity implements AsyncResponse {

    String role = null, societyId = null, societyName = null, skill = null;
    String orderId = null, customerMobile = null, updatedBy = null, closureOtp = null;
    String statusToUpdate = null;
    private SpotsDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mark_order_status);

        Intent intent = getIntent();
        role = intent.getStringExtra("role");
        societyName = intent.getStringExtra("society_name");
        societyId = intent.getStringExtra("society_id");
        skill = intent.getStringExtra("skill");
        orderId = intent.getStringExtra("order_id");
        customerMobile = intent.getStringExtra("customer_mobile");
        updatedBy = intent.getStringExtra("updated_by");
        closureOtp = intent.getStringExtra("closure_otp");

        TextView orderInfo = (TextView) findViewById(R.id.order_info);
        orderInfo.setText("Order: " + orderId + "\nService: " + skill + "\nCustomer Mobile: " + customerMobile);

        final RadioGroup statusGroup = (RadioGroup) findViewById(R.id.status_group);
        final EditText otpInput = (EditText) findViewById(R.id.closure_otp);
        final EditText commentInput = (EditText) findViewById(R.id.status_comment);

        // The OTP box is only needed when the order is being finished.
        statusGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                otpInput.setVisibility(checkedId == R.id.status_complete ? View.VISIBLE : View.GONE);
            }
        });

        Button updateButton = (Button) findViewById(R.id.update_status);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int checkedId = statusGroup.getCheckedRadioButtonId();
                String comment = commentInput.getText().toString().trim();
                if (checkedId == R.id.status_complete) {
                    // The customer gets the closure OTP when the order is raised; the order only
                    // counts as finished when the provider types the same code.
                    if (!otpInput.getText().toString().trim().equals(closureOtp)) {
                        otpInput.setError("Invalid OTP");
                        return;
                    }
                    statusToUpdate = "complete";
                } else if (checkedId == R.id.status_parked) {
                    // A parked order is picked up again later, so the reason is required.
                    if (comment.isEmpty()) {
                        commentInput.setError("Enter the reason for parking");
                        return;
                    }
                    statusToUpdate = "temporarily_parked";
                } else if (checkedId == R.id.status_customer_not_available) {
                    statusToUpdate = "customer_not_available";
                } else {
                    Toast.makeText(MarkOrderStatus.this, "Select a status", Toast.LENGTH_SHORT).show();
                    return;
                }

                progress = new SpotsDialog(MarkOrderStatus.this, R.style.BallsDialog);
                progress.show();
                progress.setCancelable(false);

                HashMap<String, String> postDataParams = new HashMap<String, String>();
                String serviceUrl = "https://backend.example/" + "service/society/status/update";
                postDataParams.put("society_id", societyId);
                postDataParams.put("servicetype", skill);
                postDataParams.put("order_id", orderId);
                postDataParams.put("status_to_update", statusToUpdate);
                postDataParams.put("customer_mobile", customerMobile);
                postDataParams.put("updated_by", updatedBy);
                postDataParams.put("comment_on_status_change", comment);
                if (statusToUpdate.equals("complete")) {
                    postDataParams.put("closure_otp", otpInput.getText().toString().trim());
                }

                AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postDataParams);
                asyncHttpPost.delegate = MarkOrderStatus.this;
                asyncHttpPost.execute(serviceUrl);
            }
        });
    }

    @Override
    public void processFinish(String output) {
        progress.dismiss();
        // The server answers {"data":...} when the status is taken and {"error":{"message":...}}
        // when it refuses it (for example an order that is no longer with this provider).
        if (output != null) {
            try {
                JSONObject reply = new JSONObject(output);
                if (reply.has("data")) {
                    Toast.makeText(MarkOrderStatus.this, "Order status updated", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(MarkOrderStatus.this, reply.getJSONObject("error").getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(MarkOrderStatus.this, "Error happened while processing. Please try again later", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(MarkOrderStatus.this, "Error happened while processing. Please try again later", Toast.LENGTH_SHORT).show();
        }
    }
}
