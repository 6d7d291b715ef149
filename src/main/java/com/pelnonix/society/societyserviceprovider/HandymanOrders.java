/*
 * Shows the orders passed in the launching intent's "incomingData" JSON as a list and routes taps
 * by order status. prepareOrderData parses the {"data":[...]} array into handymanorderlist, which
 * the adapter wraps. Tapping a "picked" or "temporarily_parked" order opens MarkOrderStatusByRWA.
 * Tapping a "pending" order posts a request for available providers, and processFinish then
 * forwards the reply to SelectnAssignSP. The tapped order's details are copied into the activity's
 * fields, so processFinish can read them when the response arrives later.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HandymanOrders extends AppCompatActivity implements AsyncResponse {

    /**
     * Backing list shared with mAdapter: rows appear only after the list is appended and
     * notifyDataSetChanged runs, and tap positions index straight into it.
     */
    private List<HandymanOrderData> handymanorderlist = new ArrayList<>();
    private RecyclerView recyclerView;
    private HandymanOrderAdapter mAdapter;
    /**
     * Created per pending-order tap and dismissed in processFinish, so processFinish expects a
     * request started from that tap.
     */
    private SpotsDialog progress;
    /**
     * Tags which request processFinish is answering; only "sp_list" is handled.
     */
    String pendingAction = null;
    String orderStatus = null;
    String customerName = null;
    String customerMobile = null;
    String customerAddress = null;
    String customerEmail = null;
    String orderId = null;
    String serviceType = null;
    String societyId = null;
    /**
     * Written both by prepareOrderData, per parsed order, and by the tap handler, so after loading
     * it holds the last parsed order's description until a row is tapped.
     */
    String orderDescription="";

    /**
     * Appends each entry of {"data":[...]} to handymanorderlist and refreshes the adapter. Null
     * input adds nothing. If a required field such as order_id or email is missing, that order is
     * skipped and the remaining orders are still added.
     */
    private void prepareOrderData(String incomingData) {

        try {
            if(incomingData!=null){
                // A malformed string or a missing "data" key jumps to the outer catch, so nothing
                // is added and the adapter is not notified.
                JSONObject jsonObj = new JSONObject(incomingData);
                JSONArray dataJasonArray = jsonObj.getJSONArray("data");
                for (int ii = 0; ii < dataJasonArray.length(); ii++) {
                    JSONObject obj = dataJasonArray.getJSONObject(ii);
                    try {
                    String orderId = obj.getString("order_id");
                    String orderStatus = obj.getString("order_status");
                    String serviceType = obj.getString("servicetype");
                    String societyId = obj.getString("society_id");

                    // If "updated_by" is present but "updated_by_name" is missing, the id read
                    // here is kept while the name falls back to "NA".
                    String updatedBy = "NA";
                    String updatedByName;
                    // Both fields are read together; a missing one leaves the name as "NA"
                    try {
                        updatedBy = obj.getString("updated_by");
                        updatedByName = obj.getString("updated_by_name");
                    } catch (Exception e) {
                        updatedByName = "NA";
                    }

                    String customerName = obj.getString("customer_name");
                    String customerAddress = obj.getString("customer_address");
                    String customerMobile = obj.getString("customer_mobile");
                    String customerEmail = obj.getString("email");
                    try {
                        // Assigns the activity field, not a local; an absent key gives "" rather
                        // than skipping the order.
                        orderDescription = obj.getString("order_description");
                    } catch (Exception e) {
                        orderDescription = "";
                    }

                    // Optional: an order without a timeline is still listed, with a null timeline.
                    JSONArray orderTimeline = null;
                    try {
                        orderTimeline = obj.getJSONArray("order_timeline");
                    } catch (Exception e) {
                        orderTimeline = null;
                    }

                    // Optional as well; a null OTP is passed on to MarkOrderStatusByRWA through
                    // the tap handler.
                    String closureOtp = null;
                    try {
                        closureOtp = obj.getString("closure_otp");
                    } catch (Exception e) {
                        closureOtp = null;
                    }

                    HandymanOrderData data = new HandymanOrderData(orderId, orderStatus, serviceType, societyId, updatedBy, updatedByName, customerName, customerAddress, customerMobile, customerEmail, orderDescription, closureOtp,orderTimeline);
                    handymanorderlist.add(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Notifies once for the whole batch rather than per inserted row.
                mAdapter.notifyDataSetChanged();

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_handyman_orders);

        Intent intent = getIntent();

        String incomingData = intent.getStringExtra("incomingData");
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        // The adapter holds the same list instance, so later appends by prepareOrderData show up
        // without replacing the adapter.
        mAdapter = new HandymanOrderAdapter(handymanorderlist);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(mAdapter);

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerView, new ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Position comes from the touch listener and indexes handymanorderlist directly,
                // so it matches rows only while list and adapter stay in sync.
                HandymanOrderData tdata = ((HandymanOrderData) (handymanorderlist.get(position)));
                orderStatus = tdata.getOrderStatus();
                customerName = tdata.getCustomername();
                customerMobile = tdata.getCustomermobile();
                customerAddress = tdata.getCustomeraddress();
                customerEmail = tdata.getCustomeremail();
                orderId = tdata.getOrderId();
                serviceType = tdata.getServicetype();
                societyId = tdata.getSocietyId();
                orderDescription = tdata.getOrderDescription();
                String otpClosure = tdata.getOTPClosure();

                // Status decides the action: picked or parked orders go to status marking, pending
                // orders need a provider list, and any other status only shows a toast.
                if (orderStatus.equals("picked") || orderStatus.equals("temporarily_parked")) {

                    String updatedBy = tdata.getServiceManId();
                    String updatedByName = tdata.getServiceManName();

                    Intent intent1 = new Intent(HandymanOrders.this, MarkOrderStatusByRWA.class);
                    intent1.putExtra("order_status", orderStatus);
                    intent1.putExtra("customer_name", customerName);
                    intent1.putExtra("customer_mobile", customerMobile);
                    intent1.putExtra("customer_address", customerAddress);
                    intent1.putExtra("customer_email", customerEmail);
                    intent1.putExtra("order_id", orderId);
                    intent1.putExtra("servicetype", serviceType);
                    intent1.putExtra("society_id", societyId);
                    intent1.putExtra("updated_by", updatedBy);
                    intent1.putExtra("updated_by_name", updatedByName);
                    intent1.putExtra("otp_closure", otpClosure);
                    startActivity(intent1);
                    // Closes this list so going back from the next screen does not return to it.
                    finish();
                } else if (orderStatus.equals("pending")) {

                    progress = new SpotsDialog(HandymanOrders.this, R.style.BallsDialog);
                    progress.show();
                    // Not cancelable, so the user cannot tap another order while the request is
                    // running; only processFinish dismisses it.
                    progress.setCancelable(false);
                    HashMap<String, String> postData = new HashMap<String, String>();
                    String endPoint = "https://api.example/" + "service/society/handyman/available/list";
                    // The server filters providers by this order's society and service type.
                    postData.put("society_id", societyId);
                    postData.put("servicetype", serviceType);
                    AsyncHttpPost asyncHttpPost = new AsyncHttpPost(postData);
                    asyncHttpPost.delegate = HandymanOrders.this;
                    asyncHttpPost.execute(endPoint);

                    // Set after execute; processFinish compares against this value to recognise
                    // the provider-list reply.
                    pendingAction = "sp_list";

                } else {
                    Toast.makeText(getApplicationContext(), "No action can be taken on this order now", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        // Runs after mAdapter exists, because prepareOrderData calls
        // mAdapter.notifyDataSetChanged.
        prepareOrderData(incomingData);

    }

    /**
     * Handles the provider-list response. Null output shows an error toast. An empty data array
     * keeps the user here with a toast. A non-empty array sends the raw response and the tapped
     * order's details to SelectnAssignSP. Parse errors show an error toast.
     */
    @Override
    public void processFinish(String output) {
        // Dismissed first so every branch below, including failures, leaves the screen usable.
        progress.dismiss();
        if (output != null) {
            if (pendingAction.equals("sp_list")) {

                try {
                    JSONObject jsonObj = new JSONObject(output);
                    JSONArray dataJasonArray = jsonObj.getJSONArray("data");

                    if (dataJasonArray.length() > 0) {
                        Intent intent = new Intent(HandymanOrders.this, SelectnAssignSP.class);
                        // The whole response string is forwarded unparsed; SelectnAssignSP reads
                        // the provider entries itself.
                        intent.putExtra("incoming_data", output);
                        intent.putExtra("order_status", orderStatus);
                        intent.putExtra("customer_name", customerName);
                        intent.putExtra("customer_mobile", customerMobile);
                        intent.putExtra("customer_address", customerAddress);
                        intent.putExtra("customer_email", customerEmail);
                        intent.putExtra("order_id", orderId);
                        intent.putExtra("servicetype", serviceType);
                        intent.putExtra("society_id", societyId);
                        intent.putExtra("order_description", orderDescription);
                        // Clears activities above an existing SelectnAssignSP in the task, and
                        // this one finishes right after.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();

                    } else {
                        Toast.makeText(HandymanOrders.this, "No Service Provider Available Currently.", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(HandymanOrders.this, "Error happened while processing. Please try again later", Toast.LENGTH_SHORT).show();
                }

            }
        } else {
            Toast toast1 = Toast.makeText(HandymanOrders.this, "Error happened while processing. Please try again later", Toast.LENGTH_SHORT);
            toast1.show();
        }
    }
}
