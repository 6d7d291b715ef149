/*
 * Looks up vehicles registered in a society from the last four characters a guard types, and lists
 * the matches. A text watcher clears the list and posts a search as soon as the field holds
 * exactly four characters. processFinish parses the response's "data" array into VehicleData rows
 * appended to vehiclelist. Because that list is the one backing the RecyclerView adapter, the new
 * rows become the list's contents. An empty array, a JSON error or a null response swaps the list
 * for the no-data layout. whichOp tags the pending request so processFinish knows how to treat the
 * reply.
 */
package com.pelnonix.society.societyserviceprovider;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchVehicle extends AppCompatActivity implements AsyncResponse {
    // The main components
    private VehicleAdapter mAdapter;
    private SpotsDialog progress;
    private RecyclerView recyclerView;
    private String society_id = null, society_name = null, customer_name = null, customer_email = null, customer_mobile = null, customer_address = null, whichOp = null;
    private String car_owner_name = null, car_owner_mobile_no = null, registration_no = null, brand = null, vehicle_type = null, model = null, car_image_url = null;
    private String guest_name = null, guest_mobile = null;
    private String tagged_resident_name = null, tagged_resident_mobile = null, tagged_resident_address = null, car_owner_address = null;
    TextInputLayout vehicleLayout = null;
    EditText vehicleNumberInput = null;
    RelativeLayout noDataLayout = null;
    /**
     * The same instance is handed to VehicleAdapter in onCreate, so it is cleared and filled in
     * place rather than replaced.
     */
    private List<VehicleData> vehiclelist = new ArrayList<>();

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Creates a new non-cancelable dialog for each search and posts the society id plus the four
     * typed characters. It then sets whichOp so processFinish parses the reply as a vehicle list.
     */
    void fetchVehicleDetails(String societyId, String vehicleCode) {
        progress = new SpotsDialog(SearchVehicle.this, R.style.BallsDialog);
        progress.show();
        progress.setCancelable(false);
        Map<String, String> params = new HashMap<String, String>();
        String url = "https://society-portal.example/";
        url += "services/search/anonymous/vehicle";
        params.put("society_id", societyId);
        params.put("last_4_digits_of_vehicle", vehicleCode);
        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(params);
        asyncHttpPost.delegate = this;
        asyncHttpPost.execute(url);
        whichOp = "fetch_details";
    }

    void setupVehicleNumberWatcher() {
        vehicleNumberInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // A request fires only when the length is exactly four. Typing "MH12" searches on the
            // fourth character, and a fifth character sends nothing. Deleting back to four
            // characters searches again. The list is cleared first, so rows from an earlier code
            // are not mixed with the new results.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                vehicleLayout.setError(null);
                if (vehicleNumberInput.getText().toString().length() == 4) {
                    vehiclelist.clear();
                    fetchVehicleDetails(society_id, vehicleNumberInput.getText().toString());
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_vehicle);
        // All cached fields are reset before the Intent is read. The customer fields then get
        // fixed gate-guard values rather than values from the Intent.
        society_id = null;
        society_name = null;
        customer_name = null;
        customer_email = null;
        customer_mobile = null;
        customer_address = null;
        car_owner_name = null;
        car_owner_mobile_no = null;
        registration_no = null;
        brand = null;
        vehicle_type = null;
        model = null;
        car_image_url = null;
        car_owner_address = null;
        vehicleLayout = (TextInputLayout) this.findViewById(R.id.layout_vehicle);
        vehicleNumberInput = (EditText) this.findViewById(R.id.vehicle_number);
        noDataLayout = (RelativeLayout) this.findViewById(R.id.layout_nodatafound);
        // Hidden until a search returns no rows or fails.
        noDataLayout.setVisibility(View.GONE);
        setupVehicleNumberWatcher();
        Intent intent = this.getIntent();
        society_id = intent.getStringExtra("society_id");
        society_name = intent.getStringExtra("society_name");
        customer_name = "Guard";
        customer_email = "gate.security@society-portal.example";
        customer_mobile = "+910000000000";
        customer_address = "Gate";
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // The adapter is bound once here over vehiclelist; later searches only change the list's
        // contents.
        mAdapter = new VehicleAdapter(vehiclelist);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void processFinish(String output) {
        // Dismisses the dialog created by the most recent fetchVehicleDetails call.
        progress.dismiss();
        if (output != null) {
            if (whichOp.equals("fetch_details")) {
                if (output != null) {
                    try {
                        JSONObject mainObj = new JSONObject(output);
                        JSONArray dataArray = mainObj.getJSONArray("data");
                        // A zero-length array shows the no-data layout instead of the list.
                        if (dataArray.length() > 0) {
                            recyclerView.setVisibility(View.VISIBLE);
                            noDataLayout.setVisibility(View.GONE);
                            // The keyboard is hidden only when matches exist, so it can cover the
                            // list no longer.
                            hideKeyboard(SearchVehicle.this);
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject jsonObj = dataArray.getJSONObject(i);
                                String category = jsonObj.getString("category");
                                String vehicle_reg_no = jsonObj.getString("vehicle_reg_no");
                                String resident_name = jsonObj.getString("resident_name");
                                String resident_email = jsonObj.getString("resident_email");
                                // entry_timestamp and visitor_mobile are optional: when either key
                                // is missing, getString throws and the row keeps "-" or "NA".
                                // Every other key is required. If one is missing, the outer catch
                                // shows the no-data layout, and rows added before the failing
                                // entry stay in vehiclelist.
                                String entry_timestamp = "-";
                                try {
                                    entry_timestamp = jsonObj.getString("entry_timestamp");
                                } catch (Exception e) {
                                }
                                String resident_address = jsonObj.getString("resident_address");
                                String resident_mobile = jsonObj.getString("resident_mobile");
                                String visitor_mobile = "NA";
                                try {
                                    visitor_mobile = jsonObj.getString("visitor_mobile");
                                } catch (Exception e) {
                                }
                                // Argument order for VehicleData is registration number, address,
                                // resident mobile, visitor mobile, timestamp, category, then
                                // resident name.
                                VehicleData data = new VehicleData(vehicle_reg_no, resident_address, resident_mobile, visitor_mobile, entry_timestamp, category, resident_name);
                                vehiclelist.add(data);
                            }
                            // Setting the same adapter again makes the RecyclerView rebind to the
                            // rows just appended.
                            recyclerView.setAdapter(mAdapter);
                        } else {
                            recyclerView.setVisibility(View.GONE);
                            noDataLayout.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Looks up the same view already held in noDataLayout.
                        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.layout_nodatafound);
                        relativeLayout.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }
                } else {
                    recyclerView.setVisibility(View.GONE);
                    noDataLayout.setVisibility(View.VISIBLE);
                }
            } else if (whichOp.equals("notify")) {
                Toast.makeText(SearchVehicle.this, "SMS has been sent successfully", Toast.LENGTH_SHORT).show();
            }
        } else {
            // For a failed search, the no-data layout replaces the list, which the watcher already
            // cleared before sending.
            if (whichOp.equals("fetch_details")) {
                noDataLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        }
    }
}
