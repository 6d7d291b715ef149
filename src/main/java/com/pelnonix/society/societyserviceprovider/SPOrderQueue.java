/*
 * Shows one queued service order to a provider and lets them call the customer or pick the order.
 * onCreate copies the extras into fields, parses "order_details_json" into the order fields and
 * views, and may replace spMobile from the provider profile. The pick button posts a "picked"
 * status built from those fields. processFinish relies on the progress dialog the pick button
 * created; on a non-null reply it hands the order on to MarkOrderStatus and closes this screen.
 */
package com.pelnonix.society.societyserviceprovider;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnonix.society.societyserviceprovider.permissive.PermissionsGrantedListener;
import com.pelnonix.society.societyserviceprovider.permissive.PermissionsRefusedListener;
import com.pelnonix.society.societyserviceprovider.permissive.Permissive;

import dmax.dialog.SpotsDialog;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SPOrderQueue extends AppCompatActivity  implements AsyncResponse {
    String role = null, instructorDetailsJson = null, orderDetailsJson = null, societyId = null,societyName = null, skill = null;

    String orderId = null, customerEmail = null, customerName = null, customerMobile = null, customerAddress = null, orderCreatedAt = null, closureOtp = null;
    /**
     * Starts as the "sp_mobile" extra and may be replaced by the profile mobile in onCreate. Both
     * the status post and the next screen send it as updated_by.
     */
    String spMobile = null;
    JSONObject orderJson = null, orderData = null;
    private SpotsDialog progress;
    JSONObject profileData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sporder_queue);

        Intent intent = getIntent();

        role = intent.getStringExtra("role");
        instructorDetailsJson = intent.getStringExtra("instructor_details_json");
        orderDetailsJson = intent.getStringExtra("order_details_json");
        societyId = intent.getStringExtra("society_id");
        societyName = intent.getStringExtra("society_name");
        skill = intent.getStringExtra("skill");
        spMobile = intent.getStringExtra("sp_mobile");

        RelativeLayout callNow = findViewById(R.id.call_now_layout);
        callNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for the CALL_PHONE permission at tap time and dials customerMobile only
                // once it is granted; a refusal only shows a toast.
                new Permissive.Request(
                        Manifest.permission.CALL_PHONE)
                        .whenPermissionsGranted(new PermissionsGrantedListener() {
                            @Override
                            public void onPermissionsGranted(String[] permissions) {
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + customerMobile));
                                startActivity(intent);
                            }
                        })
                        .whenPermissionsRefused(new PermissionsRefusedListener() {
                            @Override
                            public void onPermissionsRefused(String[] permissions) {
                                Toast toast = Toast.makeText(SPOrderQueue.this, "Allow Society Gate app to use Phone Call", Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }).execute(SPOrderQueue.this);
            }
        });

        Button pickOrderButton = (Button) findViewById(R.id.pick_order);
        pickOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog is created here so processFinish can dismiss it; pick is the only
                // action in this screen that posts.
                progress = new SpotsDialog(SPOrderQueue.this, R.style.BallsDialog);
                progress.show();
                progress.setMessage("Authenticating....");
                progress.setCancelable(false);


                HashMap<String, String> postDataParams = new HashMap<String, String>();

                // Marks the order "picked" using the order id and customer mobile parsed from the
                // order JSON.
                String serviceUrl = "https://backend.example/" + "service/society/status/update";

                postDataParams.put("society_id", societyId);
                postDataParams.put("servicetype", skill);
                postDataParams.put("order_id", orderId);
                postDataParams.put("status_to_update", "picked");
                postDataParams.put("customer_mobile", customerMobile);
                postDataParams.put("updated_by", spMobile);

                AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postDataParams);
                asyncHttpPost.delegate = SPOrderQueue.this;
                asyncHttpPost.execute(serviceUrl);

            }
        });

        // Without order JSON, the order fields stay null and the views keep their layout text.
        if (orderDetailsJson != null) {
            try {
                orderJson = new JSONObject(orderDetailsJson);
                orderData = orderJson.getJSONObject("data");

                // order_id, email, customer_name, customer_mobile and customer_address are
                // required. The first missing one throws to the outer catch, which skips the
                // fields after it.
                orderId = orderData.getString("order_id");

                customerEmail = orderData.getString("email");
                TextView customerEmailView = findViewById(R.id.customer_email);
                customerEmailView.setText(customerEmail);

                customerName = orderData.getString("customer_name");
                TextView customerNameView = findViewById(R.id.customer_name);
                customerNameView.setText(customerName);

                customerMobile = orderData.getString("customer_mobile");
                TextView customerMobileView = findViewById(R.id.customer_mobile);
                customerMobileView.setText(customerMobile);

                customerAddress = orderData.getString("customer_address");
                TextView customerAddressView = findViewById(R.id.customer_address);
                customerAddressView.setText(customerAddress);

                String createdAtFormattedString = "";
                // Timestamps are parsed as UTC with a literal 'Z' suffix and one fraction field.
                // The resulting Date's toString is displayed in the device's default zone.
                TimeZone utc = TimeZone.getTimeZone("GMT");

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
                sdf.setTimeZone(utc);
                // A missing or unparsable order_creation_ts only leaves the raised-on view
                // unchanged; later fields still load.
                try {
                    orderCreatedAt = orderData.getString("order_creation_ts");
                    createdAtFormattedString = "" + sdf.parse(orderCreatedAt);
                    TextView createdAtFormattedStringView = findViewById(R.id.order_raised_on);
                    createdAtFormattedStringView.setText(createdAtFormattedString);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // A missing closure_otp falls back to a fixed value, which is passed on to
                    // MarkOrderStatus.
                    closureOtp = orderData.getString("closure_otp");
                } catch (Exception err) {
                    closureOtp = "1234";
                }


                // Malformed JSON throws and skips the steps below.
                JSONObject profileJson = new JSONObject(instructorDetailsJson);
                // Must run after the order fields are read, because a bad instructorDetailsJson
                // exits through the outer catch.
                try {
                    // Replaces spMobile with "mobile" from the provider profile's data when present.
                    // Otherwise the "sp_mobile" extra stays.
                    profileData = profileJson.getJSONObject("data");
                    spMobile = profileData.getString("mobile");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Called after the pick post. A null reply only closes the dialog and keeps this screen open,
     * so the user can press pick again.
     */
    @Override
    public void processFinish(String output) {
        progress.dismiss();
        if (output != null) {
            // Forwards the original JSON strings and the parsed order fields so MarkOrderStatus
            // can continue with the same order.
            Intent intent = new Intent(SPOrderQueue.this, MarkOrderStatus.class);
            intent.putExtra("role", role);

            intent.putExtra("society_name", societyName);
            intent.putExtra("society_id", societyId);
            intent.putExtra("instructor_details_json", instructorDetailsJson);
            intent.putExtra("order_details_json", orderDetailsJson);

            intent.putExtra("updated_by", spMobile);
            intent.putExtra("customer_mobile", customerMobile);
            intent.putExtra("order_id", orderId);
            intent.putExtra("skill", skill);
            intent.putExtra("closure_otp", closureOtp);

            startActivity(intent);
            // Finishing removes this order screen from the back stack once the order is picked.
            finish();
        }
    }
}
