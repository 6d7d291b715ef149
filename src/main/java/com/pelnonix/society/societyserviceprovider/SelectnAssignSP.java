/*
 * Shows the service providers passed in by the launching screen and assigns one of them to an
 * order. In onCreate, the list is parsed from the "incoming_data" JSON extra into spList, which
 * backs the RecyclerView adapter. Tapping a row copies the order details from the launching intent
 * and the chosen provider into fields, then posts them with status "picked". processFinish reads
 * those same fields to open the success screen. The progress dialog shown on tap is only dismissed
 * in processFinish, so every tap must be followed by that callback.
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

/**
 * Implementing AsyncResponse lets the POST started from a row tap report back through
 * processFinish.
 */
public class SelectnAssignSP  extends AppCompatActivity implements AsyncResponse {

    private AvailableSpAdapter mAdapter;
    /**
     * Rows are kept in the order they were parsed, so a tapped adapter position indexes straight
     * into this list.
     */
    private List<AvailableSPData> spList = new ArrayList<>();
    private RecyclerView recyclerView;
    /**
     * A new dialog is created on each tap and dismissed when the response arrives.
     */
    private SpotsDialog progress;

    /**
     * Set to "sp_list" just before each POST so that processFinish can choose how to handle the
     * response.
     */
    String requestType = null;
    /**
     * This field and the ones below are filled in onClick and read back in processFinish to build
     * the success screen's extras.
     */
    String orderId = null;
    String societyId = null;
    String serviceType = null;
    String customerName = null;
    String customerAddress = null;
    String customerMobile = null;
    String orderDescription = null;
    String statusToUpdate = null;
    String spMobile = null;
    String spName = null;

    /**
     * Expects an object whose "data" array holds entries with "mobile", "firstname", "lastname"
     * and "skill", and turns each entry into one list row.
     */
    private void prepareAvailableSPData(String incomingCBOJsonObject) {
        if( incomingCBOJsonObject != null ) {
            try {
                JSONObject eventJsonObj = new JSONObject(incomingCBOJsonObject);
                JSONArray eventJSON = eventJsonObj.getJSONArray("data");

                for (int i = 0; i < eventJSON.length(); i++) {
                    JSONObject c = eventJSON.getJSONObject(i);
                    String mobile = c.getString("mobile");
                    String firstname = c.getString("firstname");
                    String lastname = c.getString("lastname");
                    // The value is thrown away, but getString throws JSONException when the key is
                    // missing, so an entry without "skill" stops the loop.
                    c.getString("skill");

                    // The display name joins the two parts with a space, so "Asha" and "Rao"
                    // become "Asha Rao".
                    AvailableSPData availableSPObject = new AvailableSPData(firstname + " " + lastname, mobile);
                    spList.add(availableSPObject);
                }
                mAdapter.notifyDataSetChanged();
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        // Also runs for null input, which leaves the list empty.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectn_assign_sp);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        mAdapter = new AvailableSpAdapter(spList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(mAdapter);

        // RecyclerTouchListener turns touches into row positions, and only the short click does
        // anything.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerView, new ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                AvailableSPData forSubmittingSP  = spList.get(position);
                Intent bootupIntent = getIntent();
                progress = new SpotsDialog(SelectnAssignSP.this, R.style.BallsDialog);
                progress.show();
                // Making the dialog non-cancelable stops the user from dismissing it and tapping
                // again while a request is still pending.
                progress.setCancelable(false);

                HashMap<String, String > dataToCBO = new HashMap<>();
                // Every tap posts to the same status-update endpoint, and only the payload
                // changes.
                String apiToCall= "https://societygate.example/" + "service/society/status/update";
                orderId = bootupIntent.getStringExtra("order_id");
                dataToCBO.put("order_id", orderId);
                societyId = bootupIntent.getStringExtra("society_id");
                dataToCBO.put("society_id", bootupIntent.getStringExtra("society_id"));
                serviceType = bootupIntent.getStringExtra("servicetype");
                dataToCBO.put("servicetype", bootupIntent.getStringExtra("servicetype"));
                customerName = bootupIntent.getStringExtra("customer_name");
                dataToCBO.put("customer_name", bootupIntent.getStringExtra("customer_name"));
                customerAddress = bootupIntent.getStringExtra("customer_address");
                dataToCBO.put("customer_address", bootupIntent.getStringExtra("customer_address"));
                customerMobile = bootupIntent.getStringExtra("customer_mobile");
                dataToCBO.put("customer_mobile", bootupIntent.getStringExtra("customer_mobile"));
                orderDescription = bootupIntent.getStringExtra("order_description");
                dataToCBO.put("order_description", bootupIntent.getStringExtra("order_description"));
                statusToUpdate = "picked";
                // Assigning a provider always moves the order to "picked", and the chosen
                // provider's mobile and name are sent as the updater.
                dataToCBO.put("status_to_update", "picked");
                spMobile = forSubmittingSP.getSPMobile();
                dataToCBO.put("updated_by", forSubmittingSP.getSPMobile());
                spName = forSubmittingSP.getSPName();
                dataToCBO.put("updated_by_name", forSubmittingSP.getSPName());

                AsyncHttpPost asyncHttpPost = new AsyncHttpPost(dataToCBO);
                // The delegate has to be set before execute so that the result reaches
                // processFinish.
                asyncHttpPost.delegate = SelectnAssignSP.this;
                requestType = "sp_list";
                asyncHttpPost.execute(new String[]{apiToCall});
            }

            @Override
            public void onLongClick(View view, int position)
            {
                //no ops
            }
        }));
        Intent intent = getIntent();
        String incomingData = intent.getStringExtra("incoming_data");
        // Parsing runs after the adapter is attached, so the notifyDataSetChanged calls inside
        // refresh the visible list.
        prepareAvailableSPData(incomingData);
    }

    @Override
    public void processFinish(String resultJsonObject) {
        // Dismissed before the result is checked, so the dialog closes on failure as well.
        progress.dismiss();
        // A null result counts as a failure: a toast is shown and the activity stays open so
        // another provider can be tapped.
        if(resultJsonObject != null ) {
            if( requestType.equals("sp_list") ) {
                Intent bringUpSuccess = new Intent(SelectnAssignSP.this, SuccessServiceAssignment.class);
                bringUpSuccess.putExtra("order_id", orderId);
                bringUpSuccess.putExtra("society_id", societyId);
                bringUpSuccess.putExtra("servicetype", serviceType);
                bringUpSuccess.putExtra("customer_name", customerName);
                bringUpSuccess.putExtra("customer_address", customerAddress);
                bringUpSuccess.putExtra("customer_mobile", customerMobile);
                bringUpSuccess.putExtra("order_description", orderDescription);
                bringUpSuccess.putExtra("status_to_update", statusToUpdate);
                bringUpSuccess.putExtra("sp_mobile", spMobile);
                bringUpSuccess.putExtra("sp_name", spName);
                startActivity(bringUpSuccess);
            } else
            {
                Toast.makeText(SelectnAssignSP.this, "Assignment successful", Toast.LENGTH_SHORT).show();
            }
            // Finishing removes this screen, so pressing back from the success screen does not
            // return to the provider list.
            finish();
        } else {
            Toast.makeText(SelectnAssignSP.this,"Error while assigning a Service Provider. Please try again later", Toast.LENGTH_SHORT).show();
        }
    }
}
